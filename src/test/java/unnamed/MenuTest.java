/*
 * Drives the left soft key's menu in a running game: opening each entry, using a potion and
 * wearing and removing an armour from the bag, the status's equipment descriptions, the title
 * settings, the chat log, a help list over a disabled entry, and saving then loading. openEntry
 * and chooseFromBag hold the key sequences that several tests share, and each test runs as a
 * nested Play.Steps class that Emulator.run starts in a newly booted game. The tests change the
 * game's static equipment templates directly so that an item's other stat is nonzero and must not
 * appear in what is shown. Each step waits for the overlay or state it expects before the next
 * key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
/** The in-game menu of the left soft key: its four entries, the bag's use of a potion and an armour, saving. */
/** The in-game menu of the left soft key: its four entries, and the bag's use of a potion. */
public class MenuTest
{
    @Test
    public void eachMenuEntryOpensWhatItNames() throws Exception
    {
        Emulator.run(Entries.class);
    }

    /** Opens the menu with the left soft key, then its entry (0 人物, 1 物品, 2 技能, 3 系统). */
    static void openEntry(int entry)
    {
        // The menu opens on entry 0, so each RIGHT moves one entry on and DOWN opens the selected
        // one.
        Play.press(Play.LEFT_SOFT);
        Play.waitForOverlay("the menu", Resources.class);
        for (int i = 0; i < entry; i++)
            Play.press(Play.RIGHT);
        Play.press(Play.DOWN);
    }

    /**
     * Opens the bag, goes down to a tab (1 medicine, 2 equipment), right into its grid, and asks
     * for the first item's choice of 使用, 丢弃, 装备.
     */
    static void chooseFromBag(int tab)
    {
        // Everything open is closed first, so the key sequence starts from the map.
        Play.closeAll();
        openEntry(1);
        Play.waitForOverlay("the bag", ItemPanel.class);
        // Each DOWN moves one tab down; from tab 0 the count of presses is the tab number.
        for (int i = 0; i < tab; i++)
            Play.press(Play.DOWN);
        Play.press(Play.RIGHT);
        // LEFT_SOFT on the first item of the grid opens its choices.
        Play.press(Play.LEFT_SOFT);
        Play.waitForOverlay("use, drop or equip", ListMenu.class);
    }

    public static class Entries extends Play.Steps
    {
        void run()
        {
            Play.newGame();
            Play.press(Play.LEFT_SOFT);
            Play.waitForOverlay("the menu", Resources.class);
            // 人物: status and equipment.
            Play.press(Play.DOWN);
            Play.waitForOverlay("the status screen", EquipmentScreen.class);
            Play.press(Play.RIGHT_SOFT);
            Play.waitForOverlay("the menu again", Resources.class);
            // 物品: the bag.
            Play.press(Play.RIGHT);
            Play.press(Play.DOWN);
            Play.waitForOverlay("the bag", ItemPanel.class);
            Play.press(Play.RIGHT_SOFT);
            Play.waitForOverlay("the menu again", Resources.class);
            // 技能: the skill list with descriptions.
            Play.press(Play.RIGHT);
            Play.press(Play.DOWN);
            Play.waitForOverlay("the skill list", ListMenu.class);
            Play.press(Play.RIGHT_SOFT);
            Play.waitForOverlay("the menu again", Resources.class);
            // 系统: save, load, options, exit.
            Play.press(Play.RIGHT);
            Play.press(Play.DOWN);
            Play.waitForOverlay("the system list", ListMenu.class);
            // The list's options are read from the overlay directly, to check that 保存 is offered.
            assertTrue("the system list offers saving",
                    java.util.Arrays.asList((String[]) Play.field(Play.overlay(), "options")).contains("保存"));
            Play.press(Play.RIGHT_SOFT);
            Play.waitForOverlay("the menu again", Resources.class);
            // A second RIGHT_SOFT from the menu closes it.
            Play.press(Play.RIGHT_SOFT);
            Play.waitFor("the menu to close", new Play()
            {
                boolean holds()
                {
                    return Play.overlay() == null;
                }
            });
            // Going through the menu must not start a battle.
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
            // Hp is set to 1 so that the heal shows as a rise.
            Play.hero().hp = 1;
            chooseFromBag(1);
            Play.press(Play.FIRE);
            Play.waitFor("the potion to be used", new Play()
            {
                boolean holds()
                {
                    // The one potion that was bought is gone from the bag once used.
                    return game.itemCounts[1] == 0;
                }
            });
            assertTrue("the potion heals", Play.hero().hp > 1);
        }
    }

    @Test
    public void anArmourIsWornFromTheBagAndTakenOffInTheStatus() throws Exception
    {
        Emulator.run(Armour.class);
    }

    public static class Armour extends Play.Steps
    {
        void run()
        {
            // Buys the armour that the bag holds as item 3.
            final GameScreen2 game = Play.buy(1, 3);
            final int defence = Play.hero().getDefense();
            // The armour's attack is set apart from its defence, which the message tells.
            EquipTemplate.getTemplate((byte) 3).attack = 4;
            chooseFromBag(2);
            // The choice's third entry is 装备.
            Play.press(Play.DOWN);
            Play.press(Play.DOWN);
            Play.press(Play.FIRE);
            Play.waitFor("the armour to be worn", new Play()
            {
                boolean holds()
                {
                    // Slot 0 of equippedIds is the hero's armour.
                    return game.equippedIds[0] == 3;
                }
            });
            assertEquals("the worn armour leaves the bag", 0, game.itemCounts[3]);
            // Worn, the armour adds 10 to the defence measured before it.
            assertEquals("the armour gives its defence", defence + 10, Play.hero().getDefense());
            Play.waitFor("the message", new Play()
            {
                boolean holds()
                {
                    return Play.textBox() != null;
                }
            });
            StringBuffer shown = new StringBuffer();
            // The message box keeps its text as segments, each wrapped into lines, which are
            // joined here before the check.
            java.util.Vector lines = (java.util.Vector) Play.field(Play.textBox(), "segments");
            for (int i = 0; i < lines.size(); i++)
                for (String line : ((WrappedText) lines.elementAt(i)).lines)
                    shown.append(line);
            // The message must end with the defence gain alone, not the attack that was set apart.
            assertTrue(shown.toString(), shown.toString().endsWith("防御力提升10"));
            Play.closeAll();
            openEntry(0);
            Play.waitForOverlay("the status screen", EquipmentScreen.class);
            // Down goes to the equipment, right to the armour; 卸下 is the second choice.
            Play.press(Play.DOWN);
            Play.press(Play.RIGHT);
            Play.press(Play.LEFT_SOFT);
            Play.waitForOverlay("equip or take off", ListMenu.class);
            Play.press(Play.DOWN);
            // LEFT_SOFT confirms the second choice.
            Play.press(Play.LEFT_SOFT);
            Play.waitFor("the armour to be taken off", new Play()
            {
                boolean holds()
                {
                    // Taken off, the armour leaves slot 0 and returns to the bag.
                    return game.equippedIds[0] == 0 && game.itemCounts[3] == 1;
                }
            });
        }
    }

    @Test
    public void theStatusDescribesTheWornSwordAndArmour() throws Exception
    {
        Emulator.run(Descriptions.class);
    }

    public static class Descriptions extends Play.Steps
    {
        void run()
        {
            GameScreen2 game = Play.newGame();
            // The sword gives attack and the armour defence; their other stat is set apart.
            EquipTemplate.getTemplate((byte) 2).defense = 3;
            EquipTemplate.getTemplate((byte) 3).attack = 4;
            // Each unit owns three slots from unitId * 3: the first holds the armour and the
            // second the weapon.
            game.equippedIds[Play.hero().unitId * 3] = 3;
            game.equippedIds[Play.hero().unitId * 3 + 1] = 2;
            openEntry(0);
            Play.waitForOverlay("the status screen", EquipmentScreen.class);
            EquipmentScreen status = (EquipmentScreen) Play.overlay();
            Play.press(Play.DOWN);
            // DOWN selects the weapon, whose description gives its attack and not the defence set
            // above.
            assertEquals("剑 攻击力+10", Play.field(status, "weaponDesc"));
            // RIGHT moves on to the armour, whose description gives its defence only.
            Play.press(Play.RIGHT);
            assertEquals("甲 防御力+10", Play.field(status, "armorDesc"));
        }
    }

    @Test
    public void theTitleSettingsSetTheMoveSpeed() throws Exception
    {
        Emulator.run(MoveSpeed.class);
    }

    public static class MoveSpeed extends Play.Steps
    {
        void run()
        {
            // Title entry 2 opens the settings list.
            Play.openTitleEntry(Play.toTitleMenu(), 2);
            Play.waitForOverlay("the settings", ListMenu.class);
            // The second option shows the current, slow move speed.
            assertEquals("移动速度-慢", ((String[]) Play.field(Play.overlay(), "options"))[1]);
            Play.press(Play.DOWN);
            // DOWN then FIRE picks the fast setting, after which GameScreen2.isAutoMode must
            // return true.
            Play.press(Play.FIRE);
            Play.waitFor("the fast move speed", new Play()
            {
                boolean holds()
                {
                    return GameScreen2.isAutoMode();
                }
            });
        }
    }

    @Test
    public void theChatLogPaintsARisenLine() throws Exception
    {
        Emulator.run(Chat.class);
    }

    public static class Chat extends Play.Steps
    {
        void run()
        {
            ChatLog log = new ChatLog(Play.display());
            log.messages.addElement("【系统】: 你好");
            // Passes if painting a line onto a 240x320 image throws nothing.
            log.paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
        }
    }

    @Test
    public void aHelpListOpensOnADisabledEntryAndCancels() throws Exception
    {
        Emulator.run(DisabledHelp.class);
    }

    public static class DisabledHelp extends Play.Steps
    {
        void run()
        {
            Play.toTitleMenu();
            final GameDisplay display = Play.display();
            final ListMenu list = new ListMenu(176, 3, null, new String[] {"甲", "乙"}, null, new byte[] {1, 2}, display, null, null);
            // The first entry is disabled, so the help must still open with the list on it.
            list.setDisabled(new boolean[] {true, false});
            list.setSoftKeys((byte) 0, (byte) 1);
            // Set to 0 so that the -1 checked below can only come from showHelpAndWait.
            final int[] result = {0};
            Thread help = new Thread()
            {
                public void run()
                {
                    // showHelpAndWait blocks until the help closes, so it runs on its own thread
                    // while the test presses keys.
                    result[0] = ListMenu.showHelpAndWait(true, list, new String[] {"甲的说明", "乙的说明"}, display, null, 0);
                }
            };
            help.start();
            Play.waitForOverlay("the list under its help", ListMenu.class);
            // RIGHT_SOFT cancels the help.
            Play.press(Play.RIGHT_SOFT);
            try
            {
                // The wait is capped at five seconds; a help still open then leaves result at 0
                // and fails the check.
                help.join(5000L);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
            assertEquals("cancel closes the help", -1, result[0]);
        }
    }

    @Test
    public void aSavedGameLoadsFromTheTitle() throws Exception
    {
        Emulator.run(SaveAndLoad.class);
    }

    public static class SaveAndLoad extends Play.Steps
    {
        void run()
        {
            // The opened chest leaves the game with 100 gold.
            final GameScreen2 game = Play.openChest();
            openEntry(3);
            Play.waitForOverlay("the system list", ListMenu.class);
            // 保存, then the first slot.
            Play.press(Play.FIRE);
            Play.press(Play.FIRE);
            Play.waitFor("the save", new Play()
            {
                boolean holds()
                {
                    // saveHeader[1] turns 1 once the save into the first slot is done.
                    return GameScreen2.saveHeader[1] == 1;
                }
            });
            Play.closeAll();
            openEntry(3);
            Play.waitForOverlay("the system list", ListMenu.class);
            // 退出, and yes.
            for (int i = 0; i < 3; i++)
                Play.press(Play.DOWN);
            Play.press(Play.FIRE);
            Play.press(Play.FIRE);
            MainMenuScreen menu = Play.toTitleMenu();
            // 故事进度 lists the slots; the first one holds the game.
            Play.openTitleEntry(menu, 1);
            Play.press(Play.FIRE);
            Play.waitFor("the saved game", new Play()
            {
                boolean holds()
                {
                    // A GameScreen2 other than the old one, on map 12 and idle, shows the load has
                    // finished.
                    return Play.screen() instanceof GameScreen2 && Play.screen() != game && Play.hero() != null
                            && Play.mapNumber() == 12 && Play.idle();
                }
            });
            // The gold and the hero's place match what they were when the game was saved.
            assertEquals("the gold is back", 100, Play.game().itemCounts[0]);
            assertEquals("so is the hero's place", 3, Play.hero().gridX);
            assertEquals(10, Play.hero().gridY);
        }
    }
}
