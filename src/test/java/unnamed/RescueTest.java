package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rescue game on map 13's 毒犯 (7,1): fire pressed fast pushes the marker to the right edge
 * and wins, and 浪子 stands in his place; left alone, the marker runs out of time and the lost
 * game leads to his battle 10.
 */
public class RescueTest
{
    @Test
    public void theRescueGameIsWonByPressingFireFast() throws Exception
    {
        Emulator.run(Won.class);
    }

    public static class Won extends Play.Steps
    {
        void run()
        {
            startRescue();
            long end = System.currentTimeMillis() + 20000L;
            while (Play.flag(30) == 1 && !GameScreen2.autoBattle && System.currentTimeMillis() < end)
                Play.press(Play.FIRE);
            assertEquals("the rescue game is won", 2, Play.flag(30));
            Play.readUntil("the map after the rescue", new Play()
            {
                boolean holds()
                {
                    return Play.overlay() == null && Play.idle();
                }
            });
            assertNull("毒犯 is gone", Unit.getUnitById(30));
            Unit rescued = Unit.getUnitById(31);
            assertTrue("浪子 stands in his place", rescued != null && rescued.gridX == 7 && rescued.gridY == 1);
        }
    }

    @Test
    public void theRescueGameIsLostWhenFireIsNotPressed() throws Exception
    {
        Emulator.run(Lost.class);
    }

    public static class Lost extends Play.Steps
    {
        void run()
        {
            startRescue();
            // Six seconds run out, the lost game shows for a few more, then 毒犯 speaks and fights.
            long end = System.currentTimeMillis() + 60000L;
            while (!GameScreen2.autoBattle && System.currentTimeMillis() < end)
            {
                if (Play.textBox() != null)
                    Play.press(Play.FIRE);
                Play.sleep(20L);
            }
            assertTrue("the lost game leads to a battle", GameScreen2.autoBattle);
            assertEquals("毒犯's battle", 10, ((Byte) Play.field(Play.game(), "battleId")).intValue());
        }
    }

    /**
     * From a new game, walks on map 13 up to 毒犯, talks to him and reads through his words and
     * the game's two lessons, until the rescue game waits for the first press.
     */
    static void startRescue()
    {
        Play.toMapThirteen();
        for (int i = 0; i < 9; i++)
            Play.walk(Play.UP, 0);
        for (int i = 0; i < 3; i++)
            Play.walk(Play.RIGHT, 3);
        Play.tap(Play.UP);
        Play.press(Play.FIRE);
        Play.readUntil("the rescue game", new Play()
        {
            boolean holds()
            {
                return Play.textBox() == null && ((byte[]) Play.field(Play.game(), "scriptFlags"))[120] != 0;
            }
        });
    }
}
