package unnamed;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-game menu of the left soft key: its four entries, and the bag's use of a potion. */
public class MenuTest
{
    @Test
    public void eachMenuEntryOpensWhatItNames() throws Exception
    {
        Emulator.run(Entries.class);
    }

    static void waitForOverlay(final String what, final Class type)
    {
        Play.waitFor(what, new Play()
        {
            boolean holds()
            {
                return type.isInstance(Play.overlay());
            }
        });
    }

    public static class Entries extends Play.Steps
    {
        void run()
        {
            Play.newGame();
            Play.press(Play.LEFT_SOFT);
            waitForOverlay("the menu", Resources.class);
            // 人物: status and equipment.
            Play.press(Play.DOWN);
            waitForOverlay("the status screen", EquipmentScreen.class);
            Play.press(Play.RIGHT_SOFT);
            waitForOverlay("the menu again", Resources.class);
            // 物品: the bag.
            Play.press(Play.RIGHT);
            Play.press(Play.DOWN);
            waitForOverlay("the bag", ItemPanel.class);
            Play.press(Play.RIGHT_SOFT);
            waitForOverlay("the menu again", Resources.class);
            // 技能: the skill list with descriptions.
            Play.press(Play.RIGHT);
            Play.press(Play.DOWN);
            waitForOverlay("the skill list", ListMenu.class);
            Play.press(Play.RIGHT_SOFT);
            waitForOverlay("the menu again", Resources.class);
            // 系统: save, load, options, exit.
            Play.press(Play.RIGHT);
            Play.press(Play.DOWN);
            waitForOverlay("the system list", ListMenu.class);
            assertTrue("the system list offers saving",
                    java.util.Arrays.asList((String[]) Play.field(Play.overlay(), "options")).contains("保存"));
            Play.press(Play.RIGHT_SOFT);
            waitForOverlay("the menu again", Resources.class);
            Play.press(Play.RIGHT_SOFT);
            Play.waitFor("the menu to close", new Play()
            {
                boolean holds()
                {
                    return Play.overlay() == null;
                }
            });
            assertNull(Play.field(Play.game(), "battle"));
        }
    }

    @Test
    public void aBoughtPotionIsUsedFromTheBag() throws Exception
    {
        Emulator.run(Potion.class);
    }

    public static class Potion extends Play.Steps
    {
        void run()
        {
            final GameScreen2 game = Play.buyPotion();
            while (Play.overlay() != null)
                Play.press(Play.RIGHT_SOFT);
            Play.hero().hp = 1;
            Play.press(Play.LEFT_SOFT);
            waitForOverlay("the menu", Resources.class);
            Play.press(Play.RIGHT);
            Play.press(Play.DOWN);
            waitForOverlay("the bag", ItemPanel.class);
            // Down picks the medicine tab, right goes into its grid.
            Play.press(Play.DOWN);
            Play.press(Play.RIGHT);
            Play.press(Play.LEFT_SOFT);
            waitForOverlay("use, drop or equip", ListMenu.class);
            Play.press(Play.FIRE);
            Play.waitFor("the potion to be used", new Play()
            {
                boolean holds()
                {
                    return game.gold[1] == 0;
                }
            });
            assertTrue("the potion heals", Play.hero().hp > 1);
        }
    }
}
