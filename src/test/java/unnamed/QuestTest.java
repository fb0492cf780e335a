package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Map 13's battle tutorial (教头) and kill-count quest (猎户). */
public class QuestTest
{
    @Test
    public void theTutorialBattleTeachesTheComboAndIsWon() throws Exception
    {
        Emulator.run(Tutorial.class);
    }

    public static class Tutorial extends Play.Steps
    {
        void run()
        {
            Play.toMapThirteen();
            final int experience = GameScreen2.heroes[0].experience;
            Play.walk(Play.UP, 0);
            talkTo();
            fight();
            assertEquals("the combo lesson was followed to its end", 3,
                    ((Byte) Play.field(GameScreen2.class, "tutorialStage")).intValue());
            assertTrue("the tutorial battle is won", GameScreen2.heroes[0].experience > experience);
            assertEquals("later battles go without lessons", 0, Play.flag(0));
        }
    }

    @Test
    public void killCountsAndTalliesKeepTheirValuesInTheirLists() throws Exception
    {
        Emulator.run(Lists.class);
    }

    public static class Lists extends Play.Steps
    {
        void run()
        {
            GameScreen2 game = Play.newGame();
            // The hunt's effect (mi.dat 20: two kills of type 20) twice, the second count at 1 of
            // 5 kills; one effect is then dropped, and the script adds it 30 times more.
            game.updateEffect(true, (byte) 20);
            game.updateEffect(true, (byte) 20);
            game.killCounts[5] = 1;
            game.killCounts[6] = 5;
            game.updateEffect(false, (byte) 20);
            assertEquals("the second count is left, at 1 of 5", "[1, 20, 1, 5, 0, 0, 0]",
                    java.util.Arrays.toString(java.util.Arrays.copyOf(game.killCounts, 7)));
            for (int i = 0; i < 30; i++)
                game.updateEffect(true, (byte) 20);
            assertEquals("the list keeps up to 30 counts", 30, game.killCounts[0]);
            // Round tallies of types 20 and 21, the second at 3 rounds; the first is dropped.
            game.updateTally(true, (byte) 20);
            game.updateTally(true, (byte) 21);
            game.killTallies[4] = 3;
            game.updateTally(false, (byte) 20);
            assertEquals("type 21's tally is left, at 3 rounds", "[1, 21, 3, 0, 0]",
                    java.util.Arrays.toString(java.util.Arrays.copyOf(game.killTallies, 5)));
        }
    }

    @Test
    public void theHuntersQuestIsRewardedAfterTwoKills() throws Exception
    {
        Emulator.run(Hunt.class);
    }

    public static class Hunt extends Play.Steps
    {
        void run()
        {
            Play.toMapThirteen();
            final GameScreen2 game = Play.game();
            for (int i = 0; i < 3; i++)
                Play.walk(Play.UP, 0);
            talkTo();
            Play.readUntil("the hunt to start", new Play()
            {
                boolean holds()
                {
                    return Play.flag(50) == 1 && Play.idle();
                }
            });
            Play.walk(Play.UP, 0);
            Play.walk(Play.UP, 0);
            for (int kills = 1; kills <= 2; kills++)
            {
                final int potions = game.itemCounts[1];
                talkTo();
                fight();
                assertEquals("the hero faces the wolf as he did when the battle began", 2, Play.hero().direction);
                assertEquals("the kill is counted", kills, game.killCounts[2]);
                assertEquals("the amulet makes the wolf's potion drop sure", potions + 1, game.itemCounts[1]);
            }
            Play.walk(Play.DOWN, 1);
            Play.walk(Play.DOWN, 1);
            final int money = game.itemCounts[0];
            talkTo();
            Play.readUntil("the reward", new Play()
            {
                boolean holds()
                {
                    return Play.flag(50) == 2 && Play.overlay() == null && Play.idle();
                }
            });
            assertEquals("100 G for the hunt and 50 G for a kill within 3 rounds", money + 150, game.itemCounts[0]);
            assertEquals("the quest and its tally are closed", 0, game.killCounts[0] + game.killTallies[0] + Play.flag(121));
        }
    }

    /** Turns the hero to the unit on its left and talks to it. */
    static void talkTo()
    {
        if (Play.hero().direction != 2)
            Play.tap(Play.LEFT);
        Play.press(Play.FIRE);
    }

    /**
     * Fights a battle to its end: fire answers the messages and the skill menu (its first skill),
     * and each combo key is pressed as the screen prompts it; nothing else is pressed, since a
     * stray key while a skill runs counts as a wrong combo key.
     */
    static void fight()
    {
        Play.readUntil("the battle", new Play()
        {
            boolean holds()
            {
                return GameScreen2.autoBattle;
            }
        });
        // The game's key codes 1 2 4 8 16 and the keypad's 1 3 7 9 (80 81 83 84), as phone keys.
        final int[][] keys = {{1, Play.UP}, {2, Play.DOWN}, {4, Play.LEFT}, {8, Play.RIGHT}, {16, Play.FIRE},
                {80, '1'}, {81, '3'}, {83, '7'}, {84, '9'}};
        GameScreen2 game = Play.game();
        long end = System.currentTimeMillis() + 60000L;
        while (GameScreen2.autoBattle && System.currentTimeMillis() < end)
        {
            int prompted = prompted(game);
            if (Play.textBox() != null || Play.overlay() instanceof ListMenu)
                Play.press(Play.FIRE);
            else if (prompted != 0)
                for (int i = 0; i < keys.length; i++)
                    if (keys[i][0] == prompted)
                        Play.press(keys[i][1]);
            Play.sleep(20L);
        }
        Play.waitForMap();
    }

    /** The combo key that the screen prompts for now, or 0. */
    private static int prompted(GameScreen2 game)
    {
        Sprite timer = (Sprite) Play.field(game, "keyHintSprite");
        int skill = ((Byte) Play.field(game, "currentSkillId")).intValue();
        int index = ((Byte) Play.field(game, "inputIndex")).intValue();
        byte[] row = ((byte[][]) Play.field(game, "actionTable"))[skill];
        boolean shown = ((Boolean) Play.field(game, "finished")).booleanValue()
                && !((Boolean) Play.field(game, "exitFlag")).booleanValue()
                && ((Byte) Play.field(game, "prevState")).intValue() == 0
                && timer != null && !timer.isFinished() && index < row.length;
        return shown ? row[index] : 0;
    }
}
