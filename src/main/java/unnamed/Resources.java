package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * In-game menu, opened with the left soft key on the map. A strip of four entries, menuLabels 0-3
 * (人物 / 物品 / 技能 / 系统), sits at the top of the screen; 4 and 8 pick an entry and 2 enters it.
 * 人物 and 物品 open a panel (EquipmentScreen, ItemPanel) as the next overlay; key 4 at the
 * panel's top level or the right soft key returns to the strip. 技能 and 系统 run their own modal
 * lists. GameScreen2 is this widget's listener and closes it on the right soft key.
 *
 * The statics are the layout numbers and UI images shared by the other widgets.
 */
public final class Resources extends Widget implements OverlayListener {

    // The bag, equipment and shop panels: 200 wide, the 170-pixel panel at panelY with their
    // info box 196 pixels below it, under the title strip at y = 20.
    static int panelWidth = 200;
    static int panelHeight = 170;
    static int panelX = GameDisplay.screenWidth - panelWidth >> 1;
    static int panelY = (GameDisplay.screenHeight - 320 >> 1) + 45;
    // Width of the list menus; GameScreen2.setHost centres viewX and viewY again.
    static int viewWidth = 176;
    static int viewX = GameDisplay.screenWidth - viewWidth >> 1;
    static int viewY = (GameDisplay.screenHeight - 320 >> 1) + 60;
    static int menuWidth = 200;
    static int popupWidth = 200;
    static int defaultWidth = 200;
    static int tradeDialogWidth = 176;
    static int layoutWidth = 176;
    static int layoutHeight = 208;
    static int layoutX = GameDisplay.screenWidth - layoutWidth >> 1;

    static Image panelIcon;
    static Image arrowIcon;
    static Image downArrow;
    static Image selectImage;
    static Image backdrop;
    static Image hudIcon;

    Image[] statIcons;
    Image closeIcon;
    Image helpIcon;
    // Icon metrics EquipmentScreen lays its rows out with (the stat icons are 16 x 16).
    int sideWidth = 16;
    int barOffsetX = 16;
    int labelOffset = 16;
    int lineHeight = 16;
    int footerOffset = 20;
    // Only a shop would set this; the menu has none, so useOrEquipItem skips it.
    ShopMenu tradePanel;
    // True while the strip has the keys, false while an entry's panel has them.
    boolean active = true;

    private GameScreen2 game;
    private GameDisplay canvas;
    private String[] labels;
    private int selected;
    private EquipmentScreen equipment;
    private ItemPanel bag;
    private TextPopup hintBox;
    private String hintText = "按下键进入";

    public Resources(GameScreen2 game, GameDisplay canvas) {
        this.game = game;
        this.canvas = canvas;
        this.labels = new String[]{game.menuLabels[0], game.menuLabels[1], game.menuLabels[2], game.menuLabels[3]};
        setPosition(0, 0);
        setSize(GameDisplay.screenWidth, GameDisplay.screenHeight);
        setListener(game);
        setSoftKeys((byte) -1, (byte) 1);
        this.statIcons = new Image[7];
        for (int i = 0; i < 7; i++) {
            this.statIcons[i] = GameDisplay.loadImage("/ui/stat" + i);
        }
        this.closeIcon = GameDisplay.loadImage("/ui/close");
        this.helpIcon = GameDisplay.loadImage("/ui/help");
        // The shop and the bag load these two the same way, and the shop drops the backdrop again.
        try {
            if (backdrop == null) {
                Sprite.load("ui0", null, false, (byte) 0);
                backdrop = Sprite.get("ui_0", false).createFrameImage();
            }
            if (hudIcon == null) {
                Sprite.load("ui1", null, false, (byte) 0);
                hudIcon = Sprite.get("ui_1", false).createFrameImage();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.hintBox = new TextPopup(canvas, panelWidth, GameDisplay.fontHeight, game);
        this.hintBox.setPosition(panelX, panelY + panelHeight + 6 + 20);
        this.hintBox.start(true);
        updateHint();
    }

    /**
     * Fills the screen and tiles the backdrop over it.
     */
    static void drawBackground(Graphics g) {
        g.setColor(5457472);
        g.fillRect(0, 0, GameDisplay.screenWidth, GameDisplay.screenHeight);
        if (backdrop != null) {
            for (int y = 0; y < GameDisplay.screenHeight; y += backdrop.getHeight()) {
                for (int x = 0; x < GameDisplay.screenWidth; x += backdrop.getWidth()) {
                    g.drawImage(backdrop, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Repaints the menu under a popup that a panel has just shown.
     */
    final void setVisible(boolean visible) {
        invalidate(visible);
    }

    /**
     * false opens the selected entry; true closes the open panel and gives the keys back to the
     * strip. 技能 and 系统 run modally and leave the strip active.
     */
    final void setActive(boolean active) {
        if (active == this.active) {
            return;
        }
        this.active = active;
        if (active) {
            this.canvas.closeOverlay();
            this.equipment = null;
            this.bag = null;
            System.gc();
            return;
        }
        switch (this.selected) {
            case 0:
                this.equipment = new EquipmentScreen(this.game, this.canvas, panelX, panelY, panelWidth, panelHeight, this);
                this.equipment.setListener(this);
                this.equipment.setSoftKeys((byte) 0, (byte) 1);
                this.canvas.showOverlay(this.equipment);
                return;
            case 1:
                this.bag = new ItemPanel(this.game, this.canvas, panelX, panelY, panelWidth, panelHeight, this);
                this.bag.setListener(this);
                this.bag.setSoftKeys((byte) 0, (byte) 1);
                this.canvas.showOverlay(this.bag);
                return;
            case 2:
                // The modal lists draw the map once; a dirty menu is painted back over it.
                invalidate(true);
                showSkills();
                break;
            case 3:
                invalidate(true);
                this.game.handleCommand((byte) 3);
                break;
        }
        this.active = true;
        invalidate(true);
    }

    /**
     * Lists one hero's skills with the description of the highlighted one. With more than one
     * member in the party the hero is chosen first.
     */
    private void showSkills() {
        int heroIndex = chooseHero();
        if (heroIndex < 0) {
            return;
        }
        ItemRecord hero = GameScreen2.heroes[heroIndex];
        ItemData2.loadSkills(hero, ItemData2.openDataFile());
        int count = 0;
        for (int i = 0; i < hero.skillIds.length; i++) {
            if (ItemData2.findSkill(hero.skillIds[i]) != null) {
                count++;
            }
        }
        if (count == 0) {
            return;
        }
        String[] names = new String[count];
        String[] texts = new String[count];
        byte[] ids = new byte[count];
        count = 0;
        for (int i = 0; i < hero.skillIds.length; i++) {
            byte id = hero.skillIds[i];
            if (ItemData2.findSkill(id) != null) {
                names[count] = ItemData2.getName(id);
                texts[count] = ItemData2.getDescription(id) + ",消耗" + ItemData2.getMpCostText(id) + "MP";
                ids[count] = id;
                count++;
            }
        }
        ListMenu menu = new ListMenu(popupWidth, count + 1, hero.unitName, names, null, ids, this.canvas, null, this);
        // Leaves room below the list for the description popup.
        menu.setPosition(menu.getPosX(), 20);
        menu.setSoftKeys((byte) 0, (byte) 1);
        ListMenu.showHelpAndWait(true, menu, texts, this.canvas, this.game, 0);
    }

    /**
     * Index into GameScreen2.heroes, or a negative value when the choice is cancelled.
     */
    private int chooseHero() {
        if (this.game.partySize <= 1) {
            return 0;
        }
        String[] names = GameScreen2.getSlotNames();
        ListMenu menu = new ListMenu(ListMenu.menuWidth, this.game.partySize + 1, null, names, null, new byte[]{0, 1, 2, 3}, this.canvas, null, this);
        menu.setSoftKeys((byte) 0, (byte) 1);
        return menu.waitForSelection(true, menu, this.canvas, false);
    }

    /**
     * The panels report here. EquipmentScreen handles its own choice; a chosen bag item offers
     * use, drop and equip (menuLabels 22-24).
     */
    public final void onOpen(Widget widget) {
        if (widget == this.equipment) {
            this.equipment.onOpen(widget);
            return;
        }
        if (widget != this.bag) {
            return;
        }
        byte id = this.bag.getSelectedType();
        if (this.bag.cursorColumn == -1 || id == 0 || this.game.itemCounts[id] <= 0) {
            return;
        }
        EquipTemplate item = EquipTemplate.getTemplate(id);
        String[] options = {this.game.menuLabels[22], this.game.menuLabels[23], this.game.menuLabels[24]};
        boolean equip = item.kind == 1 || item.kind == 2 || item.kind == 5;
        ListMenu menu = new ListMenu((panelWidth >> 1) + (panelWidth >> 2), 4, item.name, options, null, new byte[]{22, 23, 24}, this.canvas, null, this);
        menu.setDisabled(new boolean[]{item.kind != 0, false, !equip});
        menu.setSoftKeys((byte) 0, (byte) 1);
        int hero;
        switch (menu.waitForSelection(true, menu, this.canvas, false)) {
            case 22:
            case 24:
                if ((hero = chooseHero()) >= 0) {
                    this.game.useOrEquipItem((byte) hero, id);
                }
                break;
            case 23:
                this.game.consumeResource(id, 1);
                break;
        }
        this.bag.setCategory(this.bag.tabIndex, false);
        invalidate(true);
    }

    public final void onUpdate(Widget widget) {
        onOpen(widget);
    }

    /**
     * The right soft key on a panel returns to the strip.
     */
    public final void onClose(Widget widget) {
        if (widget == this.equipment || widget == this.bag) {
            setActive(true);
        }
    }

    public final void onKey(int key) {
        if (isRepeat(key)) {
            return;
        }
        switch (key) {
            case 2:
                setActive(false);
                return;
            case 4:
                this.selected = (this.selected + 3) % 4;
                updateHint();
                return;
            case 8:
                this.selected = (this.selected + 1) % 4;
                updateHint();
                return;
        }
    }

    private void updateHint() {
        this.hintBox.title = this.labels[this.selected];
        this.hintBox.setTextWithShownRows(this.hintText, 2, (byte) 1);
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, GameDisplay.screenWidth, GameDisplay.screenHeight);
        drawBackground(g);
        int tabWidth = panelWidth >> 2;
        for (int i = 0; i < 4; i++) {
            if (i == this.selected) {
                drawButton(this.labels[i], 7929856, 16777215, panelX + i * tabWidth + 2, 20, tabWidth - 4, 19, 32583, 7206587, 22565, 3059576, g);
            } else {
                drawButton(this.labels[i], 7929856, 7929856, panelX + i * tabWidth + 2, 20, tabWidth - 4, 19, 11241840, 16382178, 12234406, 13937833, g);
            }
        }
        drawPanel(panelX, panelY, panelWidth, panelHeight, 11896862, 15782576, 16382178, g, true);
        if (hudIcon != null) {
            GameDisplay.drawTransformedImage(hudIcon, 0, 0, 103, 57, -6, true, panelX, panelY + 5, g);
            g.drawImage(hudIcon, panelX + panelWidth - 5, panelY + panelHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }
        this.hintBox.paint(g);
        // Only the last overlay repaints every frame, so an open panel is redrawn over this one.
        for (Widget overlay = this.next; overlay != null; overlay = overlay.next) {
            overlay.invalidate(true);
        }
    }

    /**
     * Runs when the menu closes; drops the per-menu images. The shared statics stay.
     */
    public final void release() {
        this.hintBox.release();
        this.hintBox = null;
        this.statIcons = null;
        this.closeIcon = null;
        this.helpIcon = null;
        this.equipment = null;
        this.bag = null;
        this.labels = null;
    }

    static {
        panelIcon = GameDisplay.loadImage("/ui/corner");
        arrowIcon = GameDisplay.loadImage("/ui/arrow");
        downArrow = GameDisplay.loadImage("/ui/more");
        selectImage = GameDisplay.loadImage("/ui/pointer");
    }
}
