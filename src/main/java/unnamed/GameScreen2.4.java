package unnamed;

import efgame.GameMIDlet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2
implements Screen, OverlayListener, Runnable {
    private boolean active = true;
    GameScreen canvas;
    private GameMIDlet midlet;
    private TileMap map = null;
    private static byte mode = 0;
    public static int screenHeight;
    public static int cameraX;
    private ChatLog menu = null;
    private Resources battle;
    private ShopMenu battleSettings;
    Graphics graphics = null;
    static Hero[] heroes;
    private byte[] rawData;
    byte partySize = 1;
    private byte[] itemSlots = new byte[128];
    byte[] effects = new byte[128];
    private byte[] buffSlots = new byte[64];
    byte[] altBuffer = new byte[64];
    private int[] cache;
    private byte[] battleBuffer;
    int[] gold = new int[128];
    public static StringBuffer messageBuffer = new StringBuffer();
    public static String lastMessage;
    private String gameName = "jingwu";
    private boolean disposed;
    byte dirIndex;
    private ItemPanel dialog;
    private Unit activeUnit;
    Sprite activeEffect;
    private byte[][] actionTable = new byte[][]{{0}, {1}, {0}, {2}, {4, 8}, {0}, {4}, {1, 2, 8}, {80, 84, 83, 81}, {0}, {81, 2}, {84, 80, (byte)16, 2}, {4, 2, 4, 8, 80, 81}, {1, 83, 84, 80, 2, 1}, {0}};
    private byte[] keyCodes = new byte[]{1, 2, 4, 8, 80, 81, 83, 84, (byte)16};
    private byte[][] groupTable = new byte[][]{{2}, {4, 5}, {7, 8, 9}, {11, 12, 13, 14}};
    private byte[] keyProgress;
    private byte[] expBase = new byte[]{20, 30, 40, 50, 60};
    private byte[] keyOffsets = new byte[]{0, -49, 28, -39, 44, -16, 44, 16, 28, 39, 0, 49};
    private String[] labels2;
    private static Image background;
    private static int digitHeight;
    private Vector dialogLines = null;
    private Hashtable imageCache;
    private int cameraY;
    public static boolean autoBattle;
    byte[] enemyIds;
    private int actionCount;
    Image imgBack;
    Image bImage;
    int[] barColors;
    private Vector carriedItems;
    private Sprite cursorSprite;
    private Image barFillLeft;
    private Image barFillRight;
    private Image bgImage3;
    byte[][] battleSequence;
    private Vector eventQueue;

    @Override
    public final void onOpen(Widget widget) {
        if (widget != this.battle) {
            if (widget == this.battleSettings) {
                // Only acts when the panel has an item and a column selected, so a bare open with
                // nothing chosen changes neither money nor counts.
                if (this.battleSettings.selectedItem != null && this.battleSettings.column != -1) {
                    if (!this.battleSettings.sell) {
                        byte choice;
                        String[] options = new String[]{"\u8d2d\u4e701\u4e2a", "\u8d2d\u4e705\u4e2a", "\u8d2d\u4e7010\u4e2a"};
                        // Each buy option is disabled when money in gold[0] is below the unit
                        // price times its quantity (1, 5 or 10). For example, 40 money against a
                        // price of 9 leaves only the first two options enabled.
                        boolean[] disabled = new boolean[]{this.battleSettings.inventory.gold[0] < this.battleSettings.selectedItem.speed, this.battleSettings.inventory.gold[0] < this.battleSettings.selectedItem.speed * 5, this.battleSettings.inventory.gold[0] < this.battleSettings.selectedItem.speed * 10};
                        ListMenu listMenu = new ListMenu(Resources.menuSkin, 4, "\u4e70\u5165", options, null, null, this.battleSettings.canvas, null, this.battleSettings);
                        listMenu.setDisabled(disabled);
                        listMenu.setSoftKeys((byte)0, (byte)1);
                        if ((choice = listMenu.waitForSelection(false, listMenu, this.battleSettings.canvas, false)) == 0) {
                            short price = this.battleSettings.selectedItem.speed;
                            // gold[0] holds money, and the other slots hold per-type item counts.
                            // selectedItem.speed serves as the unit price here.
                            this.battleSettings.inventory.gold[0] -= price;
                            this.battleSettings.inventory.addItemToInventory(this.battleSettings.selectedItem.typeId, 1);
                            this.battleSettings.addItem(this.battleSettings.selectedItem);
                            // messageBuffer is shared and static, so it is emptied before every
                            // message. lastMessage keeps the text that was last shown.
                            messageBuffer.delete(0, messageBuffer.length());
                            messageBuffer.append("\u6210\u529f\u4e70\u5165#r");
                            messageBuffer.append(this.battleSettings.selectedItem.name);
                            messageBuffer.append("#,\u6570\u91cf\u4e3a#r1#,\u82b1\u8d39\u91d1\u94b1:#r");
                            messageBuffer.append(Integer.toString(price));
                            messageBuffer.append("#G");
                            lastMessage = null;
                            ItemData2.showScrollText(lastMessage = messageBuffer.toString(), 3, (byte)0, (byte)1, (byte)0, this.battleSettings.canvas, false, Resources.menuSkin, ListMenu.menuHeight, 0, 0, null, this.battleSettings, true);
                        } else if (choice == 1) {
                            int cost = this.battleSettings.selectedItem.speed * 5;
                            this.battleSettings.inventory.gold[0] -= cost;
                            this.battleSettings.inventory.addItemToInventory(this.battleSettings.selectedItem.typeId, 5);
                            this.battleSettings.addItem(this.battleSettings.selectedItem);
                            messageBuffer.delete(0, messageBuffer.length());
                            messageBuffer.append("\u6210\u529f\u4e70\u5165#r");
                            messageBuffer.append(this.battleSettings.selectedItem.name);
                            messageBuffer.append("#,\u6570\u91cf\u4e3a#r5#,\u82b1\u8d39\u91d1\u94b1:#r");
                            messageBuffer.append(Integer.toString(cost));
                            messageBuffer.append("#G");
                            lastMessage = null;
                            ItemData2.showScrollText(lastMessage = messageBuffer.toString(), 3, (byte)0, (byte)1, (byte)0, this.battleSettings.canvas, false, Resources.menuSkin, ListMenu.menuHeight, 0, 0, null, this.battleSettings, true);
                        } else if (choice == 2) {
                            int cost = this.battleSettings.selectedItem.speed * 10;
                            this.battleSettings.inventory.gold[0] -= cost;
                            this.battleSettings.inventory.addItemToInventory(this.battleSettings.selectedItem.typeId, 10);
                            this.battleSettings.addItem(this.battleSettings.selectedItem);
                            messageBuffer.delete(0, messageBuffer.length());
                            messageBuffer.append("\u6210\u529f\u4e70\u5165#r");
                            messageBuffer.append(this.battleSettings.selectedItem.name);
                            messageBuffer.append("#,\u6570\u91cf\u4e3a#r10#,\u82b1\u8d39\u91d1\u94b1:#r");
                            messageBuffer.append(Integer.toString(cost));
                            messageBuffer.append("#G");
                            lastMessage = null;
                            ItemData2.showScrollText(lastMessage = messageBuffer.toString(), 3, (byte)0, (byte)1, (byte)0, this.battleSettings.canvas, false, Resources.menuSkin, ListMenu.menuHeight, 0, 0, null, this.battleSettings, true);
                        } else if (choice == -2) {
                            // A result of -2 shows the panel's own message again, and no money or
                            // items change.
                            ItemData2.showScrollText(this.battleSettings.message, 3, (byte)0, (byte)1, (byte)0, this.battleSettings.canvas, false, Resources.menuSkin, ListMenu.menuHeight, 0, 0, null, this.battleSettings, true);
                        }
                    } else {
                        byte choice;
                        String[] options = new String[]{"\u5356\u51fa1\u4e2a", "\u5356\u51fa5\u4e2a", "\u5356\u51fa10\u4e2a", "\u5356\u51fa\u5168\u90e8"};
                        // gold[typeId] holds how many of that item are carried. Options are
                        // disabled when fewer than 5 or 10 are held, and "all" is disabled at
                        // zero.
                        boolean[] disabled = new boolean[]{this.battleSettings.inventory.gold[this.battleSettings.selectedItem.typeId] <= 0, this.battleSettings.inventory.gold[this.battleSettings.selectedItem.typeId] < 5, this.battleSettings.inventory.gold[this.battleSettings.selectedItem.typeId] < 10, this.battleSettings.inventory.gold[this.battleSettings.selectedItem.typeId] <= 0};
                        ListMenu listMenu = new ListMenu(Resources.menuSkin, 5, "\u5356\u51fa", options, null, null, this.battleSettings.canvas, null, this.battleSettings);
                        listMenu.setDisabled(disabled);
                        listMenu.setSoftKeys((byte)0, (byte)1);
                        if ((choice = listMenu.waitForSelection(false, listMenu, this.battleSettings.canvas, false)) == 0) {
                            this.battleSettings.inventory.gold[this.battleSettings.selectedItem.typeId]--;
                            // Items sell for half the unit price, rounded down by the shift. A
                            // speed of 25 pays 12 each, so selling 5 pays 60, not 62.
                            int earned = this.battleSettings.selectedItem.speed >> 1;
                            this.battleSettings.inventory.gold[0] += earned;
                            messageBuffer.delete(0, messageBuffer.length());
                            messageBuffer.append("\u6210\u529f\u5356\u51fa#r");
                            messageBuffer.append(this.battleSettings.selectedItem.name);
                            messageBuffer.append("#,\u6570\u91cf\u4e3a#r1#,\u8d5a\u53d6\u91d1\u94b1:#r");
                            messageBuffer.append(Integer.toString(earned));
                            messageBuffer.append("#G");
                            lastMessage = null;
                            ItemData2.showScrollText(lastMessage = messageBuffer.toString(), 3, (byte)0, (byte)1, (byte)0, this.battleSettings.canvas, false, Resources.menuSkin, ListMenu.menuHeight, 0, 0, null, this.battleSettings, true);
                            this.battleSettings.removeSoldOut();
                        } else if (choice == 1) {
                            this.battleSettings.inventory.gold[this.battleSettings.selectedItem.typeId] -= 5;
                            int earned = (this.battleSettings.selectedItem.speed >> 1) * 5;
                            this.battleSettings.inventory.gold[0] += earned;
                            messageBuffer.delete(0, messageBuffer.length());
                            messageBuffer.append("\u6210\u529f\u5356\u51fa#r");
                            messageBuffer.append(this.battleSettings.selectedItem.name);
                            messageBuffer.append("#,\u6570\u91cf\u4e3a#r5#,\u8d5a\u53d6\u91d1\u94b1:#r");
                            messageBuffer.append(Integer.toString(earned));
                            messageBuffer.append("#G");
                            lastMessage = null;
                            ItemData2.showScrollText(lastMessage = messageBuffer.toString(), 3, (byte)0, (byte)1, (byte)0, this.battleSettings.canvas, false, Resources.menuSkin, ListMenu.menuHeight, 0, 0, null, this.battleSettings, true);
                            this.battleSettings.removeSoldOut();
                        } else if (choice == 2) {
                            this.battleSettings.inventory.gold[this.battleSettings.selectedItem.typeId] -= 10;
                            int earned = (this.battleSettings.selectedItem.speed >> 1) * 10;
                            this.battleSettings.inventory.gold[0] += earned;
                            messageBuffer.delete(0, messageBuffer.length());
                            messageBuffer.append("\u6210\u529f\u5356\u51fa#r");
                            messageBuffer.append(this.battleSettings.selectedItem.name);
                            messageBuffer.append("#,\u6570\u91cf\u4e3a#r10#,\u8d5a\u53d6\u91d1\u94b1:#r");
                            messageBuffer.append(Integer.toString(earned));
                            messageBuffer.append("#G");
                            lastMessage = null;
                            ItemData2.showScrollText(lastMessage = messageBuffer.toString(), 3, (byte)0, (byte)1, (byte)0, this.battleSettings.canvas, false, Resources.menuSkin, ListMenu.menuHeight, 0, 0, null, this.battleSettings, true);
                            this.battleSettings.removeSoldOut();
                        } else if (choice == 3) {
                            int earned = (this.battleSettings.selectedItem.speed >> 1) * this.battleSettings.inventory.gold[this.battleSettings.selectedItem.typeId];
                            this.battleSettings.inventory.gold[0] += earned;
                            messageBuffer.delete(0, messageBuffer.length());
                            messageBuffer.append("\u6210\u529f\u5356\u51fa#r");
                            messageBuffer.append(this.battleSettings.selectedItem.name);
                            messageBuffer.append("#,\u6570\u91cf\u4e3a#r");
                            // The held count is read for the message and for the earnings before
                            // the slot is zeroed, so zeroing it earlier would report and pay
                            // nothing.
                            messageBuffer.append(Integer.toString(this.battleSettings.inventory.gold[this.battleSettings.selectedItem.typeId]));
                            messageBuffer.append("#,\u8d5a\u53d6\u91d1\u94b1:#r");
                            messageBuffer.append(Integer.toString(earned));
                            messageBuffer.append("#G");
                            lastMessage = null;
                            ItemData2.showScrollText(lastMessage = messageBuffer.toString(), 3, (byte)0, (byte)1, (byte)0, this.battleSettings.canvas, false, Resources.menuSkin, ListMenu.menuHeight, 0, 0, null, this.battleSettings, true);
                            // Selling all zeroes the slot outright rather than subtracting, unlike
                            // the fixed-count branches.
                            this.battleSettings.inventory.gold[this.battleSettings.selectedItem.typeId] = 0;
                            this.battleSettings.removeSoldOut();
                        }
                    }
                    // Refreshes the panel's list, by kind on tab 1 and by the selected tab
                    // otherwise. It runs after any branch, including no choice.
                    if (this.battleSettings.tab == 1) {
                        this.battleSettings.addItem(this.battleSettings.kind);
                    } else {
                        this.battleSettings.addItem(this.battleSettings.selectedTab);
                    }
                    // Keeps the shown money text in step with gold[0] after a purchase or sale.
                    ItemPanel.bagCountText = Integer.toString(this.battleSettings.inventory.gold[0]);
                }
                return;
            }
            if (widget == null && ((ItemPanel) null).selectedItemId() != 0) {
                GameScreen.clearKeyAction();
                byte itemId = ((ItemPanel) null).selectedItemId();
                this.dialog = null;
                this.canvas.closeOverlay();
                this.useOrEquipItem(heroIndexOf((byte) this.activeUnit.unitId), itemId);
            }
        }
    }

    @Override
    public final void onClose(Widget widget) {
        System.out.println("dealRightSoftkey");
        // Closing an overlay clears its reference before closing it on the canvas, so later
        // identity checks against the widget no longer match it.
        if (widget == this.battle) {
            this.battle = null;
            this.canvas.closeOverlay();
        } else if (widget == this.battleSettings) {
            this.battleSettings = null;
            this.canvas.closeOverlay();
            // Outside auto battle, closing the shop panel also ends the current action.
            if (!autoBattle) {
                this.endAction();
            }
        } else if (widget == null) {
            this.dialog = null;
            this.canvas.closeOverlay();
        }
        System.gc();
    }

    @Override
    public final void onUpdate(Widget widget) {
        // Updates are handled exactly like an open.
        this.onOpen(widget);
    }

    @Override
    public final void enter() {
        // Auto battle shows the reset soft keys and skips the other icon choices.
        if (autoBattle) {
            this.canvas.resetSoftKeyIcons();
            return;
        }
        // A dirIndex of 100 selects the reset icons instead of the (3, -1) pair.
        if (this.dirIndex != 100) {
            this.canvas.setSoftKeyIcons((byte)3, (byte)-1);
        } else {
            this.canvas.resetSoftKeyIcons();
        }
        // Runs after the dirIndex choice, so when active its icons are the last ones set.
        if (this.active) {
            this.canvas.setSoftKeyIcons((byte)3, (byte)2);
        }
    }

    @Override
    public final void exit() {
        // Teardown order: queue, heroes, sprite image data, then the shared registries in
        // releaseAll, then this screen's own fields.
        this.clearQueue();
        if (GameScreen2.heroes != null) {
            int n = GameScreen2.heroes.length;
            for (int i = 0; i < n; ++i) {
                if (GameScreen2.heroes[i] == null) continue;
                GameScreen2.heroes[i].releaseResources();
                GameScreen2.heroes[i] = null;
            }
            GameScreen2.heroes = null;
        }
        if (Sprite.allSprites != null) {
            // Sprite image, animation and frame data are dropped before Sprite.clearAll runs in
            // releaseAll.
            Enumeration enumeration = Sprite.allSprites.elements();
            while (enumeration.hasMoreElements()) {
                Sprite sprite = (Sprite)enumeration.nextElement();
                sprite.image = null;
                sprite.animData = null;
                sprite.frames = null;
            }
        }
        this.releaseAll();
        if (this.imageCache != null) {
            this.imageCache.clear();
            this.imageCache = null;
        }
        this.menu = null;
        this.battle = null;
        this.graphics = null;
        this.rawData = null;
        this.itemSlots = null;
        this.effects = null;
        this.buffSlots = null;
        this.altBuffer = null;
        this.cache = null;
        this.battleBuffer = null;
        this.gameName = null;
        this.dialog = null;
        this.activeUnit = null;
        this.activeEffect = null;
        this.labels2 = null;
        this.tipTexts = null;
        if (this.dialogLines != null) {
            this.dialogLines.removeAllElements();
            this.dialogLines = null;
        }
        this.enemyIds = null;
        this.barColors = null;
        if (this.carriedItems != null) {
            this.carriedItems.removeAllElements();
            this.carriedItems = null;
        }
        this.cursorSprite = null;
        this.barFillLeft = null;
        this.barFillRight = null;
        this.bgImage3 = null;
        this.battleSequence = null;
        if (this.eventQueue != null) {
            this.eventQueue.removeAllElements();
            this.eventQueue = null;
        }
        // Inner rows are cleared before the outer tables are dropped.
        for (int i = 0; i < this.actionTable.length; ++i) {
            this.actionTable[i] = null;
        }
        this.actionTable = null;
        this.keyCodes = null;
        for (int i = 0; i < this.groupTable.length; ++i) {
            this.groupTable[i] = null;
        }
        this.groupTable = null;
        this.expBase = null;
        this.keyProgress = null;
        this.keyOffsets = null;
        System.gc();
    }

    /**
     * Dereferences map and then clears it, so it expects a loaded map and runs once per load.
     */
    private void releaseAll() {
        int n = 100;
        MusicPlayer.stopAll();
        Sprite.clearAll();
        Sprite.spriteIndex.clear();
        Sprite.spriteIndex = null;
        System.gc();
        // disposed is set after the sprite registries are cleared and before units and tables are
        // released.
        this.disposed = true;
        Unit.clearAllUnits();
        FlowLayout.reset();
        ItemData2.clearTable();
        this.map.release();
        this.map = null;
        background = null;
        this.imgBack = null;
        this.bImage = null;
        System.gc();
    }

    // Marks entries that are unknown or cost more MP than the unit has.
    private static boolean[] buildMask(byte[] ids, Unit unit) {
        // mask[i] true disables entry i. It is the same length and order as ids, for use with
        // setDisabled.
        boolean[] mask = new boolean[ids.length];
        Object found = null;
        int n = mask.length;
        for (int i = 0; i < n; ++i) {
            ItemData2 itemData2;
            // An item's price field is compared against the unit's MP, so an entry costing exactly
            // the MP held stays enabled.
            if ((itemData2 = ItemData2.findItem(ids[i])) == null || itemData2.price > unit.mp) {
                mask[i] = true;
            }
        }
        return mask;
    }

    final Vector collectItems(Vector vector, byte kind) {
        if (vector == null) {
            vector = new Vector();
        }
        Object found = null;
        // Scans all 128 count slots. The slot index doubles as the template type id, and empty
        // counts or missing templates are skipped.
        for (int i = 0; i < 128; ++i) {
            EquipTemplate equipTemplate;
            // A kind of -1 matches every kind.
            if (this.gold[i] == 0 || (equipTemplate = EquipTemplate.getTemplate((byte)i)) == null || equipTemplate.kind != kind && kind != -1) continue;
            vector.addElement(equipTemplate);
        }
        return vector;
    }

    static Vector collectItemsFrom(EquipTemplate[] templates, Vector vector, byte kind) {
        if (vector == null) {
            vector = new Vector();
        }
        if (templates != null) {
            int n = templates.length;
            for (int i = 0; i < n; ++i) {
                // Null entries and type id 0 are skipped. A null array returns the given vector
                // unchanged, or a new empty one.
                if (templates[i] == null || templates[i].typeId == 0 || templates[i].kind != kind && kind != -1) continue;
                vector.addElement(templates[i]);
            }
        }
        return vector;
    }

    static byte[] extractTypes(Vector vector) {
        // The result keeps the vector's order. Every element must be an EquipTemplate or the cast
        // throws.
        byte[] types = new byte[vector.size()];
        int n = vector.size();
        for (int i = 0; i < n; ++i) {
            types[i] = ((EquipTemplate)vector.elementAt(i)).typeId;
        }
        return types;
    }

    final boolean useOrEquipItem(byte heroIndex, byte itemId) {
        if (itemId <= 0) {
            return false;
        }
        EquipTemplate equipTemplate = EquipTemplate.getTemplate(itemId);
        if (heroIndex == -127) {
            return false;
        }
        // heroIndex -127 is rejected above, before it is used as an array index here.
        Unit unit = GameScreen2.heroes[heroIndex];
        // Kind 0 is a consumable. One unit is taken from the inventory before any target is
        // chosen.
        if (equipTemplate.kind == 0) {
            this.useItemFromInventory(itemId, 1);
            Unit target = null;
            // In auto battle, slots 5 and 1 choose a target first. The HP and MP steps below reuse
            // that target instead of choosing again.
            if (equipTemplate.slot == 5 && autoBattle) {
                if ((target = this.selectTarget(3, 5)) == null) {
                    return false;
                }
                // A target in action state 60 is returned to idle and counts as one more action.
                if (target.actionState == 60) {
                    target.resetToIdle();
                    ++this.actionCount;
                }
            }
            if (equipTemplate.slot == 1 && autoBattle) {
                if ((target = this.selectTarget(3, 5)) == null) {
                    return false;
                }
                if (target.actionState != 60) {
                    target.clearEffect();
                }
            }
            // armor is the HP amount restored, and maxDurability further down is the MP amount. An
            // item with both applies both to the same target.
            if (equipTemplate.armor != 0) {
                if (autoBattle) {
                    if (equipTemplate.slot != 5 && equipTemplate.slot != 1) {
                        target = this.selectTarget(3, 5);
                    }
                    if (target == null) {
                        return false;
                    }
                    target.showDamageText(target.changeHp(equipTemplate.armor), true);
                    target.updateHudText();
                    // Blocks here, redrawing about every 18 ms, until the floating number has
                    // finished showing.
                    while (target.showingText) {
                        Unit.runAllAnimations();
                        this.draw(this.graphics);
                        this.canvas.drawFrame();
                        sleepMillis(18L);
                    }
                } else {
                    // Outside auto battle the item always applies to the hero at heroIndex, and
                    // the result is reported in a dialog.
                    int n = unit.changeHp(equipTemplate.armor);
                    messageBuffer.delete(0, messageBuffer.length());
                    messageBuffer.append("\u4f7f\u7528#b");
                    messageBuffer.append(equipTemplate.name);
                    messageBuffer.append("#,");
                    messageBuffer.append(unit.unitName);
                    messageBuffer.append("\u7684HP\u5df2\u6062\u590d#b");
                    messageBuffer.append(Integer.toString(n));
                    messageBuffer.append("#");
                    this.showConfirm(messageBuffer.toString(), (byte)0, (byte)-1, true, true, true);
                }
            }
            if (equipTemplate.maxDurability != 0) {
                if (autoBattle) {
                    // A new target is chosen only if the HP step did not already pick one. With
                    // armor set and slot neither 1 nor 5, the HP target is reused.
                    if (equipTemplate.armor == 0) {
                        target = this.selectTarget(3, 5);
                    }
                    if (target == null) {
                        return false;
                    }
                    target.showDamageText(target.changeMp(equipTemplate.maxDurability), false);
                    target.updateHudText();
                    while (target.showingText) {
                        Unit.runAllAnimations();
                        this.draw(this.graphics);
                        this.canvas.drawFrame();
                        sleepMillis(18L);
                    }
                } else {
                    int n = unit.changeMp(equipTemplate.maxDurability);
                    messageBuffer.delete(0, messageBuffer.length());
                    messageBuffer.append("\u4f7f\u7528#b");
                    messageBuffer.append(equipTemplate.name);
                    messageBuffer.append("#,");
                    messageBuffer.append(unit.unitName);
                    messageBuffer.append("\u7684MP\u5df2\u6062\u590d#b");
                    messageBuffer.append(Integer.toString(n));
                    messageBuffer.append("#");
                    this.showConfirm(messageBuffer.toString(), (byte)0, (byte)-1, true, true, true);
                }
            }
            // In auto battle, using an item ends the active unit's action.
            if (autoBattle) {
                this.activeUnit.resetActionState();
                this.activeUnit = null;
            }
            return true;
        }
        // Kinds 1 and 2 are equipment. They are fitted only if canEquip passes, and a refusal
        // returns false after showing a message.
        if (equipTemplate.kind == 1 || equipTemplate.kind == 2) {
            if (equipTemplate.canEquip(unit)) {
                this.useItem(unit.unitId, itemId);
                if (this.battle.tradePanel != null) {
                    this.battle.tradePanel.updateSelection();
                    this.battle.tradePanel.removeSoldOut();
                }
                if (equipTemplate.kind == 1) {
                    messageBuffer.delete(0, messageBuffer.length());
                    messageBuffer.append(unit.unitName);
                    messageBuffer.append("\u5df2\u7ecf\u88c5\u5907\u4e86");
                    messageBuffer.append(equipTemplate.name);
                    messageBuffer.append(",\u9632\u5fa1\u529b\u63d0\u5347");
                    messageBuffer.append(Integer.toString(equipTemplate.attack));
                    this.showConfirm(messageBuffer.toString(), (byte)0, (byte)-1, true, true, true);
                } else if (equipTemplate.kind == 2) {
                    messageBuffer.delete(0, messageBuffer.length());
                    messageBuffer.append(unit.unitName);
                    messageBuffer.append("\u5df2\u7ecf\u88c5\u5907\u4e86");
                    messageBuffer.append(equipTemplate.name);
                    messageBuffer.append(",\u653b\u51fb\u529b\u63d0\u5347");
                    messageBuffer.append(Integer.toString(equipTemplate.defense));
                    this.showConfirm(messageBuffer.toString(), (byte)0, (byte)-1, true, true, true);
                }
                return true;
            }
            messageBuffer.delete(0, messageBuffer.length());
            messageBuffer.append(unit.unitName);
            messageBuffer.append("\u8fd8\u4e0d\u80fd\u88c5\u5907#r");
            messageBuffer.append(equipTemplate.name);
            messageBuffer.append("#\uff01\u8bf7\u91cd\u65b0\u67e5\u770b#r\u88c5\u5907\u4fe1\u606f#");
            this.showConfirm(messageBuffer.toString(), (byte)0, (byte)-1, false, false, true);
            return false;
        }
        // Kind 5 follows the same equip-or-refuse rule without refreshing the trade panel. Any
        // other kind returns false and has no effect.
        if (equipTemplate.kind == 5) {
            if (equipTemplate.canEquip(unit)) {
                this.useItem(unit.unitId, itemId);
                this.showConfirm(new StringBuffer().append(unit.unitName).append("\u5df2\u7ecf\u88c5\u5907\u4e86").append(equipTemplate.name).toString(), (byte)0, (byte)-1, true, true, true);
                return true;
            }
            this.showConfirm(new StringBuffer().append(unit.unitName).append("\u8fd8\u4e0d\u80fd\u88c5\u5907").append(equipTemplate.name).append("\uff01").toString(), (byte)0, (byte)-1, false, false, true);
            return false;
        }
        return false;
    }

    private boolean tryLevelUp(Unit unit, boolean showText) {
        boolean leveled = false;
        // The data file is opened before the loop, since createUnitStats is called inside it.
        ItemData2.openDataFile();
        // Loops so that one large experience gain can raise several levels in one call, capped at
        // level 80. Stats are rebuilt for each level passed.
        while (unit.level < 80 && unit.expPoints >= Unit.calcExp((int) unit.level)) {
            leveled = true;
            ++unit.level;
            System.out.println("\u4eba\u7269\u5347\u7ea7");
            unit.applyStats(createUnitStats(unit.unitId, unit.level));
        }
        return leveled;
    }

    private void moveAlongPath(Unit unit, Vector path, boolean stepEachFrame) {
        int n = path.size();
        int n2 = 0;
        while (n2 < n) {
            int direction;
            // Each path element is a byte pair {x, y}. Steps equal to the unit's current cell are
            // skipped.
            byte[] step = (byte[]) path.elementAt(n2);
            if (step[0] != unit.gridX || step[1] != unit.gridY) {
                // Grid coordinates are cast to byte, so this assumes they lie within -128..127.
                direction = GameScreen2.compareDirection((int)(byte)unit.gridX, (int)(byte)unit.gridY, (int)step[0], (int)step[1]);
                unit.setDirection(direction);
                do {
                    // Waits until the unit reaches action state 0. Without stepEachFrame, only the
                    // animation run and other code can bring it there.
                    if (unit.actionState == 0) break;
                    sleepMillis(20L);
                    if (stepEachFrame) {
                        unit.moveTowardsTarget();
                    }
                    Unit.runAllAnimations();
                    this.draw(this.graphics);
                    this.canvas.drawFrame();
                } while (true);
            }
            ++n2;
        }
        // Forces the unit idle at the end even when every step was skipped.
        unit.actionState = 0;
        unit.returnToIdle();
        sleepMillis(17L);
    }

    // Direction index for a single-axis step from (x1, y1) to (x2, y2).
    static int compareDirection(int x1, int y1, int x2, int y2) {
        if (x1 == x2) {
            if (y1 > y2) {
                return 0;
            }
            return 1;
        }
        if (y1 == y2) {
            if (x1 > x2) {
                return 2;
            }
            return 3;
        }
        return 0;
    }
}
