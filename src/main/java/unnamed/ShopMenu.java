/*
 * Implements a buy or sell screen as a Widget: category tabs down the left, a grid of 5 rows by 6
 * columns of item icons, a footer with the focused item's count and the gold amount, and a
 * scrolling info box. The constructor decides how many tabs to show, loads sprites and images,
 * then fills the grid through loadKind. onKey moves focus between the tabs (column -1) and the
 * grid; changing tab calls loadKind, which rebuilds items and itemIds, and moving in the grid
 * calls updateSelection, which sets selectedItem and has refreshInfo rebuild the footer and info
 * text in the shared GameScreen2.messageBuffer. paint reads that state every frame, and release
 * drops it, after which the menu must not be painted.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopMenu extends Widget {
    /** Supplies the item counts shown in the shop. */
    GameScreen2 inventory;

    /** Reference to the main screen instance. */
    GameDisplay canvas;

    /** Array of two EquipTemplate arrays:
     * [0] – the items listed when buying,
     * [1] – the items listed when selling; entries whose count drops to zero are removed.
     */
    private EquipTemplate[][] itemLists = new EquipTemplate[2][];

    /**
     * Number of visible category tabs in the left sidebar.
     * Always 3 when selling; when buying, one tab per item kind found in the buy list.
     */
    byte categoryCount = 3;

    /** Icon index of the only tab shown when there is a single category. */
    private byte firstKind;

    /**
     * Index of the currently selected category tab (0..categoryCount-1).
     * Changed with UP/DOWN while the cursor is on the tabs.
     */
    byte selectedTab;

    /**
     * Item kind of the first tab when buying with a single category:
     * 0 – medicine, 1 – equipment.
     */
    byte kind;

    /** When true, the shop is in sell/inventory mode – only the player's own items are shown. */
    boolean sell;
    /** Sheet of 16×16 item icons drawn in the grid. */
    private Image itemSheet;
    /** Helper used during initialisation to flag which item kinds the buy list contains. */
    private boolean[] hasKind = new boolean[2];
    /** Footer icons: 0 before the focused item's count, 1 before the gold amount. */
    private Image[] footerIcons;
    /** Animated icons of the category tabs. */
    private Sprite[] sprites;
    /** Scrollable text-box that shows detailed description of the focused item. */
    private TextPopup infoBox;
    /** Pre-rendered gradient bitmap for a single inventory grid cell. */
    private Image cellImage;
    /** Collected {@link EquipTemplate} instances for the currently displayed category. */
    private Vector items;
    /** Parallel array containing item-IDs for {@link #items}. */
    private byte[] itemIds;
    /** Item instance currently under the cursor. */
    EquipTemplate selectedItem;
    /** Current row/column coordinates inside the 6×5 grid (-1 ⇒ focussed on category tabs). */
    byte row = 0, column = 0;
    /** Caption of the info box. */
    private String title = "物品说明";
    /** Text currently shown in the info box. */
    private String infoText;
    /** Count of the focused item ("x N"), drawn in the footer. */
    private String countText;
    String message = "\u91d1\u94b1\u4e0d\u8db3\uff0c\u65e0\u6cd5\u8d2d\u4e70！"; // "Not enough gold!".
    
    /** At paint-time, temporarily holds the {@link EquipTemplate} assigned to the cell being rendered. */
    private EquipTemplate paintItem = null;
    /** Height of one category tab in pixels. */
    private byte tabHeight = 28;
    /** Width of the category sidebar; the item panel starts after it. */
    private byte leftMargin = 30;
    /** Miscellaneous UI geometry constants for top-left positioning. */
    private int panelHeight = 0xaa, footerHeight = 0x15, gap = 6, cellPadding = 0x10, gridTop = 0x11, cellSize = 0x12;
    /**
     * Caption of the button across the top: the sell or buy label chosen in the constructor.
     */
    private String actionLabel;
    /** Counts 0..5 to alternate category icon animation frames. */
    private int animTick;

    /**
     * Refills items for a tab. Tab 0 passes 0 to collectItemsFrom; tab 1 calls it twice, handing
     * the first Vector back in so that values 1 and 2 end up together; tab 2 passes 4, but only
     * when selling. The sell list is read in sell mode and the buy list otherwise. For tab 2 while
     * buying, or any other tab value, items keeps its previous contents.
     */
    final void loadKind(byte tab) {
        switch (tab) {
        case 0:
            if (!this.sell) {
                this.items = GameScreen2.collectItemsFrom(this.itemLists[0], null, (byte) 0);
            } else {
                this.items = GameScreen2.collectItemsFrom(this.itemLists[1], null, (byte) 0);
            }
            break;
        case 1:
            if (!this.sell) {
                this.items = GameScreen2.collectItemsFrom(this.itemLists[0], null, (byte) 1);
                this.items = GameScreen2.collectItemsFrom(this.itemLists[0], this.items, (byte) 2);
            } else {
                this.items = GameScreen2.collectItemsFrom(this.itemLists[1], null, (byte) 1);
                this.items = GameScreen2.collectItemsFrom(this.itemLists[1], this.items, (byte) 2);
            }
            break;
        case 2:
            if (this.sell) {
                this.items = GameScreen2.collectItemsFrom(this.itemLists[1], null, (byte) 4);
            }
        }
        // When items comes back null, itemIds and the selection keep their earlier values.
        if (this.items != null) {
            this.itemIds = GameScreen2.extractTypes(this.items);
            if (this.itemIds != null) {
                // While focus is on the tabs, column is -1, so this falls through to refreshInfo,
                // which shows the tab caption.
                if (this.items.size() > this.row * 5 + this.column && this.column >= 0) {
                    this.selectItem(this.itemIds[this.row * 5 + this.column]);
                } else {
                    this.log("v == null");
                    this.refreshInfo();
                }
            } else {
                this.log("id == null");
                this.refreshInfo();
            }
        }
    }

    /**
     * Focus starts on the tab column (column -1). When buying, the tab count comes from the item
     * kinds in shopItems, so shopItems must not be null in that mode.
     */
    public ShopMenu(final int x, final int y, final int width, final int height, final GameScreen2 inventory, final GameDisplay canvas, final EquipTemplate[] shopItems, final EquipTemplate[] bagItems, final boolean sell) {
        this.inventory = inventory;
        this.canvas = canvas;
        this.itemLists[0] = shopItems;
        this.itemLists[1] = bagItems;
        this.sell = sell;
        if (sell) {
            this.actionLabel = "卖  出";
        } else {
            this.actionLabel = "买  入";
        }
        this.setPosition(x, y);
        this.setSize(width, height);
        this.column = -1;
        this.sprites = new Sprite[3];
        // One animated icon per possible tab, each starting at frame 0; sprites[firstKind] is used
        // when only one tab shows.
        Sprite.load("ui21", null, false, (byte) 0);
        this.sprites[0] = Sprite.get("ui_21", false);
        this.sprites[0].frame = 0;
        Sprite.load("ui22", null, false, (byte) 0);
        this.sprites[1] = Sprite.get("ui_22", false);
        this.sprites[1].frame = 0;
        Sprite.load("ui23", null, false, (byte) 0);
        this.sprites[2] = Sprite.get("ui_23", false);
        this.sprites[2].frame = 0;
        // The backdrop is shared and loaded only when absent; release() clears it, so the next shop
        // reloads it.
        if (Resources.backdrop == null) {
            Sprite.load("ui0", null, false, (byte) 0);
            final Sprite backdropSprite = Sprite.get("ui_0", false);
            Resources.backdrop = backdropSprite.createFrameImage();
        }
        if (this.sell) {
            // Selling always shows three tabs, even when a tab has no items.
            this.categoryCount = 3;
        } else {
            this.categoryCount = 0;
            // Kind 0 flags the first tab and kinds 1 and 2 share the second; other kinds add no
            // tab. A list with kinds 0 and 2 gives 2 tabs; one with only kind 1 items gives a
            // single tab, with kind and firstKind set to 1.
            for (int length = this.itemLists[0].length, i = 0; i < length; ++i) {
                switch (itemLists[0][i].kind) {
                case 0: {
                    this.hasKind[0] = true;
                    continue;
                }
                case 2:
                case 1: {
                    this.hasKind[1] = true;
                    continue;
                }
                }
            }
            // An empty buy list leaves categoryCount at 0, so no tabs are drawn.
            if (this.hasKind[0]) {
                ++this.categoryCount;
            }
            if (this.hasKind[1]) {
                ++this.categoryCount;
            }
            if (this.categoryCount == 1) {
                if (this.hasKind[0]) {
                    this.kind = 0;
                    this.firstKind = 0;
                } else if (this.hasKind[1]) {
                    this.kind = 1;
                    this.firstKind = 1;
                }
            }
        }
        // If anything here throws, the trace is printed and the fields not yet reached stay null.
        try {
            this.footerIcons = new Image[2];
            Sprite.load("ui8", null, false, (byte) 0);
            final Sprite countIconSprite = Sprite.get("ui_8_0", false);
            final Sprite goldIconSprite = Sprite.get("ui_8_2", false);
            this.footerIcons[0] = countIconSprite.createFrameImage();
            this.footerIcons[1] = goldIconSprite.createFrameImage();
            // The cell gradient is rendered once here and reused by drawTile for every cell.
            this.cellImage = Image.createImage(this.cellSize, this.cellSize);
            final Graphics graphics = this.cellImage.getGraphics();
            ItemDef.fillGradient(304733, 7206587, 0, 0, this.cellSize, this.cellSize, false, graphics);
            this.infoBox = new TextPopup(this.canvas, width, GameDisplay.fontHeight, inventory);
            // Places the box below the panel at y + 170 + 6 + 20, which is y + 196.
            this.infoBox.setPosition(x, y + this.panelHeight + this.gap + 20);
            this.infoBox.title = this.title;
            this.infoBox.start(true);
            // Loads by kind rather than selectedTab, so a single equipment tab, still at
            // selectedTab 0, shows kinds 1 and 2.
            this.loadKind(this.kind);
            this.itemSheet = GameDisplay.loadImage("/item");
            // itemCounts[0] is shown as the gold amount. Other indexes of itemCounts are item counts by
            // typeId.
            ItemPanel.goldText = Integer.toString(inventory.itemCounts[0]);
            if (Resources.hudIcon == null) {
                Sprite.load("ui1", null, false, (byte) 0);
                final Sprite hudSprite = Sprite.get("ui_1", false);
                Resources.hudIcon = hudSprite.createFrameImage();
            }
            // Focus is on the tabs at this point, so the info box starts with the tab caption.
            this.refreshInfo();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rechecks that the cursor cell holds an item before looking up its template. Only a found
     * item refreshes the info here; the null case is left to the caller.
     */
    private void selectItem(final byte typeId) {
        if (this.items != null) {
            if (this.items.size() > this.row * 5 + this.column && this.column >= 0) {
                this.selectedItem = EquipTemplate.getTemplate(typeId);
            } else {
                this.selectedItem = null;
            }
        } else {
            this.selectedItem = null;
        }
        if (this.selectedItem != null) {
            this.refreshInfo();
        }
    }

    /**
     * Appends a buy entry unless one with the same typeId exists, so a list of 3 grows to 4 with
     * the new item at index 3; a null list becomes a one-item list. items is not rebuilt, so the
     * grid shows the new entry only after the next loadKind.
     */
    final void addItem(final EquipTemplate itemData) {
        if (this.itemLists[0] != null) {
            for (int length = this.itemLists[0].length, i = 0; i < length; ++i) {
                if (this.itemLists[0][i].typeId == itemData.typeId) {
                    return;
                }
            }
            final EquipTemplate[] longerList = new EquipTemplate[this.itemLists[0].length + 1];
            System.arraycopy(this.itemLists[0], 0, longerList, 0, this.itemLists[0].length);
            longerList[longerList.length - 1] = itemData;
            this.itemLists[0] = longerList;
        } else {
            this.itemLists[0] = new EquipTemplate[1];
            this.itemLists[0][0] = itemData;
        }
    }

    /**
     * Removes at most one sell entry per call: the first whose count in itemCounts has reached zero. For
     * example, [A, B, C] with B at zero becomes [A, C]. itemLists[1] must not be null.
     */
    final void removeSoldOut() {
        int i = 0;
        for (int length = this.itemLists[1].length; i < length; ++i) {
            if (this.inventory.itemCounts[this.itemLists[1][i].typeId] == 0) {
                this.itemLists[1][i] = null;
                break;
            }
        }
        // No sold-out entry was found, so the list stays as it is.
        if (i == this.itemLists[1].length) {
            return;
        }
        // Removing the only entry leaves the sell list null.
        if (this.itemLists[1].length == 1) {
            this.itemLists[1] = null;
            return;
        }
        // Shifts later entries left over the removed one, then copies all but the now-duplicated
        // tail into a shorter array.
        for (int j = this.itemLists[1].length - 1, k = i; k < j; ++k) {
            this.itemLists[1][k] = this.itemLists[1][k + 1];
        }
        final EquipTemplate[] shorterList = new EquipTemplate[this.itemLists[1].length - 1];
        System.arraycopy(this.itemLists[1], 0, shorterList, 0, this.itemLists[1].length - 1);
        this.itemLists[1] = shorterList;
    }

    /**
     * Key 1 moves up and 2 moves down, through the tabs when column is -1 or through rows 0 to 4
     * in the grid. Key 4 moves left and key 8 moves right through the columns, clamped at 5. Keys
     * that isRepeat reports are ignored.
     */
    public final void onKey(final int key) {
        if (this.isRepeat(key)) {
            return;
        }
        switch (key) {
        case 1: {
            // Changing tab reloads the grid at once; the row and column stay where they were.
            if (this.selectedTab > 0 && this.column == -1) {
                --this.selectedTab;
                this.loadKind(this.selectedTab);
            }
            if (this.column != -1) {
                if (--this.row < 0) {
                    this.row = 0;
                }
                this.updateSelection();
                return;
            }
            break;
        }
        case 2: {
            if (this.selectedTab < this.categoryCount - 1 && this.column == -1) {
                this.log("key down");
                ++this.selectedTab;
                this.loadKind(this.selectedTab);
            }
            if (this.column != -1) {
                if (++this.row > 4) {
                    this.row = 4;
                }
                this.updateSelection();
                return;
            }
            break;
        }
        case 4: {
            // Leaving column 0 moves focus back to the tabs and clears the count. With a single
            // tab there is nothing to switch to, so the cursor stays in column 0.
            if (--this.column < 0) {
                if (this.categoryCount == 1) {
                    this.column = 0;
                } else {
                    this.column = -1;
                    this.row = 0;
                    this.countText = null;
                }
                this.refreshInfo();
            }
            if (this.column != -1) {
                this.updateSelection();
                return;
            }
            break;
        }
        case 8: {
            // From the tabs (column -1) this enters the grid at column 0 of row 0, since row is
            // reset to 0 whenever focus returns to the tabs.
            if (++this.column > 5) {
                this.column = 5;
            }
            if (this.column != -1) {
                this.updateSelection();
                break;
            }
            break;
        }
        }
    }

    /**
     * Maps the cursor to a list position in row-major order, row * 6 + column: row 1, column 2
     * gives 8, which needs at least 9 items. An empty cell clears selectedItem and refreshes,
     * which also clears the footer count and the info text.
     */
    void updateSelection() {
        if (this.items != null) {
            if (this.itemIds != null) {
                if (this.items.size() > this.row * 6 + this.column && this.column != -1) {
                    this.selectItem(this.itemIds[this.row * 6 + this.column]);
                } else {
                    this.selectedItem = null;
                }
            } else {
                this.selectedItem = null;
            }
        } else {
            this.selectedItem = null;
        }
        if (this.selectedItem == null) {
            this.refreshInfo();
        }
    }

    /**
     * Builds all text in the shared GameScreen2.messageBuffer. On the tabs it shows the caption of
     * the selected tab, with tab 0 following kind. In the grid it sets countText, such as "x 3",
     * then reuses the buffer for the name, price, description and count. Otherwise the count is
     * cleared and the box shows a single space.
     */
    private void refreshInfo() {
        GameScreen2.messageBuffer.delete(0, GameScreen2.messageBuffer.length());
        this.infoText = null;
        if (this.column == -1) {
            if (this.selectedTab == 0) {
                if (this.kind == 0) {
                    GameScreen2.messageBuffer.append("【补药】");
                } else if (this.kind == 1 || this.kind == 2) {
                    GameScreen2.messageBuffer.append("【装备】");
                }
            } else if (this.selectedTab == 1) {
                GameScreen2.messageBuffer.append("【装备】");
            } else if (this.selectedTab == 2) {
                GameScreen2.messageBuffer.append("【特殊品】");
            }
        } else if (this.selectedItem != null) {
            GameScreen2.messageBuffer.append("x ");
            GameScreen2.messageBuffer.append(this.inventory.itemCounts[this.selectedItem.typeId]);
            this.countText = GameScreen2.messageBuffer.toString();
            GameScreen2.messageBuffer.delete(0, GameScreen2.messageBuffer.length());
            GameScreen2.messageBuffer.append("【");
            GameScreen2.messageBuffer.append(this.selectedItem.name);
            GameScreen2.messageBuffer.append("】");
            if (this.sell) {
                GameScreen2.messageBuffer.append("卖出价格:");
                // Selling pays half the price, rounded down by the shift: 25 gives 12.
                GameScreen2.messageBuffer.append(Integer.toString(this.selectedItem.price >> 1));
            } else {
                GameScreen2.messageBuffer.append("买入价格:");
                GameScreen2.messageBuffer.append(Integer.toString(this.selectedItem.price));
            }
            GameScreen2.messageBuffer.append("G,");
            GameScreen2.messageBuffer.append("说明：");
            GameScreen2.messageBuffer.append(this.selectedItem.desc);
            GameScreen2.messageBuffer.append(",现背包存储数量为:");
            GameScreen2.messageBuffer.append(Integer.toString(this.inventory.itemCounts[this.selectedItem.typeId]));
        } else {
            this.countText = null;
        }
        // The buffer stays empty when no item is under the cursor or the tab index is above 2.
        if (GameScreen2.messageBuffer.length() > 0) {
            this.infoText = GameScreen2.messageBuffer.toString();
            if (this.infoText != null) {
                this.infoBox.setTextWithShownRows(this.infoText, 2, (byte) 1);
            }
        } else {
            this.infoBox.setText(" ", 1);
        }
    }

    /**
     * Also clears the shared backdrop so that the next ShopMenu reloads it; hudIcon stays loaded.
     * After this, infoBox and footerIcons are null, so paint must not run again.
     */
    @Override
    public final void release() {
        this.items = null;
        this.itemIds = null;
        this.selectedItem = null;
        this.paintItem = null;
        this.itemSheet = null;
        this.title = null;
        this.infoText = null;
        this.countText = null;
        this.sprites = null;
        Resources.backdrop = null;
        this.itemLists = null;
        this.cellImage = null;
        this.footerIcons = null;
        this.hasKind = null;
        this.infoBox.release();
        this.infoBox = null;
        this.actionLabel = null;
    }

    /**
     * Draws back to front: background, action button, tabs, item panel, grid, footer, and the info
     * box last so that it sits on top.
     */
    public final void paint(final Graphics graphics) {
        graphics.setClip(0, 0, GameDisplay.screenWidth, GameDisplay.screenHeight);
        Resources.drawBackground(graphics);
        // posY - posY cancels, so the button is always drawn at y 20.
        drawButton(this.actionLabel, 7929856, 7929856, this.posX, this.posY - this.posY + 20, this.width, 19, 7910400, 12176021, 16777215, 14414226, graphics);
        // animTick runs from 0 to 5, so tab icons step one frame every sixth paint.
        if (++this.animTick > 5) {
            this.animTick = 0;
        }
        for (int i = 0; i < this.categoryCount; ++i) {
            if (i == this.selectedTab) {
                // Tabs are 34 px apart ((i << 5) + (i << 1)), so tab 2 starts at posY + 68, and
                // tabHeight 28 leaves a 6 px gap. The selected tab uses its own colour pair.
                drawBevel(graphics, this.posX, this.posY + (i << 5) + (i << 1), this.tabHeight, 5543443, 9816401);
            } else {
                drawBevel(graphics, this.posX, this.posY + (i << 5) + (i << 1), this.tabHeight, 9741705, 13492927);
            }
            // A single tab shows the icon of firstKind instead of index 0.
            if (this.categoryCount == 1) {
                this.sprites[this.firstKind].paint(this.posX + 1 + 12, this.posY + (i << 5) + 1 + (i << 1) + 24, graphics);
                if (this.animTick == 5) {
                    this.sprites[this.firstKind].frame = (++this.sprites[this.firstKind].frame >= this.sprites[this.firstKind].getFrameCount()) ? 0 : this.sprites[this.firstKind].frame;
                }
            } else {
                this.sprites[i].paint(this.posX + 1 + 12, this.posY + (i << 5) + 1 + (i << 1) + 24, graphics);
                if (this.animTick == 5) {
                    // The selected tab's icon loops. An unselected icon keeps stepping only while
                    // it is past frame 0, so it finishes its cycle and rests on frame 0.
                    if (this.selectedTab == i) {
                        this.sprites[i].frame = (++this.sprites[i].frame >= this.sprites[i].getFrameCount()) ? 0 : this.sprites[i].frame;
                    } else if (this.sprites[i].frame > 0 && ++this.sprites[i].frame >= this.sprites[i].getFrameCount()) {
                        this.sprites[i].frame = 0;
                    }
                }
            }
        }
        Widget.drawPanel(this.posX + this.leftMargin, this.posY, this.width - this.leftMargin, this.panelHeight, 11896862, 15782576, 16382178, graphics, true);
        if (Resources.hudIcon != null) {
            // Anchor 40 is BOTTOM | RIGHT, which puts the second copy against the panel's
            // lower-right corner.
            GameDisplay.drawTransformedImage(Resources.hudIcon, 0, 0, 103, 57, -6, true, this.posX + this.leftMargin, this.posY + 5, graphics);
            graphics.drawImage(Resources.hudIcon, this.posX + this.width - 5, this.posY + this.panelHeight, 40);
        }
        int cellX = 0;
        int cellY = 0;
        int gridRow = 0;
        // Draws 5 rows × 6 columns. Cells are 24 pixels apart (18 + 4 + 2), so after the loop
        // cellY is 120.
        while (gridRow < 5) {
            for (int gridCol = 0; gridCol < 6; ++gridCol) {
                // Only the cursor cell is highlighted, and with column -1 no cell matches. Cell x
                // is posX + 46 + 24 * column and cell y is posY + 17 + 24 * row.
                if (gridRow == this.row && gridCol == this.column) {
                    drawTile(graphics, this.posX + this.leftMargin + this.cellPadding + cellX, this.posY + this.gridTop + cellY, this.cellSize, 32583, 7206587, 8176300, 32583, 22565, true, this.cellImage);
                } else {
                    drawTile(graphics, this.posX + this.leftMargin + this.cellPadding + cellX, this.posY + this.gridTop + cellY, this.cellSize, 11241840, 13937833, 12234406, 11241840, 8219744, false, this.cellImage);
                }
                if (this.selectedTab != -1) {
                    if (this.items != null) {
                        if (this.itemIds != null) {
                            // Same row-major index as updateSelection: gridRow * 6 + gridCol.
                            if (this.items.size() > gridRow * 6 + gridCol) {
                                this.paintItem = EquipTemplate.getTemplate(this.itemIds[gridRow * 6 + gridCol]);
                            } else {
                                this.paintItem = null;
                            }
                        } else {
                            this.paintItem = null;
                        }
                    } else {
                        this.paintItem = null;
                    }
                    if (this.paintItem != null) {
                        // Maps the item type to its column in the icon sheet.
                        int iconIndex = 0;
                        // Each typeId maps to a 16 px column of the item sheet, so typeId 20 gets
                        // index 7, which starts at x 112. Types not listed print an error and get
                        // -1.
                        switch (paintItem.typeId) {
                        case 0: {
                            iconIndex = -1;
                            break;
                        }
                        case 1: {
                            iconIndex = 0;
                            break;
                        }
                        case 2: {
                            iconIndex = 1;
                            break;
                        }
                        case 3: {
                            iconIndex = 2;
                            break;
                        }
                        case 4: {
                            iconIndex = 3;
                            break;
                        }
                        case 5: {
                            iconIndex = 4;
                            break;
                        }
                        case 6: {
                            iconIndex = 5;
                            break;
                        }
                        case 10: {
                            iconIndex = 18;
                            break;
                        }
                        case 11: {
                            iconIndex = 19;
                            break;
                        }
                        case 12: {
                            iconIndex = 20;
                            break;
                        }
                        case 13: {
                            iconIndex = 21;
                            break;
                        }
                        case 14: {
                            iconIndex = 22;
                            break;
                        }
                        case 19: {
                            iconIndex = 6;
                            break;
                        }
                        case 20: {
                            iconIndex = 7;
                            break;
                        }
                        case 21: {
                            iconIndex = 8;
                            break;
                        }
                        case 22: {
                            iconIndex = 9;
                            break;
                        }
                        case 23: {
                            iconIndex = 10;
                            break;
                        }
                        case 37: {
                            iconIndex = 11;
                            break;
                        }
                        case 38: {
                            iconIndex = 12;
                            break;
                        }
                        case 39: {
                            iconIndex = 13;
                            break;
                        }
                        case 40: {
                            iconIndex = 14;
                            break;
                        }
                        case 41: {
                            iconIndex = 15;
                            break;
                        }
                        case 46: {
                            iconIndex = 16;
                            break;
                        }
                        case 47:
                        case 89: {
                            iconIndex = 17;
                            break;
                        }
                        default: {
                            System.out.println("Error-获取物品图标ID");
                            iconIndex = -1;
                            break;
                        }
                        }
                        // The 16 px icon is inset 1 px inside the 18 px cell.
                        GameDisplay.drawTransformedImage(this.itemSheet, iconIndex << 4, 0, 16, 16, -1, false, this.posX + this.leftMargin + this.cellPadding + cellX + 1, this.posY + this.gridTop + cellY + 1, graphics);
                    }
                }
                cellX += this.cellSize + 4 + 2;
            }
            cellX = 0;
            cellY += this.cellSize + 4 + 2;
            ++gridRow;
        }
        // The footer strip sits under the grid at posY + 17 + 120 - 2, which is posY + 135. It is
        // 24 px tall, with a line along its top.
        graphics.setColor(12902299);
        graphics.fillRect(this.posX + this.leftMargin + this.cellPadding - 2, this.posY + this.gridTop + cellY - 2, this.width - (this.leftMargin + this.cellPadding + this.cellPadding) + 4, 24);
        graphics.setColor(11896862);
        graphics.drawLine(this.posX + this.leftMargin + this.cellPadding - 2, this.posY + this.gridTop + cellY - 2, this.posX + this.width - this.cellPadding + 1, this.posY + this.gridTop + cellY - 2);
        graphics.drawImage(this.footerIcons[0], this.posX + this.leftMargin + this.cellPadding - 2 + 5, this.posY + this.gridTop + cellY - 2 + 6, 20);
        if (this.countText != null) {
            graphics.setColor(7929856);
            // Centres the text in the 24 px strip: a font height of 16 gives an offset of 4.
            graphics.drawString(this.countText, this.posX + this.leftMargin + this.cellPadding - 2 + 2 + 15 + 10, this.posY + this.gridTop + cellY - 2 + (24 - GameDisplay.fontHeight >> 1), 20);
        }
        // The gold icon starts at the middle of the item panel, posX + 30 + (width - 30) / 2, and
        // the gold text starts 22 px after it.
        graphics.drawImage(this.footerIcons[1], this.posX + this.leftMargin + (this.width - this.leftMargin >> 1), this.posY + this.gridTop + cellY - 2 + 6, 20);
        graphics.setColor(7929856);
        // Shows ItemPanel.goldText, which the constructor filled from itemCounts[0].
        graphics.drawString(ItemPanel.goldText, this.posX + this.leftMargin + (this.width - this.leftMargin >> 1) + 12 + 5 + 5, this.posY + this.gridTop + cellY - 2 + (24 - GameDisplay.fontHeight >> 1), 20);
        this.infoBox.paint(graphics);
    }
}
