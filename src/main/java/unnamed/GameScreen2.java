package unnamed;

import efgame.GameMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2
    implements Screen, OverlayListener, Runnable
{

    private boolean active = true;
    String menuLabels[] = {
        "\u4eba\u7269", "\u7269\u54c1", "\u6280\u80fd", "\u7cfb\u7edf", "\u4fdd\u5b58", "\u52a0\u8f7d",
        "\u9009\u9879", "\u9000\u51fa", "", "", "", "", "", "", "\u58f0\u97f3-\u5df2\u5f00",
        "\u58f0\u97f3-\u5df2\u5173", "\u79fb\u52a8\u901f\u5ea6-\u6162", "\u79fb\u52a8\u901f\u5ea6-\u5feb", "", "",
        "", "", "\u4f7f\u7528", "\u4e22\u5f03", "\u88c5\u5907", "\u8d2d\u4e70", "\u653b", "\u5546", "\u7269",
        "\u72b6\u6001", "\u9632", "\u9003", "", "", "", "", "\u5f00\u901a\u53cc\u500d\u7ecf\u9a8c",
        "\u5f00\u901a\u4e09\u500d\u7ecf\u9a8c", "\u8d2d\u4e7020000G\u6e38\u620f\u5e01",
        "\u8d2d\u4e70\u907f\u602a\u6212\u6307", "\u53d6\u6d88\u4eba\u7269\u7b49\u7ea7\u9650\u5236",
        "\u7269\u54c1\u6389\u843d\u6982\u7387\u7ffb\u500d", "\u8d2d\u4e70\u901f\u5ea6\u4e4b\u978b",
        "\u89d2\u8272\u8fde\u53473\u7ea7", "\u6218\u6597\u80dc\u5229",
        "\u5f00\u901a\u65e0\u9650\u5fc3\u5251\u6280\u80fd"
    };
    GameScreen canvas;
    private GameMIDlet midlet;
    private TileMap map = null;
    private static byte mode = 0;
    public static int screenWidth;
    public static int screenHeight;
    public static int cameraX;
    public static int cameraY;
    private ChatLog menu = null;
    private Resources battle;
    private ShopMenu battleSettings;
    Graphics graphics = null;
    static ItemRecord heroes[];
    private byte rawData[];
    byte partySize = 1;
    private byte itemSlots[] = new byte[128];
    byte effects[] = new byte[128];
    byte itemCounts[] = new byte[64];
    private byte buffSlots[] = new byte[64];
    byte altBuffer[] = new byte[64];
    private int cache[];
    private byte battleBuffer[];
    int gold[] = new int[128];
    byte cards[] = new byte[12];
    static private byte currentSlot = -1;
    static String labels[] = {
        "\u65E0", "\u65E0", "\u65E0"
    };
    // [0] bit 0: sound on, [4]: move speed, [5]/[6]: option flags
    static byte saveHeader[] = {
        17, 0, 0, 0, 2, 0, 0
    };
    public static boolean audioReady = false;
    public static StringBuffer messageBuffer = new StringBuffer();
    public static String lastMessage;
    public static Byte byteCache[];
    static private byte cursorX;
    static private byte cursorY2 = -1;
    static private String cachedPath;
    private String gameName = "jingwu";
    private boolean inBattle2;
    int frameCounter = 0;
    private boolean disposed;
    private byte levelCode = 12;
    byte dirIndex;
    private boolean dirty;
    private ItemPanel dialog;
    public static boolean debugMode = false;
    /**
     * Six CJK character widths plus 30. With a width of 12 this gives 102.
     */
    public static int maxHp = 30 + 4 * GameScreen.cjkCharWidth + 2 * GameScreen.cjkCharWidth;
    public static int panelHeight = GameScreen.lineHeight;
    static private byte tutorialStage;
    static private Vector effectQueue = null;
    public static boolean reloadRequested = false;
    private byte selected = -1;
    private int cursorIndex;
    private boolean loading;
    private int selectedSlot = -1;
    private Unit activeUnit;
    byte actionState;
    byte actionTimer;
    Sprite activeEffect;
    private long frameStart;
    private long frameDuration;
    private int selectedIndex;
    private int menuIndex = 0;
    private boolean finished;
    private ItemData2 cutscene;
    private boolean exitFlag = false;
    private byte inputIndex = 0;
    private byte currentSkillId;
    private byte actionTable[][] = {
        {0}, {1}, {0}, {2}, {4, 8}, {0}, {4}, {1, 2, 8}, {80, 84, 83, 81}, {0}, {81, 2},
        {84, 80, 16, 2}, {4, 2, 4, 8, 80, 81}, {1, 83, 84, 80, 2, 1}, {0}
    };
    private byte keyCodes[] = {
        1, 2, 4, 8, 80, 81, 83, 84, 16
    };
    private byte groupTable[][] = {
        {2}, {4, 5}, {7, 8, 9}, {11, 12, 13, 14}
    };
    private byte keyProgress[];
    private byte expBase[] = {
        20, 30, 40, 50, 60
    };
    private boolean finished2;
    private int warmupFrames;
    private int totalFrames;
    private int frameCount;
    private byte keyOffsets[] = {
        0, -49, 28, -39, 44, -16, 44, 16, 28, 39, 0, 49
    };
    private byte keyOffset;
    private byte prevState = 0;
    private byte animCounter = 0;
    boolean lastAttackCrit;
    private long animTime;
    static private Unit mainSprite;
    private byte difficulty = 2;
    private byte cellSize = 32;
    private int bannerOffsetLeft;
    private int bannerOffsetRight;
    private int barLeftX;
    private int barRightX;
    private String labels2[];
    private byte linesStatus = -1;
    private long lastRefresh;
    private String tipTexts[] = {
        "\u8865\u7ed9\u836f\u54c1\u53ef\u4ee5\u4ece\u6742\u8d27\u5e97\u6216\u9152\u9986\u8d2d\u4e70", "\u4f7f\u7528\u6b66\u5668\u80fd\u5927\u5927\u63d0\u9ad8\u4e2a\u4eba\u6218\u6597\u529b", "\u4f7f\u7528\u7384\u51a5\u77f3\u80fd\u63d0\u5347\u6280\u80fd\u7b49\u7ea7", "\u4f7f\u7528\u88c5\u5907\u80fd\u51cf\u5c11\u6218\u6597\u65f6\u6240\u53d7\u5230\u7684\u4f24\u5bb3", "\u6b66\u5668\u3001\u88c5\u5907\u53ef\u4ee5\u4ece\u5546\u5e97\u8d2d\u4e70"
    };
    private static int imageLoaded = -1;
    private static Image background;
    private static int digitWidth = 5;
    private static int digitHeight = 8;
    private static int fadeStep;
    private int cursorY3;
    boolean busy;
    private int onCompleteAction = 0;
    private byte lastKey;
    private byte keyBuffer[] = new byte[10];
    private Vector dialogLines = null;
    private Hashtable lookupTable;
    boolean inBattle = false;
    private byte exitCodeA = 5;
    private byte exitCodeB = 16;
    private byte exitCodeC = 20;
    private byte kindD = 1;
    private Image frames[];
    private Sprite effectPlayer;
    private int expBarWidth;
    private int cursor;
    private int attackTarget;
    private int defenseTarget;
    private int attackShown;
    private int cursorY;
    private int cursorW;
    private byte levelUpFlag = 0;
    private byte battleStarted;
    private Image bgImage;
    private Image bgImage2;
    private byte fadeState = 0;
    public static boolean autoBattle;
    private static boolean loaded;
    private byte colorIndex;
    int enemyCount;
    byte enemyIds[];
    private int actionCount;
    private byte hintType;
    private byte hintCount;
    private byte hintState;
    public static boolean canEscape;
    Image imgBack;
    Image bImage;
    Image imgItem;
    Image imgRight;
    Image criticalImage;
    private Image imgFrame;
    private int barWidth;
    private int barHeight;
    int barColors[];
    private Vector carriedItems;
    private Sprite cursorSprite;
    private Image barFillLeft;
    private Image barFillRight;
    private Image barShine;
    byte costIndex = 0;
    private Sprite cursorSprite2;
    private Sprite imgFrame2;
    private Image bgImage3;
    private static Image iconImages[];
    public Image logo;
    public static Image bigLogo;
    public Sprite ef23Effect;
    private Sprite ef22Effect;
    private static boolean aiEnabled = false;
    byte battleSequence[][];
    private Vector eventQueue;
    boolean running;
    private boolean locked;
    private byte iconIds[];
    private byte iconCount;
    private boolean animating;
    private byte iconSize = 30;
    /**
     * Left edges for showing one to four icons. With iconSize 30 and centre c they are c-15, c-34,
     * c-53 and c-72. iconSize must stay declared above this field, or it would still be 0 here.
     */
    private int iconXs[] = {
        (GameScreen.width >> 1) - (iconSize >> 1), (GameScreen.width >> 1) - iconSize - 4,
        (GameScreen.width >> 1) - iconSize - (iconSize >> 1) - 4 - 4,
        (GameScreen.width >> 1) - (iconSize << 1) - 8 - 4
    };
    /**
     * Leaves the icon height plus two 2-pixel margins below the icons.
     */
    private int bottomY = GameScreen.height - iconSize - 2 - 2;
    private byte pendingCommand;
    private long elapsed;
    private Unit queue[];
    static private int lastIndex;

    // Shared Byte instances for the values 0..126
    static{
    // Creates the shared Byte for every index of the 127-slot cache, two per pass.
    int length = (byteCache = new Byte[127]).length;
    // The byte counter runs 0, 2, …, 126, then wraps from 128 to -128, so the check for a value
    // below zero is what ends the loop.
    for(byte byte0 = 0; byte0 >= 0 && byte0 < length; byte0+=2)
    {
        byteCache[byte0] = new Byte(byte0);
        // Keeps the second write inside the array when the length is odd.
        if(byte0 + 1 < length)
            byteCache[byte0 + 1] = new Byte((byte)(byte0 + 1));
    }
    }

    public GameScreen2() {
        super();
        // Slot 0 stays 0 and slots 1 to 3 start at -127. loadSlot only overwrites the first
        // partySize entries.
        this.rawData = new byte[4];
        int i = 1;
        while (i < 4) {
            this.rawData[i] = -127;
            ++i;
        }
        // currentSlot is static, so a slot chosen earlier is reloaded by every new screen.
        if (currentSlot != -1) {
            this.loadSlot((int)currentSlot);
        }
        else {
            saveHeader[5] = 0;
        }
        this.active = true;
    }

    /**
     * Layout: the marker 15, a count, that many header bytes, then exactly three UTF labels. Any
     * other first byte rewrites the record from the current defaults. Errors are printed, which
     * can leave the header partly updated.
     */
    public static void loadConfig(final DataInputStream in)
    {        
        try {
            byte length;
            if ((length = in.readByte()) == 15) {
                length = in.readByte();
                for (int k = 0; k < length; ++k) {
                    saveHeader[k] = in.readByte();
                }
                int length2 = (labels = new String[3]).length;
                int n = 0;
                while (n < length2) {
                    labels[n] = in.readUTF();
                    ++n;
                }
            } else {
                saveConfig();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Writes the layout that loadConfig reads to record 1. It does not open or close a store
     * itself. The setters below open "efgame05" around each call.
     */
    private static void saveConfig() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(15);
            out.writeByte(saveHeader.length);
            for (int j = 0, length = saveHeader.length; j < length; ++j) {
                out.writeByte(saveHeader[j]);
            }
            for (int i = 0, length2 = labels.length; i < length2; ++i) {
                out.writeUTF(labels[i]);
            }
            RecordStoreUtil.writeRecord(bytes.toByteArray(), 1);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    public static boolean isSoundEnabled() {
        // The default header byte 17 has bit 0 set, so sound starts enabled.
        return (saveHeader[0] & 0x1) != 0x0;
    }
    
    public static boolean isAutoMode() {
        // Auto mode means a stored speed of exactly 8. The default of 2 is not auto.
        return saveHeader[4] == 8;
    }
    
    /**
     * b replaces the whole first header byte, not just the sound bit. With sound on and audio
     * ready, b2 picks between the last file path and the last numbered track.
     */
    public static void applyAudioSetting(final byte b, final boolean b2) {
        saveHeader[0] = b;
        RecordStoreUtil.openAndInit("efgame05", 1, null);
        saveConfig();
        RecordStoreUtil.closeStore();
        if ((saveHeader[0] & 0x1) != 0x0 && GameScreen2.audioReady) {
            if (b2) {
                playMusicFile(cachedPath, cursorY2);
            }
            else {
                playMusic(cursorX, cursorY2);
            }
        }
        else {
            MusicPlayer.stop();
        }
    }
    
    /**
     * The argument is not used. The flag is only ever set to 1 here and cleared by the constructor
     * when no slot is loaded.
     */
    private static void enableOptionFive(final byte b) {
        saveHeader[5] = 1;
        RecordStoreUtil.openAndInit("efgame05", 1, null);
        saveConfig();
        RecordStoreUtil.closeStore();
    }
    
    private static void enableOptionSix(final byte b) {
        saveHeader[6] = 1;
        RecordStoreUtil.openAndInit("efgame05", 1, null);
        saveConfig();
        RecordStoreUtil.closeStore();
    }
    
    /**
     * The speed is persisted first and then pushed to every registered unit except FixedUnit
     * instances, which keep their own speed.
     */
    public static void setMoveSpeed(final byte b) {
        saveHeader[4] = b;
        RecordStoreUtil.openAndInit("efgame05", 1, null);
        saveConfig();
        RecordStoreUtil.closeStore();
        if (Unit.unitsById != null) {
            final Enumeration elements = Unit.unitsById.elements();
            while (elements.hasMoreElements()) {
                final Unit unit;
                if (!((unit = (Unit)elements.nextElement()) instanceof FixedUnit)) {
                    unit.moveSpeed = b;
                }
            }
        }
    }
    
    /**
     * The track is remembered even while sound is off, so turning sound back on can resume it.
     * Track 3 maps to the resource "/3.mid".
     */
    public static void playMusic(final byte b, final byte b2) {
        cursorX = b;
        cursorY2 = b2;
        if ((saveHeader[0] & 0x1) != 0x0) {
            MusicPlayer.play("/" + b + ".mid", b2);
        }
    }
    
    /**
     * The path is cached even when sound is off, for the same later resume.
     */
    private static void playMusicFile(final String s, final byte b2) {
        cachedPath = s;
        cursorY2 = b2;
        if ((saveHeader[0] & 0x1) != 0x0) {
            MusicPlayer.play(s, b2);
        }
    }
    
    public static void stopMusic(final byte b) {
        MusicPlayer.stop();
    }

    /**
     * The store name is built from the game name and slot, e.g. "jingwu_slot2". A first byte other
     * than 1 marks the slot empty and clears currentSlot. The read order below must match the
     * writer field for field.
     */
    private void loadSlot(int slot) {
        try {
            RecordStoreUtil.openAndInit(gameName + "_" + "slot" + slot, 5, null);
            DataInputStream in;
            if ((in = RecordStoreUtil.readRecordStream(1)).readByte() == 1) {
                levelCode = in.readByte();
                for (int i = 0, length = itemSlots.length; i < length; i++) {
                    itemSlots[i] = in.readByte();
                }
                byte effectCount = in.readByte();
                for (int i = 0; i < effectCount; i++) {
                    effects[i] = in.readByte();
                }
                // entries of three bytes, preceded by their count
                itemCounts[0] = in.readByte();
                if (itemCounts[0] > 0) {
                    int end = (itemCounts[0] << 1) + itemCounts[0];
                    for (int i = 1; i < end; i++) {
                        if (i % 3 == 1) {
                            itemCounts[i] = in.readByte();
                            itemCounts[i + 1] = in.readByte();
                            itemCounts[i + 2] = in.readByte();
                        }
                    }
                }
                // entries of two bytes, preceded by their count
                altBuffer[0] = in.readByte();
                if (altBuffer[0] > 0) {
                    int end = altBuffer[0] << 1;
                    for (int i = 1; i < end; i++) {
                        if (i % 2 == 1) {
                            altBuffer[i] = in.readByte();
                            altBuffer[i + 1] = in.readByte();
                        }
                    }
                }
                buffSlots[0] = in.readByte();
                if (buffSlots[0] > 0) {
                    int end = buffSlots[0] << 1;
                    for (int i = 1; i < end; i++) {
                        if (i % 2 == 1) {
                            buffSlots[i] = in.readByte();
                            buffSlots[i + 1] = in.readByte();
                        }
                    }
                }
                // Game data is initialised before the remaining fields are read and before
                // restoreState runs.
                if (GameData.count() == 0) {
                    GameData.init();
                }
                // Always exactly 128 ints, regardless of content.
                for (int i = 0; i < 128; i++) {
                    gold[i] = in.readInt();
                }
                for (int i = 0, length = cards.length; i < length; i++) {
                    cards[i] = in.readByte();
                }
                // rawData holds four entries, so a stored party size above 4 cannot be read.
                partySize = in.readByte();
                for (int i = 0; i < partySize; i++) {
                    rawData[i] = in.readByte();
                }
                int cacheSize;
                // The count is read as unsigned, 0 to 255. A count of 0 keeps whatever cache was
                // there before.
                if ((cacheSize = ByteUtil.toUnsigned(in.readByte())) > 0) {
                    cache = new int[cacheSize];
                    for (int i = 0; i < cacheSize; i++) {
                        cache[i] = in.readInt();
                    }
                }
                // State is restored before the saved message screens are pushed on top of it.
                restoreState();
                byte screenCount = in.readByte();
                for (int i = 0; i < screenCount; i++) {
                    byte first = in.readByte();
                    byte second = in.readByte();
                    // The third byte of each message entry is skipped.
                    in.readByte();
                    String text = in.readUTF();
                    pushScreen(new MessageScreen(text, first, second, (byte) 0, (byte) 0, (byte) 0, false));
                }
            } else {
                currentSlot = -1;
            }
            RecordStoreUtil.closeStore();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Record 1 holds the main slot data, so extra records start at 2. Index 0 reads record 2.
     * Returns null when no slot is active or the record has one byte or fewer.
     */
    private DataInputStream readSlotRecord(byte index) {
        if (currentSlot == -1) {
            return null;
        }
        RecordStoreUtil.openAndInit(gameName + "_" + "slot" + currentSlot, 5, null);
        byte[] data = RecordStoreUtil.readRecord(index + 2);
        RecordStoreUtil.closeStore();
        if (data != null && data.length > 1) {
            return new DataInputStream(new ByteArrayInputStream(data));
        }
        return null;
    }
}
