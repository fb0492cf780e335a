/*
 * Runs the game's title screen: a one-time intro followed by a menu that shows one entry at a time
 * and is cycled with left and right. On the first run (static phase 0), setHost does all the intro
 * work itself in blocking loops that paint through canvas.drawFrame. Those loops slide in three
 * logo images with white flashes and play two short cutscenes between a hero unit and an npc unit.
 * Afterwards it frees the intro resources and sets phase to 3. From then on, draw paints the title
 * art and sets state 2, and update maps selectedIndex through menuIds to an action. The settings
 * choice opens an overlay answered through the OverlayListener callbacks, while the save list
 * blocks until the player picks an entry.
 */
package unnamed;

import efgame.GameMIDlet;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen implements Screen, OverlayListener {
    private GameDisplay canvas;
    private String[] menuItems;
    private byte[] menuIds;
    private int screenWidth;
    private int screenHeight;
    private ListMenu subMenu;
    /**
     * Static, so the highlighted entry carries over to later instances of this screen; it indexes
     * both menuItems and menuIds.
     */
    private static int selectedIndex;
    private Graphics graphics;
    private int menuCount;
    /**
     * Input gate: update handles keys only when this is 2, which draw sets once the title layout
     * is showing.
     */
    private byte state;
    private Image arrowImage;
    /**
     * Static intro progress: 0 means the intro has not run yet, 3 means it is finished and the
     * title layout may be drawn.
     */
    private static byte phase;
    /**
     * Top-left corner that centres the 240x320 background art on the current screen; shared with
     * the package.
     */
    static int bgOffsetX;
    static int bgOffsetY;
    private static boolean started;
    private String message;
    /**
     * Blink timer for the menu arrows, advanced once per draw call and kept in the range 0..16.
     */
    private int frameCounter;
    /**
     * Frame count inside the current fadeStep flash sequence; it goes back to 0 when a sequence
     * ends, so each logo image starts fresh.
     */
    private byte fadeCounter;

    // strings + story text
    private static String creditsText = "[游戏名称] 精武小子\n[开发制作] 星辰工作室\n[客服电话]+8610000000000 \n[客服邮箱]service@studio.example \n星辰工作室 玩家QQ交流群：10000001、10000002、10000003";
    /**
     * Shown by menu id 4 through showPagedText; it holds both the story summary and the control
     * help.
     */
    public static String storyText = "游戏简介：故事发生在清末侵华战争前夕，华夏大地狼烟四起。群雄割据，各自为政，可谓是内忧外患、岌岌可危。主人公二虎为渔村孤儿，因即将开战的禁海令与青梅竹马的出走铤而走险加入农民起义组织，在不断的努力下成长为精英，却又遭到一些所谓大人物嫉贤妒能的排挤……刎颈之交的背叛，恩师的横死……支撑他的信念从对恋人挚爱慢慢过渡为民族意识的觉醒。\n操作说明：\n方向键、数字键2、4、6、8：\n 光标/人物的上、左、右、下移动\n左功能键、确认键、数字键5：\n 选择/对话互动\n右功能键：取消/返回";

    // intro scene state
    static boolean busy;
    /**
     * Loaded only while the intro is being set up and set back to null when the intro ends.
     */
    static Image spriteSheet;
    static Sprite currentSprite;
    static Sprite effectSprite;
    private Unit hero;
    private Unit npc;
    private LookupTable loader = null;

    // images
    private Sprite dialogSprite;
    private Image signImage;
    private Image rightImage;
    private Image bgImage;
    private Image textImage;
    private Image backdropImage;
    /**
     * Static and set by any key press during the intro; once true, every later slideIn or
     * playScene call returns at once. This class never clears it.
     */
    private static boolean cancelled;
    /**
     * Hint meaning "press any key to skip", drawn at the bottom of every intro frame. It is set to
     * null after the intro and again in exit.
     */
    private String skipPrompt;
    static { phase = 0; started = false; }

    public MainMenuScreen() {
        this.message = "";
        this.fadeCounter = 0;
        this.skipPrompt = "按任意键跳过";
        // Example: on a 360x640 screen this gives (360-240)>>1 = 60 and (640-320)>>1 = 160; on a
        // 240x320 screen both are 0.
        bgOffsetX = (GameDisplay.screenWidth - 240) >> 1;
        bgOffsetY = (GameDisplay.screenHeight - 320) >> 1;
    }

    /**
     * Loads everything the screen needs and, on the first run, plays the whole intro before
     * returning, so the caller is blocked for the length of the intro. Any exception is printed
     * and the method stops where it failed. If that happens before the intro completes, phase
     * stays 0 and the title layout is never drawn.
     */
    public final void setHost(GameDisplay host) {
        this.canvas = host;
        this.graphics = host.getGraphics();
        this.screenWidth = GameDisplay.getScreenWidth();
        this.screenHeight = GameDisplay.getScreenHeight();
        // center menus on screens larger than the menu size
        if (host.getWidth() > ListMenu.menuWidth) {
            ListMenu.offsetX = (host.getWidth() - ListMenu.menuWidth) >> 1;
        }
        if (host.getHeight() > ListMenu.menuHeight) {
            ListMenu.offsetY = (host.getHeight() - ListMenu.menuHeight) >> 1;
        }
        host.resetSoftKeyIcons();
        try {
            Sprite.load("arrow", null, false, (byte)0);
            Sprite s = Sprite.get("arrowleft", false);
            this.arrowImage = s.getFirstImage();
            this.menuItems = new String[]{"开始游戏", "故事进度", "游戏设置", "关于我们", "游戏说明", "退出游戏"};
            // menuIds 0,1,3,5,4,6
            this.menuIds = new byte[]{0, 1, 3, 5, 4, 6};
            this.menuCount = this.menuIds.length;
            // preselect story progress if any save exists
            if (GameScreen2.saveHeader[1] != 0 || GameScreen2.saveHeader[2] != 0 || GameScreen2.saveHeader[3] != 0) {
                selectedIndex = 1;
            }
            // if first-time phase, play intro scene
            if (phase == 0) {
                Unit.forceIdle = true;
                busy = true;
                // lay out intro positions and build hero and npc
                int tilesY = GameDisplay.screenHeight >> 4;
                int baseY = ((tilesY - 6) >> 1) + 2 + 1 + 1;
                int dy = 3;
                if (GameDisplay.screenHeight < 220) { dy = 2; baseY--; }
                int tilesX = GameDisplay.screenWidth >> 4;
                int col = tilesX >> 2;
                int baseX = 2;
                if (GameDisplay.screenWidth < 200) baseX = 1;
                else if (GameDisplay.screenWidth > 300) baseX = 4;
                // For 240x320 this yields {2,11},{3,8},{3,14},{12,11},{11,8},{11,14}. Only the y
                // values of rows 0 and 3 are read below, to place the npc and the hero.
                byte[][] positions = new byte[][]{
                    {(byte)baseX, (byte)baseY},
                    {(byte)(baseX+1), (byte)(baseY - dy)},
                    {(byte)(baseX+1), (byte)(baseY + dy)},
                    {(byte)(tilesX - col), (byte)baseY},
                    {(byte)(tilesX - col - 1), (byte)(baseY - dy)},
                    {(byte)(tilesX - col - 1), (byte)(baseY + dy)}
                };
                int cols = GameDisplay.screenWidth >> 4;
                int rows = GameDisplay.screenHeight >> 4;
                spriteSheet = GameDisplay.loadImage("/sprite/00");
                Unit.unitsById = new Hashtable();
                // Grid sized rows by cols in 16-pixel tiles. playScene walks exactly tilesY by
                // tilesX cells, so both units must sit inside these bounds.
                Unit.unitGrid = new Unit[rows][cols];
                if (this.hero == null) {
                    this.loader = ItemData2.openDataFile();
                    byte[] cs = new byte[]{10,10,10,10,10,10};
                    this.hero = new ItemRecord((byte)0, "陈享", (byte)0, cs, true);
                    this.hero.hp = 10000;
                    this.hero.loadAnimSetsForState();
                    // On a 240-wide screen the hero stands at grid column (15>>1)+1 = 8 and the
                    // npc at 7-1 = 6. For a 320-high screen both are on row 12. Pixel positions
                    // are grid times 16.
                    this.hero.gridX = (GameDisplay.screenWidth >> 4 >> 1) + 1;
                    this.hero.gridY = positions[3][1] + 1;
                    this.hero.pixelX = this.hero.gridX << 4;
                    this.hero.pixelY = this.hero.gridY << 4;
                    this.hero.returnToIdle();
                    Unit.addUnit(this.hero);
                    ItemData2.loadSkills(this.hero, this.loader);
                    System.gc();
                }
                if (this.npc == null) {
                    ItemData.loadData();
                    String[] names = ItemData.findRecord(44);
                    this.npc = new ItemData((byte)44, (byte)44, names, (byte)((GameDisplay.screenWidth >> 4 >> 1) - 1), (byte)(positions[0][1] + 1), false);
                    this.npc.hp = 10000;
                    this.npc.loadAnimSetsForState();
                    this.npc.pixelX = this.npc.gridX << 4;
                    this.npc.pixelY = this.npc.gridY << 4;
                    this.npc.returnToIdle();
                    Unit.addUnit(this.npc);
                    ItemData2.loadSkills(this.npc, this.loader);
                    System.gc();
                }
                // The layout rows are dropped and collected before the backdrop image is loaded,
                // which keeps peak memory lower.
                for (int i = 0; i < positions.length; i++) positions[i] = null;
                System.gc();
                backdropImage = GameDisplay.loadImage("/0");
            }
            // UI images
            this.signImage = GameDisplay.loadImage("/cx");
            this.rightImage = GameDisplay.loadImage("/zrl");
            this.bgImage = GameDisplay.loadImage("/bg");
            this.textImage = GameDisplay.loadImage("/text");
            // audio toggle prompt at first entry
            if (!GameScreen2.audioReady) {
                if (ItemData2.showScrollText("是否要打开声音？", 3, (byte)0, (byte)1, (byte)0, host,
                        true, ListMenu.menuWidth, ListMenu.menuHeight, 0, 0, null, null, true)) {
                    GameScreen2.applyAudioSetting((byte)1, false);
                } else {
                    GameScreen2.applyAudioSetting((byte)0, false);
                }
            }
            GameScreen2.audioReady = true;
            if (GameScreen2.isSoundEnabled()) {
                GameScreen2.playMusic((byte)0, (byte)-1);
            }
            // clear soft keys
            host.setSoftKeyIcons((byte)-1, (byte)-1);
            // Intro order: logo image 1, cutscene with item 15 as the hero's turn, logo image 2,
            // cutscene with item 14 as the npc's turn, logo image 3. Each slideIn repaints the
            // earlier images at rest, so the logo builds up. After a key cancels, the remaining
            // calls return at once and control falls straight through to the cleanup.
            if (phase == 0) {
                slideIn(graphics, 1);
                playScene(graphics, 15, false);
                slideIn(graphics, 2);
                playScene(graphics, 14, true);
                slideIn(graphics, 3);
                // release intro scene resources
                if (loader != null) { loader.table.clear(); loader.table = null; loader = null; }
                hero.releaseResources();
                hero = null;
                npc = null;
                ItemData.unloadData();
                dialogSprite = null;
                Unit.clearAllUnits();
                spriteSheet = null;
                currentSprite = null;
                effectSprite = null;
                backdropImage = null;
                skipPrompt = null;
                Unit.forceIdle = false;
                if (Sprite.cache != null) {
                    Sprite.cache.clear();
                    Sprite.cache = null;
                }
                Sprite.clearAll();
                ItemData2.clearTable();
                System.gc();
                busy = false;
                // restore soft keys for menu
                host.setSoftKeyIcons((byte)0, (byte)-1);
                // State 0 keeps input off until the next draw call, which sees phase 3 and
                // switches to menu state 2.
                state = 0;
                phase = 3;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void enter() {
        canvas.setSoftKeyIcons((byte)0, (byte)-1);
    }

    /**
     * After this, draw must not run in menu state, because it reads menuItems and arrowImage,
     * which are now null.
     */
    public final void exit() {
        skipPrompt = null;
        graphics = null;

        // images
        signImage = null;
        rightImage = null;
        bgImage = null;
        textImage = null;
        backdropImage = null;
        arrowImage = null;

        if (menuItems != null) {
            for (int i = 0; i < menuItems.length; i++) {
                menuItems[i] = null;
            }
            menuItems = null;
        }
        menuIds = null;

        GameScreen2.stopMusic((byte)100);
        System.gc();
        GameScreen2.sleepMillis(20L);
    }

    /**
     * Key codes 4 and 8 step through the menu with wrap-around. Example with 6 entries: LEFT from
     * index 0 goes to 5, and RIGHT from 5 goes to 0. The pending key action is cleared after each
     * handled frame. Drawing happens on every call, whatever the state.
     */
    public final void update(int key) {
        if (state == 2) {
            if (key == 4) { // LEFT
                selectedIndex--;
                if (selectedIndex < 0) selectedIndex = menuCount - 1;
            } else if (key == 8) { // RIGHT
                selectedIndex++;
                if (selectedIndex >= menuCount) selectedIndex = 0;
            } else if (key == 16 || key == 25) { // OK
                byte selected = menuIds[selectedIndex];
                switch (selected) {
                    case 0: // START
                        GameScreen2.currentSlot = -1;
                        this.canvas.requestState((byte)4);
                        break;
                    case 1: { // LOAD
                        // Copies the three slot flags; a single non-zero flag is enough to offer
                        // all three slot labels.
                        byte[] saves = {
                            GameScreen2.saveHeader[1],
                            GameScreen2.saveHeader[2],
                            GameScreen2.saveHeader[3]
                        };
                        String[] saveNames = null;
                        for (byte s : saves) {
                            if (s != 0) {
                                saveNames = new String[]{GameScreen2.slotLabels[0], GameScreen2.slotLabels[1], GameScreen2.slotLabels[2]};
                                break;
                            }
                        }
                        if (saveNames != null) {
                            ListMenu menu = new ListMenu(this.screenWidth, saveNames.length + 1, "故事进度",
                                    saveNames, null, null, this.canvas, this, null);
                            // Subtraction binds tighter than the shift, so this is (screenWidth -
                            // menuWidth) / 2, which centres the menu horizontally.
                            menu.setPosition(this.screenWidth - Resources.menuWidth >> 1, (this.screenHeight >> 1) - (menu.getHeight() >> 1));
                            menu.setSize(Resources.menuWidth, menu.getHeight());
                            menu.setSoftKeys((byte)0, (byte)1);
                            // Returns the chosen row right away, or -1 on cancel. Row r maps to
                            // saveHeader[r + 1], and play starts only if that slot's flag is
                            // exactly 1. Example: flags {0,1,0} with the second row picked gives
                            // currentSlot 1. Picking the first row does nothing and leaves the
                            // menu open.
                            byte sel = menu.waitForSelection(false, menu, this.canvas, false);
                            if (sel != -1 && GameScreen2.saveHeader[sel + 1] == 1) {
                                GameScreen2.currentSlot = sel;
                                this.canvas.requestState((byte)4);
                            }
                        } else {
                            // With no saves at all, story progress behaves like start game.
                            GameScreen2.currentSlot = -1;
                            this.canvas.requestState((byte)4);
                        }
                        break;
                    }
                    case 3: { // SETTINGS
                        // These values come back from getSelectedValue in onOpen: 0 toggles sound
                        // and 1 toggles movement speed.
                        byte[] values = {0, 1};
                        String[] labels = {GameScreen2.isSoundEnabled() ? "声音-已开" : "声音-已关",
                                GameScreen2.isAutoMode() ? "移动速度-快" : "移动速度-慢"};
                        this.subMenu = new ListMenu(this.screenWidth, values.length + 1, "系统选项",
                                labels, null, values, this.canvas, this, null);
                        this.subMenu.setPosition(ListMenu.offsetX,
                                (this.screenHeight >> 1) - (this.subMenu.getHeight() >> 1));
                        this.subMenu.setSize(ListMenu.menuWidth, this.subMenu.getHeight());
                        this.subMenu.setListener(this);
                        this.subMenu.setSoftKeys((byte)0, (byte)1);
                        this.canvas.showOverlay(this.subMenu);
                        break;
                    }
                    case 4: // STORY
                        GameDisplay.clearKeyAction();
                        this.canvas.resetSoftKeyIcons();
                        // The soft-key icons are cleared before the paged text and restored
                        // afterwards, and pending input is dropped first so the confirm key does
                        // not also page the text.
                        this.canvas.showPagedText(storyText, 60L);
                        this.canvas.setSoftKeyIcons((byte)0, (byte)1);
                        break;
                    case 5: // ABOUT
                        GameDisplay.clearKeyAction();
                        this.canvas.resetSoftKeyIcons();
                        this.canvas.showPagedText(creditsText, 60L);
                        this.canvas.setSoftKeyIcons((byte)0, (byte)1);
                        break;
                    case 6: // EXIT
                        // Exit only raises GameMIDlet.exitRequested after the confirmation returns
                        // true; declining leaves the menu unchanged.
                        if (ItemData2.showScrollText("你确定要退出游戏吗？", 3, (byte)0, (byte)1, (byte)0,
                                                       this.canvas, true, ListMenu.menuWidth, ListMenu.menuHeight, 0, 0, null, null, true)) {
                            GameMIDlet.exitRequested = true;
                        }
                        break;
                    default:
                        break;
                }
            }
            GameDisplay.clearKeyAction();
        }
        draw(graphics);
    }

    /**
     * Repaints from black every frame. The title art uses MIDP anchors: 20 is TOP|LEFT, 24 is
     * TOP|RIGHT, and 17 is TOP|HCENTER. The right image's right edge therefore sits 110 pixels
     * right of centre, and the text image is centred one pixel left of centre.
     */
    public final void draw(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (message != null) {
            GameDisplay.drawShadowedString(message, screenWidth >> 1, screenHeight - GameDisplay.fontHeight - 2, 0xFFFFFF, 0, 0x11, graphics);
        }
        // frameCounter cycles 1..16 and then 0, which is 17 values. The arrows show for the 8
        // values below 8 and hide for the other 9, so they blink.
        if (++frameCounter > 16) frameCounter = 0;
        // after all three tokens shown, render the title layout
        if (GameScreen2.audioReady && phase == 3) {
            graphics.drawImage(bgImage, bgOffsetX, bgOffsetY, 20);
            graphics.drawImage(rightImage, (GameDisplay.screenWidth >> 1) + 110, (GameDisplay.screenHeight >> 1) - 130, 24);
            graphics.drawImage(signImage, (GameDisplay.screenWidth >> 1) - 113, (GameDisplay.screenHeight >> 1) - 147, 20);
            graphics.drawImage(textImage, (GameDisplay.screenWidth >> 1) - 1, (GameDisplay.screenHeight >> 1) + 6, 17);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            state = 2; // MENU
            GameDisplay.clearKeyAction();
            if (GameDisplay.keyAction != 16 && GameDisplay.keyAction != 25) {
                canvas.setSoftKeyIcons((byte)0, (byte)-1);
            }
        }
        if (state == 2) {
            // selected menu item with blinking left/right hint arrows.
            GameDisplay.drawShadowedString(menuItems[selectedIndex], screenWidth >> 1,
                    screenHeight - 28 - GameDisplay.fontHeight, 0x790000, 0xFFFFFF, 0x11, graphics);
            // Each arrow uses the left half of arrowImage's width. The two are placed to flank a
            // centred label four CJK characters wide, which matches every menu entry. Example with
            // width 240 and cjkCharWidth 12: ((240-48)>>1)-12-5 = 79 for the left arrow and
            // 120+24+12-5 = 151 for the right one.
            if (frameCounter < 8) {
                GameDisplay.drawTransformedImage(arrowImage, 0, 0,
                        arrowImage.getWidth() >> 1, arrowImage.getHeight(), -1, false,
                        ((screenWidth - (GameDisplay.cjkCharWidth << 2) >> 1) - GameDisplay.cjkCharWidth) - 5,
                        screenHeight - 28 - GameDisplay.fontHeight, graphics);
                GameDisplay.drawTransformedImage(arrowImage, 0, 0,
                        arrowImage.getWidth() >> 1, arrowImage.getHeight(), -5, false,
                        ((screenWidth >> 1) + (GameDisplay.cjkCharWidth << 1) + GameDisplay.cjkCharWidth) - 5,
                        screenHeight - 28 - GameDisplay.fontHeight, graphics);
            }
        }
    }

    /** 8-frame white flash to transition between logo tokens. */
    private boolean fadeStep(Graphics g, int color, int token) {
        // Called once per frame, it returns false eight times and true on the ninth call. On calls
        // 1, 4 and 7 it flashes the screen white and repaints the logo images placed so far, so a
        // full sequence gives three flashes over nine frames.
        if (++fadeCounter > 8) { fadeCounter = 0; return true; }
        if (fadeCounter != 1 && fadeCounter != 4 && fadeCounter != 7) return false;
        // every 3 frames fill white and redraw partial state
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // token decides how many tokens are repainted over the white flash: 1 repaints one, 3
        // repaints all three.
        switch (token) {
            case 1: g.drawImage(rightImage, (GameDisplay.screenWidth >> 1) + 110, (GameDisplay.screenHeight >> 1) - 130, 24); break;
            case 2: g.drawImage(rightImage, (GameDisplay.screenWidth >> 1) + 110, (GameDisplay.screenHeight >> 1) - 130, 24);
                    g.drawImage(signImage, (GameDisplay.screenWidth >> 1) - 113, (GameDisplay.screenHeight >> 1) - 147, 20); break;
            case 3: g.drawImage(rightImage, (GameDisplay.screenWidth >> 1) + 110, (GameDisplay.screenHeight >> 1) - 130, 24);
                    g.drawImage(signImage, (GameDisplay.screenWidth >> 1) - 113, (GameDisplay.screenHeight >> 1) - 147, 20);
                    g.drawImage(textImage, (GameDisplay.screenWidth >> 1) - 1, (GameDisplay.screenHeight >> 1) + 6, 17); break;
            default: break;
        }
        return false;
    }

    // ===================================================================
    // OverlayListener
    // ===================================================================

    public final void onOpen(Widget widget) {
        // Handles a confirmed row from the settings overlay. It applies the toggle for that row's
        // value and relabels the row. It then always drops the overlay and restores the soft keys,
        // so each choice closes the menu. Events from any widget other than subMenu are ignored,
        // including the save list, which also registers this screen.
        if (widget == subMenu) {
            if (subMenu.getSelectedValue() == 0) {
                if (GameScreen2.isSoundEnabled()) {
                    GameScreen2.applyAudioSetting((byte)0, false);
                    subMenu.setItem("声音-已关", subMenu.getSelectedIndex(true));
                } else {
                    GameScreen2.applyAudioSetting((byte)1, false);
                    subMenu.setItem("声音-已开", subMenu.getSelectedIndex(true));
                }
            } else if (subMenu.getSelectedValue() == 1) {
                if (GameScreen2.isAutoMode()) {
                    // Speed 4 is paired with the slow label and 8 with the fast label; the current
                    // state is read from isAutoMode.
                    GameScreen2.setMoveSpeed((byte)4);
                    subMenu.setItem("移动速度-慢", subMenu.getSelectedIndex(true));
                } else {
                    GameScreen2.setMoveSpeed((byte)8);
                    subMenu.setItem("移动速度-快", subMenu.getSelectedIndex(true));
                }
            }
            subMenu = null;
            canvas.closeOverlay();
            GameDisplay.clearKeyAction();
            canvas.setSoftKeyIcons((byte)0, (byte)-1);
        }
    }

    /**
     * Cancelling the settings overlay closes it without changing any setting.
     */
    public final void onClose(Widget widget) {
        if (widget == subMenu) {
            subMenu = null;
            canvas.closeOverlay();
            GameDisplay.clearKeyAction();
            canvas.setSoftKeyIcons((byte)0, (byte)-1);
        }
    }

    /**
     * Update events from the overlay are handled exactly like a confirmed choice.
     */
    public final void onUpdate(Widget widget) {
        onOpen(widget);
    }

    public final void onShow() {
    }

    public final void onHide() {
    }

    public final void resetState() {
        MainMenuScreen.busy = false;
        // Bit 0 of saveHeader[0] decides whether the music player is stopped when this screen is
        // reset.
        if ((GameScreen2.saveHeader[0] & 1) != 0) {
            MusicPlayer.stop();
        }
    }

    // ===================================================================
    // intro scene
    // ===================================================================
    /** Intro cutscene animations for hero and npc. */
    private void playScene(Graphics g, int itemId, boolean npcTurn) {
        // Plays one cutscene and returns once the item sprite has reached its last frame and both
        // units are back in action state 0. With npcTurn false, the npc first plays the ef22
        // sprite at its spot and is hidden before the item animation starts. With npcTurn true,
        // the hero does the same unless item types 1, 3, 6 or 10 hide it at once.
        if (cancelled) return;
        busy = true;
        int tilesX = GameDisplay.screenWidth >> 4;
        int tilesY = GameDisplay.screenHeight >> 4;
        Unit.forceIdle = true;
        ItemData2 item = ItemData2.findSkill((byte)itemId);

        if (npcTurn) {
            // The acting unit is given a pending position two tiles beside it and one tile down:
            // to the right for the npc, to the left for the hero.
            int startX = npc.pixelX + TileMap.tileWidth + TileMap.tileWidth;
            int startY = (npc.gridY << 4) + TileMap.tileHeight;
            npc.setPendingPos(startX, startY);
        } else {
            int startX = hero.pixelX - TileMap.tileWidth - TileMap.tileWidth;
            int startY = (hero.gridY << 4) + TileMap.tileHeight;
            hero.setPendingPos(startX, startY);
        }

        if (item.typeId == 1) item.slot = 1;
        // The previous item sprite is released and collected before the new one is loaded, so two
        // item sprites are never held at once.
        currentSprite = null;
        item.sprite = null;
        System.gc();
        item.loadSprite();
        currentSprite = item.sprite;

        int stepCount = 0;
        if (effectSprite == null) {
            Sprite.load("ef23", null, false, (byte)0);
            effectSprite = Sprite.get("ef23_0", false);
        }
        effectSprite.setFrame((byte)0);

        if (dialogSprite == null) {
            Sprite.load("ef22", null, false, (byte)0);
            dialogSprite = Sprite.get("ef22_0", false);
        }
        dialogSprite.setFrame((byte)0);

        byte lastFrame = 0;
        if (npcTurn) {
            if (item.typeId == 1 || item.typeId == 3 || item.typeId == 6 || item.typeId == 10) {
                hero.visible = false;
            } else {
                hero.actionState = 93; hero.currentAnim = hero.animSets[6]; hero.currentAnim.setFrame((byte)0);
                npc.canMove = false;
            }
        } else {
            npc.actionState = 93;
            hero.canMove = false;
        }

        boolean done = false;
        while (!done) {
            g.setColor(0);
            g.fillRect(0, 0, GameDisplay.screenWidth, GameDisplay.screenHeight);
            // Any key cancels the whole intro, returning without resetting Unit.forceIdle; setHost
            // restores it.
            if (GameDisplay.getKeyAction() != 0) {
                cancelled = true;
                item.sprite = null;
                return;
            }
            g.drawImage(backdropImage, bgOffsetX, bgOffsetY, 20);
            // While either unit is in action state 93, the backdrop is blacked out again, so only
            // the units and the ef22 sprite show on those frames.
            if (hero.actionState == 93 || npc.actionState == 93) {
                g.setColor(0);
                g.fillRect(0, 0, GameDisplay.screenWidth, GameDisplay.screenHeight);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            for (int y = 0; y < tilesY; y++) {
                for (int x = 0; x < tilesX; x++) {
                    if (Unit.unitGrid[y][x] != null && Unit.unitGrid[y][x].visible) {
                        Unit.unitGrid[y][x].drawUnit(g);
                    }
                }
            }
            // These frames skip the item animation and the 10 ms pause and loop straight back. The
            // hero's turn here ends only when the ef22 sprite has finished and the hero's own
            // animation has brought actionState back to 0.
            if (npcTurn && hero.actionState == 93) {
                hero.updateAnimation();
                if (dialogSprite.isFinished()) {
                    if (hero.actionState == 0) { hero.visible = false; npc.canMove = true; }
                } else {
                    dialogSprite.paint((hero.gridX << 4) + (TileMap.tileWidth >> 1),
                                      (hero.gridY << 4) + TileMap.tileHeight + (TileMap.tileHeight >> 1), g);
                    dialogSprite.tick(90);
                }
                GameDisplay.drawOutlinedString(skipPrompt, GameDisplay.screenWidth >> 1,
                        GameDisplay.screenHeight - GameDisplay.fontHeight - 2, 0xFFFFFF, 0, 0x11, g);
                canvas.drawFrame();
                continue;
            }
            if (npc.actionState == 93) {
                if (dialogSprite.isFinished()) {
                    npc.visible = false; hero.canMove = true; npc.actionState = 0;
                } else {
                    dialogSprite.paint((npc.gridX << 4) - (TileMap.tileWidth >> 1),
                                      (npc.gridY << 4) + TileMap.tileHeight + (TileMap.tileHeight >> 1), g);
                    dialogSprite.tick(90);
                }
                GameDisplay.drawOutlinedString(skipPrompt, GameDisplay.screenWidth >> 1,
                        GameDisplay.screenHeight - GameDisplay.fontHeight - 2, 0xFFFFFF, 0, 0x11, g);
                canvas.drawFrame();
                continue;
            }
            Unit.runAllAnimations();
            // A hit fires once on each item frame flagged 1. lastFrame stops the same frame from
            // firing twice when the item stays on it across several loop passes. Each hit also
            // rewinds effectSprite to frame 0.
            if (item.sprite.frame < item.sprite.frameCount &&
                item.sprite.flags[item.sprite.frame] == 1 && lastFrame != item.sprite.frame) {
                if (npcTurn) {
                    stepCount++;
                    // From the item.layer-th step on, types 2, 5, 9 and 14 make the npc jump
                    // instead of walk. firstHit is used as a one-shot flag.
                    if (stepCount >= item.layer && (item.typeId == 2 || item.typeId == 5 ||
                                                    item.typeId == 9 || item.typeId == 14)) {
                        npc.firstHit = true;
                    }
                    npc.currentAnim = npc.animSets[1];
                    if (npc.firstHit) { npc.startJump(12, 2); npc.firstHit = false; }
                    else npc.startBounce(9, false);
                    npc.playingHitEffect = true;
                } else {
                    hero.currentAnim = hero.animSets[1];
                    if (hero.firstHit) { hero.startJump(12, 2); hero.firstHit = false; }
                    else hero.startBounce(9, false);
                    hero.playingHitEffect = true;
                }
                if (effectSprite != null) effectSprite.setFrame((byte)0);
                lastFrame = item.sprite.frame;
            }
            // On the item's last frame, the unit hidden earlier is made visible again.
            if (item.sprite.frame == item.sprite.frameCount - 1) {
                if (npcTurn) hero.visible = true; else npc.visible = true;
            }
            // The item advances until its last frame. After that the loop keeps drawing until both
            // units report action state 0, then pauses for 100 ms and exits.
            if (item.sprite.frame < item.sprite.frameCount - 1) {
                item.animate(90);
            } else if (npc.actionState == 0 && hero.actionState == 0) {
                done = true;
                GameScreen2.sleepMillis(100L);
            }
            GameDisplay.drawOutlinedString(skipPrompt, GameDisplay.screenWidth >> 1,
                    GameDisplay.screenHeight - GameDisplay.fontHeight - 2, 0xFFFFFF, 0, 0x11, g);
            canvas.drawFrame();
            GameScreen2.sleepMillis(10L);
        }
        Unit.forceIdle = false;
    }

    /** Slide a logo token into place. */
    private void slideIn(Graphics g, int token) {
        // Moves one logo image 24 pixels per 30 ms frame until it reaches its rest position, then
        // runs the fadeStep flashes and pauses for 300 ms. Example for 240x320: image 1 starts at
        // x -10 and reaches 230 after 10 steps. Image 2 goes from 247 to 7 in 10 steps. Image 3
        // goes from y 333 to 165 in 7 steps and is then clamped to 166.
        if (cancelled) return;
        int x = 0, y = 0;
        switch (token) {
            case 1: x = -10; y = (GameDisplay.screenHeight >> 1) - 130; break;
            case 2: x = GameDisplay.screenWidth + 7; y = (GameDisplay.screenHeight >> 1) - 147; break;
            case 3: x = GameDisplay.screenWidth >> 1; y = GameDisplay.screenHeight + 13; break;
            default: break;
        }
        boolean done = false;
        while (!done) {
            g.setColor(0);
            g.fillRect(0, 0, GameDisplay.screenWidth, GameDisplay.screenHeight);
            // Any key marks the whole intro as cancelled; setHost then skips the remaining steps
            // and goes straight to cleanup.
            if (GameDisplay.getKeyAction() != 0) { cancelled = true; return; }
            g.drawImage(bgImage, bgOffsetX, bgOffsetY, 20);
            switch (token) {
                case 1: g.drawImage(rightImage, x, y, 24);
                        if (x < (GameDisplay.screenWidth >> 1) + 110) x += 24;
                        else { x = (GameDisplay.screenWidth >> 1) + 110;
                               // When fadeStep reports the flash sequence done, continue jumps to
                               // the loop test, which now sees done and leaves without drawing the
                               // hint or another frame.
                               if (fadeStep(g, 16777215, token)) { GameScreen2.sleepMillis(300L); done = true; continue; } }
                        break;
                case 2: g.drawImage(rightImage, (GameDisplay.screenWidth >> 1) + 110, (GameDisplay.screenHeight >> 1) - 130, 24);
                        g.drawImage(signImage, x, y, 20);
                        if (x > (GameDisplay.screenWidth >> 1) - 113) x -= 24;
                        else { x = (GameDisplay.screenWidth >> 1) - 113;
                               if (fadeStep(g, 16777215, token)) { GameScreen2.sleepMillis(300L); done = true; continue; } }
                        break;
                case 3: g.drawImage(rightImage, (GameDisplay.screenWidth >> 1) + 110, (GameDisplay.screenHeight >> 1) - 130, 24);
                        g.drawImage(signImage, (GameDisplay.screenWidth >> 1) - 113, (GameDisplay.screenHeight >> 1) - 147, 20);
                        g.drawImage(textImage, (GameDisplay.screenWidth >> 1) - 1, y, 17);
                        if (y > (GameDisplay.screenHeight >> 1) + 6) y -= 24;
                        else { y = (GameDisplay.screenHeight >> 1) + 6;
                               if (fadeStep(g, 16777215, token)) { GameScreen2.sleepMillis(300L); done = true; continue; } }
                        break;
                default: break;
            }
            GameDisplay.drawOutlinedString(skipPrompt, GameDisplay.screenWidth >> 1,
                    GameDisplay.screenHeight - GameDisplay.fontHeight - 2, 0xFFFFFF, 0, 0x11, g);
            canvas.drawFrame();
            GameScreen2.sleepMillis(30L);
        }
    }
}
