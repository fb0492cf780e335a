/*
 * Plays battles in a running game, through key presses and some direct changes to its state, and
 * checks experience, levels, the teleport's pacing, defence, enemy mana, poison deaths, fleeing
 * and defeat. Each test method passes a nested Play.Steps class to Emulator.run, which boots a new
 * game and runs the steps inside the MIDlet's class loader, so static state such as
 * GameScreen2.heroes belongs to that game. Loops that press keys stop at wall-clock deadlines, so
 * a stuck game fails an assertion and does not hang. Lose.toTheEnd is shared with LoseTwo, which
 * reaches the same grass by a longer road.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Battle 1 on map 12, won and fled; battle 2 on map 13, lost, its offers for money left unpaid, with
 * one hero and with two.
 */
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
            // Taken before the fight, so that the gain can be measured after it.
            final int experience = GameScreen2.heroes[0].experience, level = GameScreen2.heroes[0].level;
            // The deadline bounds the loop if the battle never ends; GameScreen2.autoBattle stays
            // true while a battle runs.
            long end = System.currentTimeMillis() + 30000L;
            while (GameScreen2.autoBattle && System.currentTimeMillis() < end)
                Play.press(Play.FIRE);
            Play.waitForMap();
            assertTrue("the win gives experience", GameScreen2.heroes[0].experience > experience);
            assertEquals("and a level", level + 1, GameScreen2.heroes[0].level);
            // The battle returns the hero to the map column he stood on when it began.
            assertEquals("the hero is back where the battle began", 1, Play.hero().gridX);
        }
    }

    @Test
    public void aSkillsTeleportIsPacedLikeItsOtherFrames() throws Exception
    {
        Emulator.run(Teleport.class);
    }

    public static class Teleport extends Play.Steps
    {
        void run()
        {
            // The tutorial battle on map 13: the combo's second move (踢) starts with a teleport.
            // Each frame drawn moves the banner's shine a pixel on, which counts the frames.
            Play.toMapThirteen();
            Play.walk(Play.UP, 0);
            final GameScreen2 game = Play.game();
            // Written by the watch thread and read after it is interrupted; the assertions only
            // compare totals, so the two values need not be read together.
            final long[] seen = new long[2]; // frames drawn and milliseconds passed in teleports
            Thread watch = new Thread()
            {
                public void run()
                {
                    // The loop polls as fast as the scheduler allows, sampling the banner offset
                    // and the hero's state on each pass, until the interrupt after the fight.
                    for (long since = -1, shine = 0; !isInterrupted(); Thread.yield())
                    {
                        int now = ((Integer) Play.field(game, "bannerOffsetLeft")).intValue();
                        long time = System.currentTimeMillis();
                        // The test counts a sample as part of a teleport while the hero's
                        // actionState is 93.
                        boolean teleport = Play.hero().actionState == 93;
                        // Only an interval whose two ends both fall in a teleport is added; the
                        // first sample of each teleport only sets the start time.
                        if (teleport && since >= 0)
                        {
                            // The offset is treated as counting modulo 159, and adding 159 keeps
                            // the difference positive across a wrap: from 157 to 2 it adds (2 -
                            // 157 + 159) % 159 = 4 frames.
                            seen[0] += (now - shine + 159) % 159;
                            seen[1] += time - since;
                        }
                        // Resetting to -1 outside a teleport keeps the time between two teleports
                        // out of the totals.
                        since = teleport ? time : -1;
                        shine = now;
                    }
                }
            };
            // As a daemon, the watch cannot keep the JVM alive if the interrupt is never reached.
            watch.setDaemon(true);
            watch.start();
            QuestTest.talkTo();
            QuestTest.fight();
            watch.interrupt();
            assertTrue("a teleport is played", seen[1] > 0);
            // One frame per 25 ms is allowed, plus two frames of slack: 300 ms spent in teleports
            // allows at most 300 / 25 + 2 = 14 frames.
            assertTrue("a teleport draws a frame per 30 ms", seen[0] <= seen[1] / 25 + 2);
        }
    }

    @Test
    public void defendingRestoresATwentiethOfMaxHpAndOfMaxMp() throws Exception
    {
        Emulator.run(Defend.class);
    }

    public static class Defend extends Play.Steps
    {
        void run()
        {
            GameScreen2 game = Play.newGame();
            ItemRecord hero = Play.hero();
            hero.hp = 10;
            hero.mp = 0;
            // The hero is made the acting unit directly, so command 30 applies to him without a
            // battle.
            Play.setField(GameScreen2.class, game, "activeUnit", hero);
            game.handleCommand((byte) 30);
            // Integer division: a max hp of 130 adds 130 / 20 = 6, giving 16; a max below 20 adds
            // nothing.
            assertEquals("hp", 10 + hero.maxHpStat / 20, hero.hp);
            assertEquals("mp", hero.maxMpStat / 20, hero.mp);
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
            // Each pass acts on whatever is showing: the battle menu, a message box, or nothing
            // yet.
            while (GameScreen2.autoBattle && System.currentTimeMillis() < end)
            {
                // The last row of the battle menu, below the hero's four skills, is escape; a
                // failed escape is told in a message box.
                if (Play.overlay() instanceof ListMenu)
                {
                    // Four presses from the first row reach the fifth row, the escape.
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
            // Escape succeeded once the map is back, and the experience must match what it was
            // before the battle.
            assertEquals("fleeing gives no experience", experience, GameScreen2.heroes[0].experience);
        }
    }

    @Test
    public void anEnemysManaKeepsToItsRecord() throws Exception
    {
        Emulator.run(EnemyMana.class);
    }

    public static class EnemyMana extends Play.Steps
    {
        void run()
        {
            Play.toTitleMenu();
            // The record is built straight from strings; the test expects its 60 to be the max hp
            // and its 30 the mana.
            ItemData enemy = new ItemData((byte) 44, (byte) 44, new String[] {"小妖", "0", "1", "60", "30", "20", "0", "1",
                    "5", "5", "4100", "1", "0", "0", "15", "2", "0"}, (byte) 1, (byte) 1, false);
            assertEquals(60, enemy.getMaxHp());
            // Mana starts from the record's 30, so taking 10 must leave 20.
            enemy.changeMp(-10);
            assertEquals("30 mana less 10", 20, enemy.mp);
        }
    }

    @Test
    public void anEnemyKilledByPoisonLeavesTheStatusPassToTheNextUnit() throws Exception
    {
        Emulator.run(PoisonDeath.class);
    }

    public static class PoisonDeath extends Play.Steps
    {
        void run()
        {
            Play.toBattleOne();
            Play.waitForOverlay("the battle menu", ListMenu.class);
            // The hero is put after the enemy, whose next poison tick kills it.
            ItemRecord hero = Play.hero();
            // Removing and re-adding the hero puts him last in the unit order, after the enemy.
            Unit.removeUnit(hero);
            Unit.addUnit(hero);
            // unitIds[0] holds the count of units and the ids follow it, so with the hero moved
            // last the enemy is in slot 1.
            Unit enemy = Unit.getUnitById(Unit.unitIds[1].byteValue());
            // Effect type 1 is the poison, and 1 hp makes its next tick kill the enemy.
            enemy.effectType = 1;
            enemy.hp = 1;
            // The enemy's gauge is set past its turn; the hero's is set to fill by 5 in the same
            // update.
            enemy.readyGauge = 1001;
            Play.setField(Unit.class, enemy, "readyRate", new Short((short) 1));
            hero.readyGauge = 0;
            Play.setField(Unit.class, hero, "readyRate", new Short((short) 5));
            Unit.updateAllUnits();
            // The count drops from 2 to 1.
            assertEquals("the enemy is gone", 1, Unit.unitIds[0].byteValue());
            // Had the enemy's removal made the update skip the unit after it, the hero's gauge
            // would still be 0.
            assertEquals("the hero's timer still fills", 5, hero.readyGauge);
        }
    }

    @Test
    public void battleTwoIsLostWhenNeitherTheWinNorTheRevivalIsPaid() throws Exception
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
            toTheEnd();
        }

        /** From the hero's step beside battle 2's grass, plays the battle and both offers to the title. */
        static void toTheEnd()
        {
            Play.stepOnto(Play.LEFT, 2);
            Play.waitFor("battle 2", new Play()
            {
                boolean holds()
                {
                    return GameScreen2.autoBattle;
                }
            });
            // asked carries state between calls to Play.acceptThenGiveUp, and cancelled makes only
            // the first battle menu be cancelled.
            boolean asked = false, cancelled = false;
            int prices = 0;
            // The loop ends on the title screen or after a minute.
            long end = System.currentTimeMillis() + 60000L;
            while (!(Play.screen() instanceof MainMenuScreen) && System.currentTimeMillis() < end)
            {
                int seen = Play.acceptThenGiveUp(asked);
                // asked turns true when the helper returns 1 and stays true until it returns 2.
                asked = seen == 1 || asked && seen != 2;
                // Each return of 1 counts as one offer made for a price.
                prices += seen == 1 ? 1 : 0;
                // A nonzero result means the helper has already dealt with the screen on this
                // pass.
                if (seen != 0)
                    continue;
                ListMenu list = Play.overlay() instanceof ListMenu ? (ListMenu) Play.overlay() : null;
                // A list holding 战斗胜利 is the offer of a won battle: FIRE takes it while no price
                // has been counted, RIGHT_SOFT leaves it after that.
                if (list != null && java.util.Arrays.asList((String[]) Play.field(list, "options")).contains("战斗胜利"))
                    // The offer of a won battle: taken once, then left.
                    Play.press(prices == 0 ? Play.FIRE : Play.RIGHT_SOFT);
                else if (list != null && !cancelled)
                {
                    // Cancelling the first battle menu brings the offer.
                    cancelled = true;
                    Play.press(Play.RIGHT_SOFT);
                }
                else
                    // The battle, its end and the messages after it take fire.
                    Play.press(Play.FIRE);
            }
            // The won-battle offer and then the revival offer, so two prices.
            assertEquals("the won battle, then the revival, were offered for a price", 2, prices);
            assertTrue("an unpaid revival ends the game", Play.screen() instanceof MainMenuScreen);
        }
    }

    @Test
    public void battleTwoWithTwoHeroesIsLostWhenBothFall() throws Exception
    {
        Emulator.run(LoseTwo.class);
    }

    public static class LoseTwo extends Play.Steps
    {
        void run()
        {
            // 童渊 joins, then the road north leads to battle 2. The monster fells one hero, whose
            // turn then passes, before it fells the other.
            Play.joinTongYuan();
            // From where 童渊 joins: three steps left, then six up to the road, then a step right
            // onto the way to map 13.
            for (int i = 0; i < 3; i++)
                Play.walk(Play.LEFT, 2);
            for (int i = 0; i < 6; i++)
                Play.walk(Play.UP, 0);
            Play.stepOnto(Play.RIGHT, 3);
            // Arrival is taken as map 13 with the hero on row 11 and the game idle, the place
            // where Lose's walk starts.
            Play.waitFor("map 13", new Play()
            {
                boolean holds()
                {
                    return Play.mapNumber() == 13 && Play.hero().gridY == 11 && Play.idle();
                }
            });
            // The same walk as in Lose, up to the step beside the grass.
            for (int i = 0; i < 9; i++)
                Play.walk(Play.UP, 0);
            Play.walk(Play.LEFT, 2);
            Play.walk(Play.LEFT, 2);
            Lose.toTheEnd();
        }
    }
}
