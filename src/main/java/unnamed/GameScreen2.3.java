package unnamed;

import efgame.GameMIDlet;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 implements Screen, OverlayListener, Runnable
     {

    private boolean active = true;
    GameCanvas canvas;
    private GameMIDlet midlet;
    private TileMap map = null;
    private static byte sndCode = 0;
    public static int screenWidth, screenHeight;
    public static int cameraX, cameraY;
    private Resources battle;
    Graphics graphics = null;
    static ItemRecord[] heroes;
    private byte[] rawData;
    byte partySize = 1;
    /**
     * Byte 0 counts the id/tally pairs stored from index 1 on.
     */
    byte[] itemCounts = new byte[64];
    byte[] altBuffer = new byte[64];
    private int[] cache;
    /**
     * All 128 entries are zeroed before a save is loaded. Entry 0 receives the 20000 reward for
     * task 13.
     */
    int[] gold = new int[128];
    byte[] cards = new byte[12];
    /**
     * This starts at -1 and is set to 0, 1 or 2 when a slot is loaded.
     */
    static byte currentSlot = -1;
    /**
     * There is one label per save slot, three in all.
     */
    static String[] labels = {"\u65e0", "\u65e0", "\u65e0"};
    /**
     * Index 0 is kept apart. Indices 1 to 3 flag whether save slots 0 to 2 hold data.
     */
    static byte[] saveHeader = {17, 0, 0, 0, 2, 0, 0};
    static String lastMessage;
    private byte levelCode = 12;
    private Unit activeUnit;
    byte actionState;
    private boolean exitFlag = false;
    private byte animCounter = 0;
    private static Image background;
    private static int digitHeight;
    private int cursorY;
    private Hashtable imageCache;
    boolean inBattle = false;
    private int cursor;
    public static boolean autoBattle;
    int enemyCount;


    final void handleCommand(byte command) {
        switch (command) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                showMessageBox(new byte[]{4, 5, 6, 7}, menuLabels[3]);
                return;
            case 4:
                showItemMenu();
                return;
            case 5:
                showSkillMenu();
                return;
            case 6: {					//这个是游戏设置
                byte[] options;
                int optionIndex;

                // With autoBattle on, the menu offers the sound toggle (14 or 15), the speed
                // toggle (16 or 17) and code 7. Otherwise it offers the sound toggle only.
                if (GameScreen2.autoBattle) {
                    options = new byte[3];
                    options[0] = isSoundEnabled() ? (byte) 14 : (byte) 15;
                    options[1] = isAutoMode() ? (byte) 17 : (byte) 16;
                    optionIndex = 2;
                    options[optionIndex] = 7;
                } else {
                    options = new byte[1];
                    options[0] = isSoundEnabled() ? (byte) 14 : (byte) 15;
                }
                byte[] opts = options;
                String[] names = lookupNames(opts);
                // The menu is one row taller than the number of entries.
                ListMenu settingsMenu = new ListMenu(ListMenu.menuWidth, names.length + 1,
                        menuLabels[6], names, null, opts, canvas, this, null);
                settingsMenu.setSoftKeys((byte) 0, (byte) 1);
                // Every option byte is itself a command code, so the chosen entry is fed straight
                // back through this switch.
                handleCommand(settingsMenu.waitForSelection(true, settingsMenu, canvas, false));
                return;
            }
            case 7:					//在游戏界面点退出键
            {
                // 显示确认对话框
                int exitDialogResult = showConfirm("你确定要退出游戏吗？", (byte) 0,
                        (byte) 1, true, true, true);

                // Zero from showConfirm means the user confirmed.
                if (exitDialogResult == 0) {
                    playIntro(graphics);
                    // Overlays must finish before sceneReady is cleared and the game resumes.
                    canvas.waitForOverlays();
                    Unit.sceneReady = false;
                    resumeGame();
                    return;
                }
                return;
            }
            //存档
            case 8:
            case 9:
            case 10:
                // Commands 8, 9 and 10 map to save slots 0, 1 and 2.
                saveSlot(command - 8);
                if (imageCache != null) {

                    imageCache.clear();
                    imageCache = null;
                    return;
                }

                    return;


            case 11:    //这样是读档
            case 12:
            case 13: {
                // Commands 11, 12 and 13 map to slots 0, 1 and 2. saveHeader[slot + 1] equal to 1
                // marks a filled slot, and an empty slot does nothing.
                byte slot = (byte) (command - 11);
                if (saveHeader[slot + 1] == 1) {
                    // Two overlays are closed, presumably the load menu and its parent.
                    canvas.closeOverlay();
                    canvas.closeOverlay();
                    playIntro(graphics);
                    cache = null;
                    clearQueue();

                    // Hero records and sprite images are released, then System.gc runs before
                    // loadSlot, so the old data can be reclaimed before the new save is read.
                    if (heroes != null) {
                        int len = heroes.length;
                        for (int i = 0; i < len; i++) {
                            if (heroes[i] != null) {
                                heroes[i].release();
                                heroes[i] = null;
                            }
                        }
                        heroes = null;
                    }

                    if (Sprite.registry != null) {
                        Enumeration e = Sprite.registry.elements();
                        while (e.hasMoreElements()) {
                            Sprite s = (Sprite) e.nextElement();
                            s.image = null;
                            s.frames = null;
                            s.animation = null;
                        }
                    }

                    releaseAll();

                    for (int i = 0; i < 128; i++) {
                        gold[i] = 0;
                    }

                    currentSlot = slot;
                    System.gc();
                    // levelCode is read only after loadSlot, so loadMap uses whatever value the
                    // load leaves in it.
                    loadSlot((int) slot);
                    loadMap(levelCode, false);
                    canvas.setSoftKeyIcons((byte) 3, (byte) -1);

                    if (imageCache != null) {
                        imageCache.clear();
                        imageCache = null;
                        return;
                    }

                    return;
                }
                return;
            }
            case 14:
                applyAudioSetting((byte) 0, GameScreen2.autoBattle);
                return;
            case 15:
                applyAudioSetting((byte) 1, GameScreen2.autoBattle);
                return;
            case 16:
                setMoveSpeed((byte) 8);
                return;
            case 17:
                setMoveSpeed((byte) 4);
                return;
            case 26:
                runBattleTurn();
                return;
            case 27:
                // Action codes 1 to 14 and then 18 are queued before the shop opens.
                queueAction((byte) 1);
                queueAction((byte) 2);
                queueAction((byte) 3);
                queueAction((byte) 4);
                queueAction((byte) 5);
                queueAction((byte) 6);
                queueAction((byte) 7);
                queueAction((byte) 8);
                queueAction((byte) 9);
                queueAction((byte) 10);
                queueAction((byte) 11);
                queueAction((byte) 12);
                queueAction((byte) 13);
                queueAction((byte) 14);
                queueAction((byte) 18);
                openShop();
                return;
            case 31:
                tryEscape();
                return;
            case 41:
                // When the task returns false, the user backed out partway, so a menu is shown
                // instead. The choice of menu depends on autoBattle.
                if (handleTask((byte) 22)) {

                } else if (!GameScreen2.autoBattle) {
                    showValueAddMenu();
                } else {
                    showValueAddExtra();
                }
                return;
            case 43:
                if (handleTask((byte) 21)) {

                } else if (!GameScreen2.autoBattle) {
                    showValueAddMenu();
                } else {
                    showValueAddExtra();
                }
                return;
            case -3:
                showValueAddExtra();
                return;
            case 44:
                if (handleTask((byte) 25)) {

                } else {
                    showValueAddExtra();
                }
                return;
            case 38:
                if (!handleTask((byte) 13)) {
                    showValueAddMenu();
                }
                return;
            case 36:
                if (!handleTask((byte) 18)) {
                    showValueAddMenu();
                }
                return;
            case 32:
                return;
            case 33:
                return;
            case 34:
                return;
            case 35:
                return;
            case 30:
            {
                System.out.println("def");
                // Each bonus is a twentieth of the stat read, with a floor of 2. A maxMp of 150
                // gives 7, and a maxMp of 30 gives 1, which is raised to 2.
                int hpBonus = activeUnit.maxMp / 20;
                if (hpBonus < 2) {
                    hpBonus = 2;
                }
                activeUnit.changeHp(hpBonus);

                hpBonus = activeUnit.maxHp / 20;
                if (hpBonus < 2) {
                    hpBonus = 2;
                }
                activeUnit.changeMp(hpBonus);

                activeUnit.resetActionState();
                // activeUnit is cleared here, so it must be set again before the next code 30
                // arrives.
                activeUnit = null;
                return;
            }
            case 28:
                return;
            default:
                return;
        }
    }

    // Sends the paid messages for the given task and applies its reward once all of them went out.
    private boolean handleTask(byte task) {
        // The return value tells callers whether to fall back to a menu. It is false only when the
        // user backs out of the continue prompt or the failure prompt. Declining the first prompt,
        // an inactive screen or nothing owed all return true.
        if (active) {
            if (task == 21) {
                // Task 21 is refused up front when every party member is at level 80 or above, so
                // nothing is sent.
                boolean allMaxed = true;
                for (int i = 0; i < partySize; i++) {
                    if (heroes[i].level < 80) {
                        allMaxed = false;
                        break;
                    }
                }
                if (allMaxed) {
                    showConfirm("\u606d\u559c\u60a8\uff0c\u6240\u6709\u89d2\u8272\u7684\u7b49\u7ea7\u5df2\u7ecf\u5230\u8fbe\u6781\u9650,\u65e0\u9700\u518d\u5347\u7ea7\u4e86\u3002",
                            (byte) 0, (byte) 1, true, true, false);
                    return true;
                }
            }
            PaymentRequest request = new PaymentRequest(task, canvas);
            byte messageCount = request.messageCount;
            int storedCharges;
            // The stored charge lives under key task * 2 (task 21 reads key 42) and defaults to
            // request.charges. A value of zero or less means nothing is owed, so the method
            // returns true without any dialog.
            if ((storedCharges = RecordData.read(task << 1, request.charges)) <= 0) {
                return true;
            }
            // Key task holds the remaining message count and defaults to the full messageCount, so
            // sent starts at 0 on first use.
            int remaining = RecordData.read(task, messageCount);
            int sent = messageCount - remaining;
            int toSend = remaining;
            if (showDialog(screenHeight / GameCanvas.fontHeight,
                    new StringBuffer().append(request.title).append(request.description)
                    .append("\u5df2\u6210\u529f\u53d1\u9001").append(sent)
                    .append("\u6761\u4fe1\u606f\uff0c\u8fd8\u9700\u53d1\u9001")
                    .append(toSend + (request.freeMessage.address != null && request.freeMessage.body != null ? 1 : 0))
                    .append("\u6761\uff0c")
                    .append(request.freeMessage.address != null && request.freeMessage.body != null
                            && storedCharges == request.charges
                    ? "\u7b2c1\u6761\u514d\u8d39\u77ed\u4fe1\u662f\u7528\u6765\u63a5\u6536\u514d\u8d39\u6e38\u620f\u4fe1\u606f\u3002"
                    : "").append("\u662f\u5426\u7ee7\u7eed\uff1f").toString(), (byte) 3, (byte) 1, false,
                    screenWidth, screenHeight) == 0) {
                int done = 0;
                // The total to send is the remaining paid count plus one extra message when both
                // the free message's address and body are set. For example, 3 messages with 1
                // still stored as remaining and a free message gives sent = 2 and a loop target of
                // 2.
                while (done < toSend + (request.freeMessage.address != null && request.freeMessage.body != null ? 1 : 0)) {
                    // A return of 0 from send counts as a success. Any other value falls through
                    // to the failure dialog below, where confirming retries the same message and
                    // anything else returns false.
                    if (request.send(task, (byte) 1) == 0) {
                        done++;
                        if (done == toSend + (request.freeMessage.address != null && request.freeMessage.body != null ? 1 : 0)) {
                            if (task == 18) {
                                grantSpecialItem((byte) 1);
                                repaintScene(graphics);
                                showConfirm(request.successText, (byte) 0, (byte) 1, true, true, false);
                                RecordData.write(18, 0);
                                if (showConfirm("\u662f\u5426\u8981\u7acb\u523b\u4fdd\u5b58\u6e38\u620f\uff1f", (byte) 0,
                                        (byte) 1, true, true, true) == 0) {
                                    showItemMenu();
                                }
                                return true;
                            }
                            if (task == 13) {
                                gold[0] += 20000;
                                repaintScene(graphics);
                                showConfirm(request.successText, (byte) 0, (byte) 1, true, true, false);
                                RecordData.write(13, 0);
                                if (showConfirm("\u662f\u5426\u8981\u7acb\u523b\u4fdd\u5b58\u6e38\u620f\uff1f", (byte) 0,
                                        (byte) 1, true, true, true) == 0) {
                                    showItemMenu();
                                }
                                return true;
                            }
                            if (task == 25) {
                                inBattle = false;
                                repaintScene(graphics);
                                showConfirm(request.successText, (byte) 0, (byte) 1, true, true, false);
                                RecordData.write(25, 0);
                                // The array is sized by enemyCount, so there must be no more team
                                // 2 units than that or the fill below overruns it.
                                Unit[] enemies = new Unit[enemyCount];
                                int found = 0;
                                Enumeration enumeration = Unit.instances.elements();
                                while (enumeration.hasMoreElements()) {
                                    Unit unit;
                                    if ((unit = (Unit) enumeration.nextElement()).team == 2) {
                                        enemies[found++] = unit;
                                    }
                                }
                                for (int i = 0; i < enemies.length; i++) {
                                    if (enemies[i] != null) {
                                        enemies[i].hp = 0;
                                        if (itemCounts[0] > 0) {
                                            int pos = 1;
                                            // itemCounts[0] holds the number of pairs. Odd
                                            // positions hold a type id and the following byte
                                            // holds its tally, so a value of 2 puts ids at 1 and 3
                                            // and tallies at 2 and 4.
                                            while (pos < 2 * itemCounts[0]) {
                                                if (pos % 2 != 1 || itemCounts[pos] != enemies[i].typeId) {
                                                    pos++;
                                                    continue;
                                                }
                                                // The tally stops growing at 126.
                                                if (itemCounts[pos + 1] < 126) {
                                                    itemCounts[pos + 1]++;
                                                }
                                                break;
                                            }
                                            enemyCount--;
                                        }
                                    }
                                }
                                checkBattleEnd();
                                return true;
                            }
                            if (task == 22) {
                                grantBonusPack((byte) 1);
                                showConfirm(request.successText, (byte) 0, (byte) 1, true, true, false);
                                RecordData.write(22, 0);
                                if (showConfirm("\u662f\u5426\u8981\u7acb\u523b\u4fdd\u5b58\u6e38\u620f\uff1f", (byte) 0,
                                        (byte) 1, true, true, true) == 0) {
                                    showItemMenu();
                                }
                                return true;
                            }
                            if (task == 21) {
                                for (int i = 0; i < partySize; i++) {
                                    // Each of the three passes sets exp to the threshold for the
                                    // current level before applyLevelUp, so every member goes
                                    // through three level-ups.
                                    for (int n = 0; n < 3; n++) {
                                        heroes[i].exp = ItemRecord.expForLevel((int) heroes[i].level);
                                        applyLevelUp(heroes[i], true);
                                        heroes[i].recalcStats();
                                    }
                                }
                                repaintScene(graphics);
                                showConfirm(request.successText, (byte) 0, (byte) 1, true, true, false);
                                RecordData.write(21, 0);
                                if (!autoBattle && showConfirm("\u662f\u5426\u8981\u7acb\u523b\u4fdd\u5b58\u6e38\u620f\uff1f", (byte) 0,
                                        (byte) 1, true, true, true) == 0) {
                                    showItemMenu();
                                }
                                return true;
                            }
                            if (task == 31) {
                                // Both counters are written back to their full values, so the next
                                // request for task 31 asks for every message again.
                                RecordData.write(31, request.messageCount);
                                RecordData.write(task << 1, request.charges);
                                repaintScene(graphics);
                                showConfirm(request.successText, (byte) 0, (byte) 1, true, true, false);
                                return true;
                            }
                            if (task == 15) {
                                RecordData.write(15, 0);
                                repaintScene(graphics);
                                showConfirm(request.successText, (byte) 0, (byte) 1, true, true, false);
                                return true;
                            }
                            if (task == 27) {
                                inBattle = false;
                                for (int i = 0; i < partySize; i++) {
                                    heroes[i].exp = ItemRecord.expForLevel((int) heroes[i].level);
                                    applyLevelUp(heroes[i], true);
                                    heroes[i].recalcStats();
                                }
                                showConfirm("\u6240\u6709\u89d2\u8272\u5df2\u7ecf\u590d\u6d3b\uff0c\u5e76\u53471\u7ea7\u3002\u83b7\u5f97\u4e86\u8be5\u573a\u6218\u6597\u7684\u80dc\u5229\uff01",
                                        (byte) 0, (byte) 1, true, true, false);
                                RecordData.write(27, 0);
                                // The refill runs after the level-up, so members at level 50 or
                                // above end with the new maximum HP and MP.
                                for (int i = 0; i < partySize; i++) {
                                    if (heroes[i].level >= 50) {
                                        heroes[i].hp = heroes[i].getMaxHp();
                                        heroes[i].mp = heroes[i].getMaxMp();
                                    }
                                }
                                Unit[] enemies = new Unit[enemyCount];
                                int found = 0;
                                Enumeration enumeration = Unit.instances.elements();
                                while (enumeration.hasMoreElements()) {
                                    Unit unit;
                                    if ((unit = (Unit) enumeration.nextElement()).team == 2) {
                                        enemies[found++] = unit;
                                    }
                                }
                                for (int i = 0; i < enemies.length; i++) {
                                    if (enemies[i] != null) {
                                        enemies[i].hp = 0;
                                        if (itemCounts[0] > 0) {
                                            int pos = 1;
                                            while (pos < 2 * itemCounts[0]) {
                                                if (pos % 2 != 1 || itemCounts[pos] != enemies[i].typeId) {
                                                    pos++;
                                                    continue;
                                                }
                                                if (itemCounts[pos + 1] < 126) {
                                                    itemCounts[pos + 1]++;
                                                }
                                                break;
                                            }
                                            enemyCount--;
                                        }
                                    }
                                }
                                return true;
                            }
                            return true;
                        }
                        // Progress is stored after every successful send except the last one,
                        // before the user is asked whether to continue.
                        RecordData.write(task, sent + done);
                        if (showDialog(screenHeight / GameCanvas.fontHeight,
                                new StringBuffer().append(request.title).append("").append(request.description)
                                .append("\u60a8\u5df2\u6210\u529f\u53d1\u9001").append(sent + done)
                                .append("\u6761\u4fe1\u606f\uff0c\u8fd8\u9700\u53d1\u9001")
                                .append(toSend - done + (request.freeMessage.address != null && request.freeMessage.body != null ? 1 : 0))
                                .append("\u6761")
                                .append(request.freeMessage.address != null && request.freeMessage.body != null
                                        && storedCharges == request.charges
                                ? "\u7b2c1\u6761\u514d\u8d39\u77ed\u4fe1\u662f\u7528\u6765\u63a5\u6536\u514d\u8d39\u6e38\u620f\u4fe1\u606f\u3002"
                                : "").append("\u662f\u5426\u7ee7\u7eed\uff1f").toString(), (byte) 3, (byte) 1, false,
                                screenWidth, screenHeight) != 0) {
                            return false;
                        }
                        continue;
                    }
                    if (showConfirm(request.failureText, (byte) 0, (byte) 1, true, true, false) != 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }


     /**
      * This always uses row 3 with the default width and menu height, and returns 0 or 1 the same
      * way showDialog does.
      */
     private int showConfirm(String message,byte key,byte param,boolean topNormal,boolean bottomBold,boolean bottomNormal)
     {
          return this.showDialog(3,message,(byte)0,param,bottomNormal,Resources.defaultWidth,ListMenu.menuHeight);
     }

     /**
      * This returns 0 when showScrollText reports true and 1 otherwise. Callers treat 0 as yes.
      */
     private int showDialog(int y,String message,byte arg3,byte arg4,boolean align,int cursorStart,int cursorRange)
     {
          return ItemData2.showScrollText(message,y,arg3,arg4,(byte)0,canvas,align,cursorStart,cursorRange,0,0,null,battle,
                    true)?0:1;
     }

     /**
      * Any exception, including an interrupt, is printed and swallowed, so the sleep can end early
      * without the caller knowing.
      */
     public static void sleepMillis(long millis) {
          try {
               Thread.sleep(millis);
          } catch (Exception ex) {
               ex.printStackTrace();
          }
     }
}
