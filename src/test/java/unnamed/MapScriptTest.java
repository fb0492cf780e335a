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
            assertEquals("the script faces the new hero up", 0, Play.hero().direction);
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
                    for (int i = 0; i < pixels.length; i++)
                        if ((pixels[i] & 0xFFFFFF) == 16382178)
                            panel++;
                        else if ((pixels[i] & 0xFF) < 0x80)
                            text++;
                    return panel > pixels.length / 2 && text > 20;
                }
            });
            Play.readUntil("the talk ends", new Play()
            {
                boolean holds()
                {
                    return Play.flag(11) == 1;
                }
            });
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
            assertEquals(0, game.gold[0]);
            Play.walk(Play.LEFT, 2);
            Play.press(Play.FIRE);
            Play.waitFor("the chest's gold", new Play()
            {
                boolean holds()
                {
                    return game.gold[0] == 100;
                }
            });
            Play.press(Play.FIRE);
            Play.press(Play.FIRE);
            Play.press(Play.FIRE);
            assertEquals("an opened chest gives nothing more", 100, game.gold[0]);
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
            for (int id = 60; Unit.unitIds[0].byteValue() < 39; id++)
                Unit.addUnit(new SkillUnit("x", id, (byte) 1, (byte) 1, (byte) 1, (byte) 1, false, true));
            Unit.removeUnitById(60);
            assertEquals(38, Unit.unitIds[0].byteValue());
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
            byte[][] terrain = Unit.terrainCost;
            int width = Unit.gridWidth, height = Unit.gridHeight;
            Unit.terrainCost = grid;
            Unit.gridWidth = grid[0].length;
            Unit.gridHeight = grid.length;
            int cells = TileMap.findPath(1, 0, 8, 7, false).size();
            Unit.terrainCost = terrain;
            Unit.gridWidth = width;
            Unit.gridHeight = height;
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
            assertEquals("a potion costs 10", 90, game.gold[0]);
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
            assertTrue(Play.flag(22) == 1);
        }
    }
}
