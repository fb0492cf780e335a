/*
 * Four JUnit tests hand a nested Play.Steps class to Emulator.run, so each run() works inside the
 * running MIDlet and reaches it only through Play. Each run() drives the game with key presses and
 * waits, then checks game fields, RecordData and RecordStoreUtil values, or MusicPlayer's static
 * player field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The value-added services, unpaid; the stores that keep what was paid and the saved games; the sound option. */
public class PaymentTest
{
    @Test
    public void anUnpaidPurchaseOfGoldChangesNothing() throws Exception
    {
        Emulator.run(UnpaidGold.class);
    }

    public static class UnpaidGold extends Play.Steps
    {
        void run()
        {
            final GameScreen2 game = Play.newGame();
            Play.press(Play.RIGHT_SOFT);
            Play.waitForOverlay("the value-added menu", ListMenu.class);
            // Its rows: double experience, 20000 gold, three levels, double drops.
            Play.press(Play.DOWN);
            Play.press(Play.FIRE);
            // The loop polls every 20 ms for up to 20 s. asked is ORed, so it stays true once the
            // price shows; it is passed back in, so a box before the price never counts as giving
            // up. For the looks 0, 1, 0, 2, asked turns true on the second and the fourth ends the
            // loop.
            boolean asked = false, refused = false;
            long end = System.currentTimeMillis() + 20000L;
            while (!refused && System.currentTimeMillis() < end)
            {
                int seen = Play.acceptThenGiveUp(asked);
                asked |= seen == 1;
                refused = seen == 2;
                Play.sleep(20L);
            }
            assertTrue("the price was asked", asked);
            assertTrue("the send was refused", refused);
            // The overlays are closed before the gold is read.
            Play.closeAll();
            assertEquals("no gold without payment", 0, game.itemCounts[0]);
            // The default -1 comes back only if key 13 was never written.
            assertEquals("nothing is recorded as sent", -1, RecordData.read(13, -1));
        }
    }

    @Test
    public void recordDataKeepsItsValuesAcrossOpenings() throws Exception
    {
        Emulator.run(Store.class);
    }

    public static class Store extends Play.Steps
    {
        void run()
        {
            Play.toTitleMenu();
            // Key 44 is unwritten here, so read hands back the default of 7.
            assertEquals("an unwritten key reads as the default", 7, RecordData.read(44, 7));
            // Writing 0 shows that a stored zero reads as 0, not as the default.
            RecordData.write(44, 0);
            RecordData.write(45, 123456);
            assertEquals(0, RecordData.read(44, 7));
            assertEquals(123456, RecordData.read(45, 7));
            // The game's own settings record is untouched by it.
            RecordStoreUtil.openAndInit("efgame05", 1, null);
            // The first byte of record 1 in that store must still be 15 after the RecordData
            // writes.
            assertEquals(15, RecordStoreUtil.readRecord(1)[0]);
            RecordStoreUtil.closeStore();
        }
    }

    @Test
    public void aSlotStillOpenIsCopiedToTheNewSlot() throws Exception
    {
        Emulator.run(CopySlot.class);
    }

    public static class CopySlot extends Play.Steps
    {
        void run()
        {
            Play.toTitleMenu();
            // The source gets five records, and record 1 gets the marker byte 7, which the copy
            // must carry.
            RecordStoreUtil.openAndFill("copy_slot0", 5);
            RecordStoreUtil.writeRecord(new byte[] {7}, 1);
            RecordStoreUtil.migrate("copy_slot0", "copy_slot1");
            RecordStoreUtil.closeStore();
            // Record 1 of copy_slot1 is read after reopening, so a 7 proves migrate copied it.
            RecordStoreUtil.openAndInit("copy_slot1", 5, null);
            assertEquals(7, RecordStoreUtil.readRecord(1)[0]);
            RecordStoreUtil.closeStore();
        }
    }

    @Test
    public void turningSoundOffStopsTheMusic() throws Exception
    {
        Emulator.run(SoundOff.class);
    }

    public static class SoundOff extends Play.Steps
    {
        void run()
        {
            MainMenuScreen menu = Play.toTitleMenu();
            // toTitleMenu answered the first question with sound off, so no player exists yet.
            assertFalse("the first question was answered with sound off", GameScreen2.isSoundEnabled());
            assertNull(Play.field(MusicPlayer.class, "player"));
            // 游戏设置 is the third entry of the title menu.
            toggleSound(menu);
            assertTrue(GameScreen2.isSoundEnabled());
            assertNotNull("sound on plays the title music", Play.field(MusicPlayer.class, "player"));
            toggleSound(menu);
            assertFalse(GameScreen2.isSoundEnabled());
            assertNull("sound off stops it", Play.field(MusicPlayer.class, "player"));
        }

        /**
         * Each call flips the setting once, then waits until no overlay is left, so the next call
         * starts from the closed title menu.
         */
        private static void toggleSound(MainMenuScreen menu)
        {
            Play.openTitleEntry(menu, 2);
            Play.press(Play.FIRE);
            Play.waitFor("the settings to close", new Play()
            {
                boolean holds()
                {
                    return Play.overlay() == null;
                }
            });
        }
    }
}
