package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Battle 1 on map 12, won and fled; battle 2 on map 13, lost, with its paid gate left unpaid. */
public class BattleTest
{
    @Test
    public void battleOneIsWonWithTheFirstSkill() throws Exception
    {
        Emulator.run(Win.class);
    }

    public static class Win extends Play.Steps
    {
        void run()
        {
            Play.toBattleOne();
            final int experience = GameScreen2.heroes[0].experience;
            long end = System.currentTimeMillis() + 30000L;
            while (GameScreen2.autoBattle && System.currentTimeMillis() < end)
                Play.press(Play.FIRE);
            Play.waitForMap();
            assertTrue("the win gives experience", GameScreen2.heroes[0].experience > experience);
            assertEquals("the hero is back where the battle began", 1, Play.hero().gridX);
        }
    }

    @Test
    public void battleOneCanBeFled() throws Exception
    {
        Emulator.run(Flee.class);
    }

    public static class Flee extends Play.Steps
    {
        void run()
        {
            Play.toBattleOne();
            final int experience = GameScreen2.heroes[0].experience;
            long end = System.currentTimeMillis() + 30000L;
            while (GameScreen2.autoBattle && System.currentTimeMillis() < end)
            {
                // The last row of the battle menu, below the hero's four skills, is escape; a
                // failed escape is told in a message box.
                if (Play.overlay() instanceof ListMenu)
                {
                    for (int i = 0; i < 4; i++)
                        Play.press(Play.DOWN);
                    Play.press(Play.FIRE);
                }
                else if (Play.textBox() != null)
                    Play.press(Play.FIRE);
                else
                    Play.sleep(20L);
            }
            Play.waitForMap();
            assertEquals("fleeing gives no experience", experience, GameScreen2.heroes[0].experience);
        }
    }

    @Test
    public void losingBattleTwoEndsAtTheTitleWhenTheRevivalIsNotPaid() throws Exception
    {
        Emulator.run(Lose.class);
    }

    public static class Lose extends Play.Steps
    {
        void run()
        {
            Play.toMapThirteen();
            for (int i = 0; i < 9; i++)
                Play.walk(Play.UP, 0);
            Play.walk(Play.LEFT, 2);
            Play.walk(Play.LEFT, 2);
            Play.stepOnto(Play.LEFT, 2);
            Play.waitFor("battle 2", new Play()
            {
                boolean holds()
                {
                    return GameScreen2.autoBattle;
                }
            });
            boolean asked = false;
            long end = System.currentTimeMillis() + 60000L;
            while (!(Play.screen() instanceof MainMenuScreen) && System.currentTimeMillis() < end)
            {
                // The revival's price; the battle, its end and the messages after it take fire.
                if (Play.acceptThenGiveUp(asked) == 1)
                    asked = true;
                else
                    Play.press(Play.FIRE);
            }
            assertTrue("the revival was offered", asked);
            assertTrue("an unpaid revival ends the game", Play.screen() instanceof MainMenuScreen);
        }
    }
}
