/*
 * Runs what map 12's script and the map logic do in a fresh game: the opening dialog, an hp
 * condition, a scrolling banner, unit markers, the chest, the unit limit, path finding, the shop,
 * the road to map 13 and back, 童渊 joining, and an empty "go". Each test passes a nested Play.Steps
 * class to Emulator.run, which runs it inside a newly booted game. Most tests drive the game
 * through key presses and then wait on conditions polled by Play; a few call game methods or set
 * static fields directly and check the result.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The jobs that map 12's script runs: a new game, talking, a pickup, a shop, a party member, map changes. */
public class MapScriptTest
{
    @Test
    public void talkingToTheVillagerShowsHisDialog() throws Exception
    {
        Emulator.run(Talk.class);
    }

    public static class Talk extends Play.Steps
    {
        void run()
        {
            Play.newGame();
            // Direction 0 is up.
            assertEquals("the script faces the new hero up", 0, Play.hero().direction);
            // Two steps up put the hero face to face with the villager, so FIRE talks to him.
            Play.walk(Play.UP, 0);
            Play.walk(Play.UP, 0);
            Play.press(Play.FIRE);
            Play.waitFor("the text box with its text in the strip at the screen's bottom", new Play()
            {
                boolean holds()
                {
                    // The box is filled with its panel colour, and the text is drawn over it.
                    int width = GameDisplay.screenWidth - 4, height = Widget.itemHeight, panel = 0, text = 0;
                    int[] pixels = new int[width * height];
                    ((javax.microedition.lcdui.Image) Play.field(Play.display(), "backBuffer")).getRGB(pixels, 0, width, 2,
                            GameDisplay.screenHeight - height - 2, width, height);
                    // Pixels of exactly the panel colour count as panel; any other pixel whose low
                    // byte, the blue channel, is under 0x80 counts as text.
                    for (int i = 0; i < pixels.length; i++)
                        if ((pixels[i] & 0xFFFFFF) == 16382178)
                            panel++;
                        else if ((pixels[i] & 0xFF) < 0x80)
                            text++;
                    // More than half the strip must be panel and over 20 pixels text, so an empty
                    // panel or one not yet painted fails.
                    return panel > pixels.length / 2 && text > 20;
                }
            });
            Play.readUntil("the talk ends", new Play()
            {
                boolean holds()
                {
                    // The script sets flag 11 to 1 at the end of the talk.
                    return Play.flag(11) == 1;
                }
            });
        }
    }

    @Test
    public void aNegativeHpConditionIsAShareOfMaxHp() throws Exception
    {
        Emulator.run(HpShare.class);
    }

    public static class HpShare extends Play.Steps
    {
        void run()
        {
            Play.newGame();
            ItemRecord hero = Play.hero();
            // With a max hp of 130 this is 65, which a condition of -50, half the max hp, accepts.
            hero.hp = (short) (hero.maxHpStat / 2);
            assertTrue("?hp 0 -50 holds at half the hero's max hp", GameScreen2.isHpAtMost((byte) 0, (byte) -50));
            // One point above half must fail, so the check is "at most" and not "below".
            hero.hp++;
            assertTrue("and not above it", !GameScreen2.isHpAtMost((byte) 0, (byte) -50));
        }
    }

    @Test
    public void aBannerWiderThanTheScreenScrollsThrough() throws Exception
    {
        Emulator.run(WideBanner.class);
    }

    public static class WideBanner extends Play.Steps
    {
        void run()
        {
            final GameScreen2 game = Play.newGame();
            final String text = "相传很久以前，后山住着一位隐士，他每天清晨上山采药，傍晚下山给村里人治病。";
            // The text must be wider than the screen, so that it has to scroll.
            assertTrue(GameDisplay.getStringWidth(text) > GameDisplay.screenWidth + 10);
            Thread banner = new Thread()
            {
                public void run()
                {
                    // scrollMessage returns only once the banner has scrolled out and closed, so
                    // it runs on its own thread and the test can time it out.
                    game.scrollMessage(text);
                }
            };
            // A daemon thread cannot keep the JVM alive if the banner never closes.
            banner.setDaemon(true);
            banner.start();
            try
            {
                banner.join(20000L);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
            // Still alive after 20 seconds means the banner never finished.
            assertTrue("the banner has scrolled out and closed", !banner.isAlive());
        }
    }

    @Test
    public void aUnitsIconMarkerLeavesTheOtherUnitsMarkers() throws Exception
    {
        Emulator.run(Markers.class);
    }

    public static class Markers extends Play.Steps
    {
        void run()
        {
            GameScreen2 game = Play.newGame();
            // Markers for the hero (0), 阿福 (10) and 掌柜 (11); the hero's new one replaces his old.
            game.setUnitIcon((byte) 0, (byte) -3);
            game.setUnitIcon((byte) 10, (byte) -4);
            game.setUnitIcon((byte) 11, (byte) -6);
            game.setUnitIcon((byte) 0, (byte) -5);
            // The slots hold a count, then id and marker pairs.
            byte[] markers = (byte[]) Play.field(game, "buffSlots");
            // Three units are marked; the hero's new marker replaced his old pair, which now sits
            // last.
            assertEquals("[3, 10, -4, 11, -6, 0, -5]", java.util.Arrays.toString(java.util.Arrays.copyOf(markers, 7)));
            // A marker of -127 clears the unit's pair; the later pairs move left and the freed
            // slots become 0.
            game.setUnitIcon((byte) 10, (byte) -127);
            assertEquals("阿福's marker is cleared", "[2, 11, -6, 0, -5, 0, 0]",
                    java.util.Arrays.toString(java.util.Arrays.copyOf(markers, 7)));
        }
    }

    @Test
    public void theChestGivesGoldOnce() throws Exception
    {
        Emulator.run(Chest.class);
    }

    public static class Chest extends Play.Steps
    {
        void run()
        {
            final GameScreen2 game = Play.newGame();
            // Gold is item count 0 and starts at 0.
            assertEquals(0, game.itemCounts[0]);
            Play.walk(Play.LEFT, 2);
            Play.press(Play.FIRE);
            Play.waitFor("the chest's gold", new Play()
            {
                boolean holds()
                {
                    return game.itemCounts[0] == 100;
                }
            });
            // Further presses reopen the chest and clear its messages, and must not add gold.
            Play.press(Play.FIRE);
            Play.press(Play.FIRE);
            Play.press(Play.FIRE);
            assertEquals("an opened chest gives nothing more", 100, game.itemCounts[0]);
        }
    }

    @Test
    public void aMapHoldsThirtyNineUnitsAndOneCanLeave() throws Exception
    {
        Emulator.run(FullMap.class);
    }

    public static class FullMap extends Play.Steps
    {
        void run()
        {
            Play.newGame();
            // Units with ids from 60 up are added until the count in unitIds[0] reaches 39.
            for (int id = 60; Unit.unitIds[0].byteValue() < 39; id++)
                Unit.addUnit(new SkillUnit("x", id, (byte) 1, (byte) 1, (byte) 1, (byte) 1, false, true));
            Unit.removeUnitById(60);
            // Removing one unit lowers the count by one.
            assertEquals(38, Unit.unitIds[0].byteValue());
            // The new game's own units fill slots 1 to 4, so id 60 was in slot 5 and the removal
            // shifts 61 into it.
            assertEquals("the next id moves up", 61, Unit.unitIds[5].byteValue());
        }
    }

    @Test
    public void aPathTakesTheFewestSteps() throws Exception
    {
        Emulator.run(ShortPath.class);
    }

    public static class ShortPath extends Play.Steps
    {
        void run()
        {
            Play.toTitleMenu();
            // A stair along the diagonal from (1,0) to (8,7), and a way round it two steps longer.
            String[] rows = {"#.........", "#..######.", "##..#####.", "###..####.", "####..###.", "#####..##.",
                    "######..#.", "#######..."};
            byte[][] grid = new byte[rows.length][rows[0].length()];
            for (int y = 0; y < rows.length; y++)
                for (int x = 0; x < rows[y].length(); x++)
                    grid[y][x] = (byte) (rows[y].charAt(x) == '#' ? -1 : 0);
            // findPath reads the static map of Unit, so the game's own map is put aside here and
            // restored after the search.
            byte[][] terrain = Unit.terrainCost;
            int width = Unit.gridWidth, height = Unit.gridHeight;
            Unit.terrainCost = grid;
            Unit.gridWidth = grid[0].length;
            Unit.gridHeight = grid.length;
            int cells = TileMap.findPath(1, 0, 8, 7, false).size();
            Unit.terrainCost = terrain;
            Unit.gridWidth = width;
            Unit.gridHeight = height;
            // The path lists the cells it passes, the start cell included.
            assertEquals("14 steps and the start", 15, cells);
        }
    }

    @Test
    public void theShopkeeperSellsAPotion() throws Exception
    {
        Emulator.run(Shop.class);
    }

    public static class Shop extends Play.Steps
    {
        void run()
        {
            GameScreen2 game = Play.buyPotion();
            // The starting 100 gold less the potion's 10.
            assertEquals("a potion costs 10", 90, game.itemCounts[0]);
        }
    }

    @Test
    public void theRoadNorthLeadsToTheHillAndBack() throws Exception
    {
        Emulator.run(Roads.class);
    }

    public static class Roads extends Play.Steps
    {
        void run()
        {
            Play.toMapThirteen();
            Play.stepOnto(Play.DOWN, 1);
            Play.waitFor("map 12 again", new Play()
            {
                boolean holds()
                {
                    // Going down from map 13 leads back to map 12 at column 4, row 1.
                    return Play.mapNumber() == 12 && Play.hero().gridX == 4 && Play.hero().gridY == 1 && Play.idle();
                }
            });
        }
    }

    @Test
    public void tongYuanJoinsWhenAsked() throws Exception
    {
        Emulator.run(Join.class);
    }

    public static class Join extends Play.Steps
    {
        void run()
        {
            Play.joinTongYuan();
            // Flag 22 is 1 once 童渊 has joined.
            assertTrue(Play.flag(22) == 1);
        }
    }

    @Test
    public void goWithNoWalkQueuedRunsNothing() throws Exception
    {
        Emulator.run(GoAlone.class);
    }

    public static class GoAlone extends Play.Steps
    {
        void run()
        {
            // A script's "go" with no "walk" before it.
            GameScreen2 game = Play.newGame();
            // With no walk queued, processTurns must return and leave the game idle.
            game.processTurns();
            assertTrue(Play.idle());
        }
    }
}
