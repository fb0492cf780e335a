/*
 * Shows the first hero's status panel: level, HP, MP and experience bars, attack and defense, plus
 * weapon and armor slot buttons, and lets the player equip or unequip those slots. onKey moves
 * between state 0, where the hint only tells how to switch, and state 1, where action 3 selects
 * the weapon slot and action 5 the armor slot. updateHint writes the matching text into hintBox.
 * When this screen is reported through onOpen or onUpdate in state 1, it asks for equip or unequip
 * through a ListMenu, then either opens an ItemPanel overlay or calls releaseItem. The panel's
 * report goes back through onOpen and equips with useOrEquipItem. refreshStats caches the texts
 * that paint draws, and release must be the last call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 装备界面
public final class EquipmentScreen extends Widget implements OverlayListener {

    private GameDisplay canvas;
    private GameScreen2 game;
    private Resources parent;
    /**
     * 0 means the hint state and 1 means slot selection. onKey moves between them, and onOpen and
     * updateHint act only on state 1.
     */
    byte state = 0;
    /**
     * Holds 3 for the weapon slot, 5 for the armor slot, and -1 when no slot is chosen. paint
     * highlights the chosen slot's button from this value.
     */
    private byte action;
    private ItemPanel popup;
    private short maxHp;
    private short maxMp;
    private int maxExp;
    private short attack;
    private short defense;
    private int minExp;
    private Image itemIcon;
    private StringBuffer textBuf = new StringBuffer();
    private String descTitle = "装备说明";
    private String weaponLabel = "武";
    private String armorLabel = "防";
    private String noWeaponText = "暂没装备武器";
    private String noArmorText = " 暂没装备防具";
    private String separator = "/";
    private String hpText;
    private String mpText;
    private String levelText;
    private String expText;
    private String atkText;
    private String defText;
    private String weaponDesc;
    private String armorDesc;
    private String switchHint = "按下键切换至装备物品";
    private String[] actionLabels = {"装备", "卸下"};
    private int barWidth, barHeight, hpBarLen, mpBarLen, expBarFill;
    private int hpTextW, mpTextW, expTextW;
    private TextPopup hintBox;
    private EquipTemplate selectedDef;
    /**
     * Panel height in pixels, 170. The hint box is placed below it in the constructor.
     */
    private int panelHeight = 0xAA;
    private int rowHeight = 21;
    private int gapY = 6;
    private int labelWidth;
    private int padX;
    private int padY;
    private int rowSpacing;
    private int buttonSize;

    /**
     * Loads the item icon sheet and fixes the bar geometry, then builds the hint box. The HP and
     * MP bar lengths are computed here once, and refreshStats does not recompute them.
     */
    public EquipmentScreen(GameScreen2 game, GameDisplay canvas, int posX, int posY, int width,
            int height, Resources parent) {
        this.padX = 17;
        this.padY = 17;
        this.rowSpacing = 25;
        this.buttonSize = 24;
        this.canvas = canvas;
        this.game = game;
        this.parent = parent;
        setPosition(posX, posY);
        setSize(width, height);
        // The name label is four CJK characters wide, because shifting left by 2 multiplies by 4.
        this.labelWidth = GameDisplay.cjkCharWidth << 2;
        this.itemIcon = GameDisplay.loadImage("/item");
        this.barWidth = 85;
        this.barHeight = 6;
        // Fixed-point scaling of HP onto the bar's 81-pixel inner width (barWidth - 4). For
        // example, hp 50 and max 100 give 50*81 = 4050, shifted left by 10 that is 4147200,
        // divided by 100 that is 41472, and shifted right by 10 that is 40 pixels.
        this.hpBarLen = (GameScreen2.heroes[0].hp * (barWidth - 4) << 10)
                / GameScreen2.heroes[0].getMaxHp() >> 10;
        // A result that rounds down to 0, including hp 0, is raised to 1 pixel.
        if (this.hpBarLen == 0) {
            this.hpBarLen = 1;
        }
        // Same scaling for MP against getMaxMp. There is no 1-pixel floor here, so this length can
        // be 0.
        this.mpBarLen = (GameScreen2.heroes[0].mp * (barWidth - 4) << 10)
                / GameScreen2.heroes[0].getMaxMp() >> 10;
        this.hintBox = new TextPopup(this.canvas, width, GameDisplay.fontHeight,
                game);
        // Places the hint box below the panel, at posY + 170 + 6 + 20.
        this.hintBox.setPosition(posX, posY + panelHeight + gapY + 20);
        this.hintBox.title = this.descTitle;
        this.hintBox.start(true);
        // updateHint and refreshStats must run before expBarFill, because its formula uses minExp
        // and maxExp, which refreshStats sets.
        updateHint();
        refreshStats();
        // Must match the same formula in paint, where this width is both the experience bar's
        // width and the right edge for its text.
        int innerWidth = width - (padX << 1) - parent.sideWidth - 2;
        // Scales the experience gained within the current level onto the bar's inner width. For
        // example, experience 150, minExp 100, maxExp 200 and innerWidth 100 give (50*96 << 10) /
        // 100 >> 10 = 48 pixels.
        this.expBarFill = ((GameScreen2.heroes[0].experience - minExp) * (innerWidth - 4) << 10)
                / (maxExp - minExp) >> 10;
    }

    /**
     * Re-reads the first hero's stats and rebuilds every text that paint draws. It is called after
     * each equip or unequip so that the numbers show the new totals.
     */
    final void refreshStats() {
        this.maxHp = GameScreen2.heroes[0].getMaxHp();
        this.maxMp = GameScreen2.heroes[0].getMaxMp();
        // maxExp is calcExp of the current level and minExp is calcExp of the level below, so the
        // experience bar covers only the current level's range.
        this.maxExp = ItemRecord.calcExp(GameScreen2.heroes[0].level);
        this.attack = GameScreen2.heroes[0].getAttackPower();
        this.defense = GameScreen2.heroes[0].getDefense();
        this.minExp = ItemRecord.calcExp(GameScreen2.heroes[0].level - 1);
        this.textBuf.delete(0, this.textBuf.length());
        this.textBuf.append(GameScreen2.heroes[0].hp);
        this.textBuf.append(this.separator);
        this.textBuf.append(this.maxHp);
        this.hpText = this.textBuf.toString();
        // Text widths assume 7 pixels per character. paint uses them to right-align each number
        // against its bar's right end.
        this.hpTextW = this.hpText.length() * 7;
        this.textBuf.delete(0, this.textBuf.length());
        this.textBuf.append(GameScreen2.heroes[0].mp);
        this.textBuf.append(this.separator);
        this.textBuf.append(this.maxMp);
        this.mpText = this.textBuf.toString();
        this.mpTextW = this.mpText.length() * 7;
        this.levelText = Integer.toString((int) GameScreen2.heroes[0].level);
        this.textBuf.delete(0, this.textBuf.length());
        this.textBuf.append(GameScreen2.heroes[0].experience);
        this.textBuf.append(this.separator);
        this.textBuf.append(this.maxExp);
        this.expText = this.textBuf.toString();
        this.expTextW = this.expText.length() * 7;
        this.atkText = Integer.toString(this.attack);
        this.defText = Integer.toString(this.defense);
        Integer.toString((int) GameScreen2.heroes[0].statPoints);
    }

    /**
     * Handles notifications both from this screen and from its item panel. For this screen it acts
     * only in state 1 with a slot chosen.
     */
    public final void onOpen(Widget widget) {
        if (widget == this) {
            if (this.state == 1) {
                if (this.action != (byte) -1) {
                    byte result = 0;
                    switch (this.action) {
                        // Weapon slot. When the slot holds an item, a two-entry menu asks for
                        // equip (0) or unequip (1). When the slot is empty, result stays 0, so the
                        // item panel opens directly.
                        case 3:
                            // equippedIds holds three bytes per unit. This screen uses offset +1 for the
                            // weapon and offset 0 for the armor, and 0 means the slot is empty.
                            if (this.game.equippedIds[GameScreen2.heroes[0].unitId * 3 + 1] != 0) {
                                ListMenu menu;
                                byte[] choices = { 0, 1 };
                                // The menu's x is three quarters of the screen width, that is
                                // width/2 + width/4.
                                menu = new ListMenu(
                                        (this.width >> 1) + (this.width >> 2),
                                        4, "武器", this.actionLabels, null,
                                        choices, this.canvas, null, this);
                                menu.setSoftKeys((byte) 0, (byte) 1);
                                result = menu.waitForSelection(true, menu,
                                        this.canvas, false);
                            }
                            if (result == 0) {
                                this.popup = null;
                                // Opens an ItemPanel with type 2 for weapons. The armor branch
                                // uses 1, the same codes that releaseItem receives for each slot.
                                // This screen becomes its owner, so the panel reports back through
                                // onOpen and onClose.
                                this.popup = new ItemPanel(this.game,
                                        this.canvas, Resources.panelX,
                                        Resources.panelY, Resources.panelWidth,
                                        Resources.panelHeight, (byte) 2);
                                this.popup.setOwner(this);
                                this.popup.setSoftKeys((byte) 0, (byte) 1);
                                this.canvas.showOverlay(this.popup);
                                this.parent.setVisible(true);
                                return;
                            }
                            if (result == 1) {
                                // Unequips the weapon, then rebuilds the hint and the stat texts
                                // so the panel shows the totals without it.
                                this.game.releaseItem(
                                        (byte) GameScreen2.heroes[0].unitId,
                                        (byte) 2);
                                this.updateHint();
                                this.refreshStats();
                                return;
                            }
                            break;
                        case 5:
                            // Armor slot, offset 0 in the unit's three-byte block. It follows the
                            // same menu, panel and unequip flow as the weapon case.
                            if (this.game.equippedIds[GameScreen2.heroes[0].unitId * 3] != 0) {
                                ListMenu menu;
                                byte[] choices = { 0, 1 };
                                menu = new ListMenu(
                                        (this.width >> 1) + (this.width >> 2),
                                        4, "防具", this.actionLabels, null,
                                        choices, this.canvas, null, this);
                                menu.setSoftKeys((byte) 0, (byte) 1);
                                result = menu.waitForSelection(true, menu,
                                        this.canvas, false);
                            }
                            if (result == 0) {
                                this.popup = null;
                                this.popup = new ItemPanel(this.game,
                                        this.canvas, Resources.panelX,
                                        Resources.panelY, Resources.panelWidth,
                                        Resources.panelHeight, (byte) 1);
                                this.popup.setOwner(this);
                                this.popup.setSoftKeys((byte) 0, (byte) 1);
                                this.canvas.showOverlay(this.popup);
                                this.parent.setVisible(true);
                                return;
                            }
                            if (result == 1) {
                                this.game.releaseItem(
                                        (byte) GameScreen2.heroes[0].unitId,
                                        (byte) 1);
                                this.updateHint();
                                this.refreshStats();
                                return;
                            }
                            break;
                    }
                }
                return;
            }
        } else if (widget == this.popup) {
            if (this.game.useOrEquipItem((byte) 0, this.popup.getSelectedType())) {
                this.canvas.closeOverlay();
                this.popup = null;
                this.updateHint();
                this.refreshStats();
                System.gc();
                return;
            }
            return;
        }
    }

    /**
     * When the item panel is dismissed without a choice, the overlay is closed and the panel
     * reference is dropped, so the next onOpen builds a new one.
     */
    public final void onClose(Widget widget) {
        if (widget == this.popup) {
            this.canvas.closeOverlay();
            this.popup = null;
            System.gc();
        }
    }

    /**
     * Updates take the same path as onOpen, so a repeated report from the panel also attempts the
     * equip.
     */
    public final void onUpdate(Widget widget) {
        onOpen(widget);
    }

    /**
     * Tears the screen down. The hint box is released before it is dropped, then every
     * image, buffer and string is released. After this, paint, updateHint and refreshStats must
     * not be called, since they use these fields.
     */
    public final void release() {
        this.itemIcon = null;
        this.selectedDef = null;
        this.hintBox.release();
        this.hintBox = null;
        this.popup = null;
        this.itemIcon = null;
        this.textBuf = null;
        this.weaponLabel = null;
        this.armorLabel = null;
        this.noWeaponText = null;
        this.noArmorText = null;
        this.separator = null;
        this.hpText = null;
        this.mpText = null;
        this.levelText = null;
        this.expText = null;
        this.atkText = null;
        this.defText = null;
        this.actionLabels = null;
        this.weaponDesc = null;
        this.armorDesc = null;
        this.switchHint = null;
    }

    /**
     * Chooses the hint text from state and action. In state 1 with action -1, the box keeps
     * whatever text it had.
     */
    public final void updateHint() {
        // Base index of the first hero's three-byte block in equippedIds: offset 0 is armor and
        // offset 1 is weapon.
        int slot = GameScreen2.heroes[0].unitId * 3;
        switch (this.state) {
            case 0:
                this.hintBox.setTextWithShownRows(this.switchHint, 2, (byte) 1);
                return;
            case 1:
                switch (this.action) {
                    case 3:
                        if (this.game.equippedIds[slot + 1] != 0) {
                            // selectedDef keeps the last template described; release drops it.
                            this.selectedDef = EquipTemplate.getTemplate(
                                    this.game.equippedIds[slot + 1]);
                            this.textBuf.delete(0, this.textBuf.length());
                            // Builds "name 攻击力+N", where N is getTotalAttack. A template with
                            // attack 30 and bonus 12 shows "+42".
                            this.textBuf.append(this.selectedDef.name);
                            this.textBuf.append(" 攻击力+");
                            this.textBuf.append(Integer.toString(
                                    this.selectedDef.getTotalAttack()));
                            this.weaponDesc = null;
                            this.weaponDesc = this.textBuf.toString();
                            this.hintBox.setTextWithShownRows(this.weaponDesc, 2, (byte) 1);
                            return;
                        }
                        this.hintBox.setTextWithShownRows(this.noWeaponText, 2, (byte) 1);
                        return;
                    case 5:
                        // The armor text uses the template's plain defense value, with no bonus
                        // added.
                        if (this.game.equippedIds[slot] != 0) {
                            this.selectedDef = EquipTemplate.getTemplate(
                                    this.game.equippedIds[slot]);
                            this.textBuf.delete(0, this.textBuf.length());
                            this.textBuf.append(this.selectedDef.name);
                            this.textBuf.append(" 防御力+");
                            this.textBuf.append(Integer.toString(
                                    this.selectedDef.defense));
                            this.armorDesc = null;
                            this.armorDesc = this.textBuf.toString();
                            this.hintBox.setTextWithShownRows(this.armorDesc, 2, (byte) 1);
                            return;
                        }
                        this.hintBox.setTextWithShownRows(this.noArmorText, 2, (byte) 1);
                        return;
                }
                return;
        }
    }

    /**
     * Repeated key events are ignored, so holding a key changes the state once. Key 1 returns to
     * state 0 and clears the action. Key 2 enters state 1 with the weapon chosen.
     */
    public final void onKey(int key) {
        if (isRepeat(key)) {
            return;
        }
        switch (key) {
            case 1:
                if (this.state > 0) {
                    this.state--;
                    this.action = (byte) -1;
                    updateHint();
                    return;
                }
                return;
            case 2:
                if (this.state == 0) {
                    this.state++;
                    this.action = 3;
                    updateHint();
                    return;
                }
                return;
            // In state 0, keys 4 and 8 toggle the parent's active flag. In state 1 they choose the
            // weapon (4) or the armor (8) and refresh the hint.
            case 4:
                if (this.state == 0) {
                    this.parent.setActive(!this.parent.active);
                    return;
                }
                if (this.state == 1) {
                    this.action = 3;
                    updateHint();
                    return;
                }
                return;
            case 8:
                if (this.state == 0) {
                    this.parent.setActive(!this.parent.active);
                    return;
                }
                if (this.state == 1) {
                    this.action = 5;
                    updateHint();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Maps item ids 19 to 23 onto icon cells 6 to 10, and ids 37 to 41 onto cells 11 to 15. Any
     * other id prints a message and returns -1.
     */
    private static byte iconIndex(byte itemId) {
        switch (itemId) {
            case 19:
                return (byte) 6;
            case 20:
                return (byte) 7;
            case 21:
                return (byte) 8;
            case 22:
                return (byte) 9;
            case 23:
                return (byte) 10;
            default:
                switch (itemId) {
                    case 37:
                        return (byte) 11;
                    case 38:
                        return (byte) 12;
                    case 39:
                        return (byte) 13;
                    case 40:
                        return (byte) 14;
                    case 41:
                        return (byte) 15;
                    default:
                        System.out.println("Error-获取物品图标ID");
                        return (byte) -1;
                }
        }
    }

    // 绘制装备界面
    public final void paint(Graphics graphics) {
        // Resets the clip to the whole screen, so a clip left by earlier drawing cannot cut off
        // the panel.
        graphics.setClip(0, 0, GameDisplay.screenWidth, GameDisplay.screenHeight);
        Widget.drawPanel(posX, posY, width, panelHeight, 11896862,
                15782576, 16382178, graphics, true);
        if (Resources.hudIcon != null) {
            GameDisplay.drawTransformedImage(Resources.hudIcon, 0, 0, 103, 57, -6, true,
                    posX, posY + 5, graphics);
            graphics.drawImage(Resources.hudIcon, posX + width - 5, posY + panelHeight,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }
        Widget.drawButton("二  虎", 16777215, 0, posX + padX,
                posY + padY, labelWidth, rowHeight, 11241840,
                16382178, 12234406, 13937833, graphics);
        graphics.drawImage(parent.closeIcon, posX + width - padX, posY + padY, 24);
        graphics.drawImage(parent.helpIcon, posX + width - padX - 10,
                posY + padY + 4, 24);
        // Rows below the name line are spaced rowSpacing apart from rowTop: HP at 1, MP at 2,
        // attack at 3 and defense at 4. The experience bar sits 115 pixels below rowTop.
        int rowTop = posY + padY + rowHeight;
        graphics.drawImage(parent.statIcons[6], posX + padX + labelWidth + 5,
                posY + padY + (rowHeight - parent.lineHeight >> 1), 20);
        game.drawNumber(this.levelText, posX + padX + labelWidth
                + parent.labelOffset + 5 + 3, posY + padY + (rowHeight
                        - parent.lineHeight >> 1) + (parent.lineHeight - 10 >> 1), 0, 11);
        graphics.drawImage(parent.statIcons[0], posX + padX, rowTop + rowSpacing, 36);
        drawBar(posX + padX + parent.barOffsetX + 2, rowTop + rowSpacing - barHeight,
                barWidth, barHeight, hpBarLen, 5457472, 16632461,
                15282957, 7821657, graphics);
        // Right-aligns the number at the bar's right end. "50/100" has 6 characters and a width of
        // 42, so its x is the bar start + 85 - 42 - 6.
        game.drawNumber(this.hpText, posX + padX + parent.barOffsetX + 2 + barWidth
                - this.hpTextW - this.hpText.length(), rowTop + rowSpacing - 10
                - barHeight, 0, 11);
        graphics.drawImage(parent.statIcons[3], posX + padX, rowTop + (rowSpacing << 1), 36);
        drawBar(posX + padX + parent.barOffsetX + 2, rowTop + (rowSpacing << 1) - barHeight,
                barWidth, barHeight, mpBarLen, 5457472, 11656702,
                1536750, 7821657, graphics);
        game.drawNumber(this.mpText, posX + padX + parent.barOffsetX + 2 + barWidth
                - this.mpTextW - this.mpText.length(), rowTop + (rowSpacing << 1)
                - 10 - barHeight, 0, 11);
        graphics.drawImage(parent.statIcons[1], posX + padX,
                rowTop + rowSpacing * 3 - 4, 36);
        game.drawNumber(this.atkText, posX + padX + parent.barOffsetX + 5,
                rowTop + rowSpacing * 3 - 10 - 5, 0, 11);
        graphics.drawImage(parent.statIcons[5], posX + padX + 60,
                rowTop + rowSpacing * 3 - 5, 36);
        game.drawNumber(this.atkText, posX + padX + 60 + parent.barOffsetX + 5,
                rowTop + rowSpacing * 3 - 10 - 6, 0, 11);
        graphics.drawImage(parent.statIcons[4], posX + padX,
                rowTop + (rowSpacing << 2) - 7, 36);
        game.drawNumber(this.defText, posX + padX + parent.barOffsetX + 5,
                rowTop + (rowSpacing << 2) - 10 - 8, 0, 11);
        int innerWidth = width - (padX << 1) - parent.sideWidth - 2;
        graphics.drawImage(parent.statIcons[2], posX + padX - 1, rowTop + 115, 36);
        drawBar(posX + padX + parent.sideWidth + 2, rowTop - barHeight + 115, innerWidth,
                barHeight, expBarFill, 5457472, 16774248,
                16225308, 7821657, graphics);
        game.drawNumber(this.expText, posX + padX + parent.sideWidth + 2 + innerWidth
                - this.expTextW - this.expText.length(), rowTop + 115 - 10 - 6, 0, 11);
        // The weapon button sits 60 pixels left of the right padding and the armor button 26
        // pixels, both on the attack row's height.
        int weaponButtonX = posX + width - padX - 60;
        int weaponButtonY = rowTop + rowSpacing * 3 - 5 - parent.footerOffset + 2;
        // The frame drawn with the second color set marks the slot that action currently selects.
        if (this.action == 3) {
            Widget.drawSquareFrame(graphics, weaponButtonX, weaponButtonY, buttonSize, 5457472, 15887438, 7929856, 16160377, 16757917);
        } else {
            Widget.drawSquareFrame(graphics, weaponButtonX, weaponButtonY, buttonSize, 5457472, 16777215, 6513507, 9803157, 10987431);
        }
        // A filled slot shows a 16-pixel icon cut from the sheet at x = iconIndex << 4, for
        // example id 21 gives cell 8 and x 128. It is centered with an offset of (24 - 16) >> 1 =
        // 4. An empty slot shows its one-character label instead.
        if (this.game.equippedIds[GameScreen2.heroes[0].unitId * 3 + 1] != 0) {
            GameDisplay.drawTransformedImage(this.itemIcon,
                    iconIndex(this.game.equippedIds[GameScreen2.heroes[0].unitId * 3 + 1]) << 4, 0, 16, 16,
                    -1, false, weaponButtonX + (buttonSize - 16 >> 1), weaponButtonY + (buttonSize - 16 >> 1), graphics);
        } else {
            GameDisplay.drawShadowedString(this.weaponLabel,
                    weaponButtonX + (buttonSize - GameDisplay.cjkCharWidth >> 1),
                    weaponButtonY + (buttonSize - GameDisplay.fontHeight >> 1),
                    16777215, 0, 20, graphics);
        }
        int armorButtonX = posX + width - padX - 26;
        int armorButtonY = rowTop + rowSpacing * 3 - 5 - parent.footerOffset + 2;
        if (this.action == 5) {
            Widget.drawSquareFrame(graphics, armorButtonX, armorButtonY, buttonSize, 5457472, 15887438, 7929856, 16160377, 16757917);
        } else {
            Widget.drawSquareFrame(graphics, armorButtonX, armorButtonY, buttonSize, 5457472, 16777215, 6513507, 9803157, 10987431);
        }
        if (this.game.equippedIds[GameScreen2.heroes[0].unitId * 3] != 0) {
            GameDisplay.drawTransformedImage(this.itemIcon,
                    iconIndex(this.game.equippedIds[GameScreen2.heroes[0].unitId * 3]) << 4, 0, 16, 16,
                    -1, false, armorButtonX + (buttonSize - 16 >> 1), armorButtonY + (buttonSize - 16 >> 1), graphics);
        } else {
            GameDisplay.drawShadowedString(this.armorLabel,
                    armorButtonX + (buttonSize - GameDisplay.cjkCharWidth >> 1),
                    armorButtonY + (buttonSize - GameDisplay.fontHeight >> 1),
                    16777215, 0, 20, graphics);
        }
        // Drawn last, so the hint box sits on top of the panel.
        this.hintBox.paint(graphics);
    }

    /**
     * Fills the background 1 pixel inside the frame, outlines the frame, then fills fillWidth
     * pixels 2 pixels in. With height 6 the background is 4 pixels tall and the fill 2 pixels. The
     * light edge is outlined only when fillWidth is positive, so an empty bar shows no edge.
     */
    private static void drawBar(int x, int y, int width, int height, int fillWidth,
            int frameColor, int edgeLight, int fillColor, int edgeDark, Graphics g) {
        int innerH = height - 4;
        int innerW = width - 2;
        int bgH = height - 2;
        g.setColor(7821657);
        g.fillRect(x + 1, y + 1, innerW, bgH);
        g.setColor(5457472);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(fillColor);
        g.fillRect(x + 2, y + 2, fillWidth, innerH);
        if (fillWidth > 0) {
            g.setColor(edgeLight);
            g.drawRect(x + 1, y + 1, fillWidth + 1, innerH + 1);
        }
    }

}
