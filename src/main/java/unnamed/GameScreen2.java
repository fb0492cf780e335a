/*
 * Runs the game's main screen. It holds the party, inventory and script state, loads field maps
 * and battle maps, draws both and dispatches menu commands. Settings live in the static saveHeader
 * and slotLabels and go to record 1 of a settings store through saveConfig, while each save slot
 * is its own store written by saveSlot and read by loadSlot and loadMap. update is the per-frame
 * entry: on the field it moves the leader and runs map events, and with autoBattle set it runs the
 * next unit's turn. Most animations block, looping draw, canvas.drawFrame and sleepMillis until
 * they finish.
 */
package unnamed;

import efgame.GameMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2
    implements Screen, OverlayListener, Runnable
{

    /**
     * When false, handleTask and canAdvance return true without doing anything, update's key 64
     * only clears the pending key, and the (3, 2) soft key pair is never set by enter or loadMap.
     */
    private boolean active = true;
    /**
     * Labels indexed by command code: lookupNames maps each command byte to the entry at that
     * index, so the order must stay aligned with the cases in handleCommand. For example code 3
     * titles the submenu of codes 4 to 7, and codes 14 to 17 are the sound and speed entries of
     * the settings menu.
     */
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
    GameDisplay canvas;
    private GameMIDlet midlet;
    private TileMap map = null; //战场地形背景类
    private static byte mode = 0;
    public static int screenWidth; //单图屏幕宽度
    public static int screenHeight; //单图屏幕高度
    public static int cameraX; //摄像头x坐标
    public static int cameraY; //摄像头y坐标
    private ChatLog chatLog = null;
    private Resources battle;
    private ShopMenu shopMenu;
    Graphics graphics = null; //画布对象
    /**
     * Party members in slot order, with slot 0 the leader the field camera follows. It is static,
     * so it outlives a screen; loadMap builds it only while it is null, which is how a load or
     * exit forces a fresh read from the slot's records.
     */
    static ItemRecord heroes[];
    // ids of the heroes in the party, by slot
    private byte partyIds[]; //队员编号，用作记录索引
    /**
     * Number of filled entries in heroes and partyIds. Every party loop stops here, and addHero
     * puts the next member at this index before raising it.
     */
    byte partySize = 1; //队伍大小，以队员数量进行计量
    /**
     * Script variables read and written through stateEquals, isStateBelow, setState, setFlag,
     * rollRandom and the choice dialogs, and saved whole (128 bytes) in every slot. Indices 0, 120
     * and 121 are also read here for the battle tutorial, the push mini-game tutorial and the
     * doubled drop chance.
     */
    private byte scriptFlags[] = new byte[128];
    /**
     * Active effect ids packed from the front, with 0 marking the end. updateEffect appends at the
     * first 0 and removes by shifting the rest left, and saveSlot writes only the bytes before the
     * first 0.
     */
    byte effects[] = new byte[128];
    /**
     * updateKillCount stops at 30 entries, and 1 + 30 × 3 = 91 is exactly this array's length, so
     * the cap keeps every entry in range.
     */
    byte killCounts[] = new byte[91]; //下标0为条目数，其后每3个字节一组，首字节为敌人类型，次字节为击杀计数
    // [count, unitId, buff, unitId, buff, ...]
    private byte buffSlots[] = new byte[64];
    /**
     * updateTally and the removal code keep at most 30 entries here, so with the count byte the
     * used part ends at index 60 of 64.
     */
    byte killTallies[] = new byte[64]; //下标0为条目数，其后每2个字节一组：敌人类型及记录值
    /**
     * Each int packs the map index in the top byte, x and y in the next two and a flag in the low
     * byte. Flags 1 and 2 mark spots already picked up by pickUp, 1 also swapping the tile, and 17
     * marks cells whose map enemy addTarget must not spawn again.
     */
    private int mapTriggers[]; //地图触发器数据
    /**
     * One-byte holder for a unit id set by isAdjacentTo with mark 0; addTarget refuses to spawn
     * that id. loadMap replaces it with a fresh zero byte only when the map number changes.
     */
    private byte battleBuffer[];
    /**
     * Index 0 is money; every other index is an item type id as used by EquipTemplate.getTemplate.
     * saveSlot and loadSlot always move all 128 ints.
     */
    int itemCounts[] = new int[128]; //道具数量
    byte equippedIds[] = new byte[12]; //队员装备，每人3格
    /**
     * -1 means no slot is in use: the constructor then starts a new game, readSlotRecord returns
     * null, and saveSlot creates a new store instead of migrating an existing one.
     */
    static byte currentSlot = -1; //当前载入，覆盖用的
    /**
     * Shown as the three entries of the save and load menus; saveSlot replaces an entry with the
     * time of the save and loadConfig reads them back from the settings record.
     */
    static String slotLabels[] = {
        "\u65E0", "\u65E0", "\u65E0"
    }; //日期数据显示
    // [0] bit 0: sound on, [4]: move speed, [5]/[6]: option flags
    static byte saveHeader[] = {
        17, 0, 0, 0, 2, 0, 0
    };
    /**
     * applyAudioSetting restarts music after sound is switched on only while this is true.
     */
    public static boolean audioReady = false;
    /**
     * Shared scratch buffer for messages and sprite names. Every user clears it with delete before
     * appending, so its content cannot be relied on across a call that builds another message.
     */
    public static StringBuffer messageBuffer = new StringBuffer();
    public static String lastMessage;
    /**
     * Filled by the static block with one Byte for each value from 0 to 126.
     */
    public static Byte byteCache[];
    /**
     * musicTrack, musicLoop and musicPath remember the last request, so applyAudioSetting can
     * restart either the numbered track or the file with the same loop value once sound comes back
     * on.
     */
    static private byte musicTrack;
    static private byte musicLoop = -1;
    static private String musicPath;
    /**
     * Prefix of the per-slot record store names, built as gameName, an underscore, "slot" and the
     * slot number.
     */
    private String gameName = "jingwu";
    /**
     * Set by loadMap and resetMap and cleared by startBattle when a battle begins.
     */
    private boolean onFieldMap;
    int frameCounter = 0;
    /**
     * Set by releaseAll; the next loadMap then reloads the leader's animation sets and clears it
     * again.
     */
    static boolean disposed;
    /**
     * Map that setHost loads when no map exists yet. loadSlot overwrites it with the saved map
     * index, which the load command then passes to loadMap.
     */
    private byte startMapIndex = 12;
    /**
     * Current map number. saveSlot stores it, and it fills the top byte of mapTriggers and
     * onCompleteAction codes. Map 12 gets special handling: a new leader starts at level 30 there
     * and battles on it use fixed skill lists.
     */
    byte mapIndex;
    /**
     * When true, draw paints the chat log and keeps the flag only while the log still holds
     * messages.
     */
    private boolean dirty;
    private ItemPanel dialog;
    /**
     * Raised while runBattleTurn shows the skill menu and lowered when the turn's menu loop ends.
     */
    public static boolean debugMode = false;
    /**
     * Width of each skill bar in runBattleTurn: 30 px plus six CJK character widths, since 4 + 2
     * widths are added.
     */
    public static int panelWidth = 30 + 4 * GameDisplay.cjkCharWidth + 2 * GameDisplay.cjkCharWidth;
    public static int panelHeight = GameDisplay.fontHeight;
    /**
     * Battle tutorial progress: 0 not yet shown, 1 the player must pick the first skill, 2 waiting
     * for the first combo key, 3 finished. drawKeyPrompt and performSkill drop it back to 1 after
     * a wrong key or a timeout.
     */
    static private byte tutorialStage;
    static private Vector effectQueue = null;
    /**
     * When set, update clears the leader's pending text, Unit.targetFound, the pending key and
     * effectQueue before handling field input.
     */
    public static boolean reloadRequested = false;
    private byte selected = -1;
    private int cursorIndex;
    private boolean loading;
    private int selectedSlot = -1;
    private Unit activeUnit; //当前使用技能的单位
    /**
     * Screen-effect state set by performSkill when a hit lands: 3 together with map.flashRed for
     * skills of speed 3, and 2 together with map.screenShake for speed 2, each with a timer of 4.
     */
    byte actionState;
    byte actionTimer;
    Sprite activeEffect; //技能效果动画
    private long frameStart;
    private long frameDuration; //本帧耗时
    private int selectedIndex; //当前连招组在groupTable中的下标
    private int menuIndex = 0; //连招中当前的招式序号
    private boolean finished; //为true时显示按键提示
    private ItemData2 nextComboSkill; //连招的下一个技能
    private boolean exitFlag = false; //本招按键输入已完成
    private byte inputIndex = 0; //输入连击前进的索引下标
    private byte currentSkillId; //当前正在使用技能的id
    //连招按键序列，按技能id索引
    private byte actionTable[][] = {
        {0}, {1}, {0}, {2}, {4, 8}, {0}, {4}, {1, 2, 8}, {80, 84, 83, 81}, {0}, {81, 2},
        {84, 80, 16, 2}, {4, 2, 4, 8, 80, 81}, {1, 83, 84, 80, 2, 1}, {0}
    };
    /**
     * performSkill shuffles these nine keys and copies the first row-length of them over
     * actionTable[currentSkillId], so each row keeps its length while its keys change on every
     * cast.
     */
    private byte keyCodes[] = {
        1, 2, 4, 8, 80, 81, 83, 84, 16
    }; //打乱后填入actionTable的按键
    /**
     * Each row is one combo chain of skill ids. runBattleTurn stores the chosen menu row in
     * selectedIndex, and performSkill walks that row with menuIndex; row 1 chains skills 4 and 5.
     */
    private byte groupTable[][] = {
        {2}, {4, 5}, {7, 8, 9}, {11, 12, 13, 14}
    }; //连招组，元素为技能id
    private byte keyProgress[]; //每个已输入按键的动画帧
    /**
     * Not read by the battle code shown; exit drops it with the other tables.
     */
    private byte expBase[] = {
        20, 30, 40, 50, 60
    };
    private boolean correctKeyEntered; //已有正确的按键输入
    /**
     * performSkill sets warmupFrames to (3 × sprite frames − totalFrames) / 3, at least 0. With 30
     * settle frames for a hero and a 45-frame sprite, totalFrames is 75 and warmupFrames is 20.
     */
    private int warmupFrames;
    private int totalFrames; //总帧数
    private int frameCount;
    /**
     * Six (x, y) pairs around the unit; pair k is read at index (k + keyOffset) << 1 and the byte
     * after it.
     */
    private byte keyOffsets[] = {
        0, -49, 28, -39, 44, -16, 44, 16, 28, 39, 0, 49
    }; //按键提示相对单位的坐标偏移(x, y)
    /**
     * Set to (6 − row length) >> 1, so a 2-key row starts at pair 2 and a 6-key row at pair 0,
     * which centres the prompts among the six positions.
     */
    private byte keyOffset; //按键位置表的起始偏移，使按键居中
    private byte prevState = 0; //1表示输入失败（按错或超时）
    private byte animCounter = 0; //按键标识图片对应的索引，有9张图
    boolean lastAttackCrit;
    private long animTime;
    /**
     * Static holder for addHeroHp's lookup; it keeps the last hero found until the next call
     * resets it to null.
     */
    static private Unit matchedHero;
    /**
     * Only used as difficulty + cellSize + 4, which gives the skill menu a y argument of 38 before
     * setPosition moves it.
     */
    private byte difficulty = 2;
    private byte cellSize = 32;
    /**
     * Scroll positions of the shine image across the left and right halves of the battle info bar.
     * draw moves them one px a frame, two on screens wider than 240, and wraps them back when they
     * reach the centre.
     */
    private int bannerOffsetLeft;
    private int bannerOffsetRight;
    private int barLeftX;
    private int barRightX;
    /**
     * tipLines holds the current loading tip wrapped to the screen; linesStatus 0 with lastRefresh
     * lets drawMessageBar pick and wrap a new random tip every 500 ms.
     */
    private String tipLines[];
    private byte linesStatus = -1;
    private long lastRefresh;
    /**
     * Loading-screen tips; drawMessageBar picks one at random.
     */
    private String tipTexts[] = {
        "\u8865\u7ed9\u836f\u54c1\u53ef\u4ee5\u4ece\u6742\u8d27\u5e97\u6216\u9152\u9986\u8d2d\u4e70", "\u4f7f\u7528\u6b66\u5668\u80fd\u5927\u5927\u63d0\u9ad8\u4e2a\u4eba\u6218\u6597\u529b", "\u4f7f\u7528\u7384\u51a5\u77f3\u80fd\u63d0\u5347\u6280\u80fd\u7b49\u7ea7", "\u4f7f\u7528\u88c5\u5907\u80fd\u51cf\u5c11\u6218\u6597\u65f6\u6240\u53d7\u5230\u7684\u4f24\u5bb3", "\u6b66\u5668\u3001\u88c5\u5907\u53ef\u4ee5\u4ece\u5546\u5e97\u8d2d\u4e70"
    };
    /**
     * drawNumber loads the /num0 strip into background once and derives digitWidth as its width /
     * 11 and digitHeight as its height.
     */
    private static int imageLoaded = -1;
    private static Image background;
    private static int digitWidth = 5;
    private static int digitHeight = 8;
    /**
     * Frame counter shared by playIntro, playOutro and drawWipe; the wipe boxes grow or shrink
     * with it.
     */
    private static int fadeStep;
    private int wipeStage;
    /**
     * Cleared by loadMap; isUnitAt matches only while it is true.
     */
    boolean busy;
    /**
     * Packed map, x, y and flag 17 code, in the mapTriggers layout, set by isAdjacentTo and
     * selectTarget(byte) from the unit's spawn cell.
     */
    private int onCompleteAction = 0;
    /**
     * Facing stored by the map-change startBattle and applied to the leader before the next map
     * loads.
     */
    private byte lastKey;
    /**
     * Battle ids for random encounters. startBattle(-1) picks one of the ten slots at random, and
     * a slot holding 0 means no battle this time.
     */
    private byte encounterIds[] = new byte[10];
    /**
     * Item ids queued by addShopItem for the next openShop, which reads them and then drops the
     * list.
     */
    private Vector shopStock = null;
    /**
     * Records of heroes who left the party, keyed by Byte unit id. saveSlot writes them to the
     * slot and addHero restores them; a save or a load drops the table.
     */
    private Hashtable departedHeroes;
    boolean inBattle = false;
    /**
     * battleId values handled apart: runBattleTurn gives all four the (0, 1) soft keys and no
     * service menu on cancel, and showDefeat resets the map for the first three instead of
     * offering task 27.
     */
    private byte exitCodeA = 5;
    private byte exitCodeB = 16;
    private byte exitCodeC = 20;
    private byte kindD = 1;
    // 胜利动画用的图片数组
    private Image frames[];
    /**
     * Level-up sprite that renderTitle paints above the leader once levelUpFlag is 1.
     */
    private Sprite effectPlayer;
    /**
     * expBarWidth is the last computed experience bar length of the victory tally.
     */
    private int expBarWidth;
    /**
     * Victory tally: each *Reward total is counted up by its *Shown counter, one unit per 30 ms
     * tick in renderTitle, and each tick also applies that unit to the leader.
     */
    private int expReward;
    private int hpReward;
    private int mpReward;
    private int hpRewardShown;
    private int mpRewardShown;
    private int expRewardShown;
    /**
     * Set to 1 the first time the tally causes a level-up, which starts the level-up sprite.
     */
    private byte levelUpFlag = 0;
    /**
     * 1 while the victory tally is shown, which makes draw call renderTitle instead of the battle
     * scene; resetMap sets it back to 0.
     */
    private byte battleStarted;
    private Image winTopImage;
    private Image winBottomImage;
    private byte fadeState = 0;
    /**
     * True while a battle is running: draw, update and enter take their battle paths, and several
     * menus offer different entries.
     */
    public static boolean autoBattle;
    /**
     * True between the two startBattle calls: the first records battleId, and update's next call
     * builds the battle.
     */
    private static boolean loaded;
    /**
     * Id of a record in /w.dat, looked up by findWarRecord when the battle is built.
     */
    private byte battleId;
    /**
     * update calls showVictory when this reaches 0; performSkill, handleTask and checkBattleEnd
     * lower it as enemies fall.
     */
    int enemyCount; //敌方单位的数量
    byte enemyIds[]; //敌方单位id的列表
    /**
     * Living party members in battle. It sizes target arrays, and update calls showDefeat when it
     * reaches 0.
     */
    private int actionCount; //我方单位数量
    /**
     * Leader cell and facing saved when a battle starts; resetMap puts the leader back there
     * afterwards.
     */
    private byte savedHeroGridX;
    private byte savedHeroGridY;
    private byte savedHeroDirection;
    /**
     * Taken from byte 4 of the war record; tryEscape refuses to run when it is false.
     */
    public static boolean canEscape;
    /**
     * Digit strips for drawDigits: imgBack draws the leader's hp text and bImage the mp text and
     * the victory tallies.
     */
    Image imgBack;
    Image bImage;
    Image imgItem;
    Image imgRight;
    Image criticalImage;
    private Image imgFrame;
    /**
     * Sums of the experience and pointsValue of the enemies startBattle creates; showVictory pays
     * them out and resetMap zeroes them.
     */
    private int battleExp;
    private int battleGold;
    /**
     * One int per party member, sized by startBattle. showVictory and performSkill both take the
     * largest entry, at least 1; showVictory prints it as a round count when it is 3 or more.
     */
    int barColors[];
    /**
     * Drop item ids of every enemy in the battle, one element per listed drop; showVictory counts
     * duplicates to raise that item's drop chance.
     */
    private Vector carriedItems;
    private Sprite cursorSprite;
    private Image barFillLeft;
    private Image barFillRight;
    private Image barShine;
    byte costIndex = 0;
    private Sprite keyHintSprite; //按键提示动画
    private Sprite arrowKeySprite; //指向键
    private Image keyIconImage; //按键图标
    /**
     * Portraits of the turn-order row, kept parallel to iconIds; insertByInitiative,
     * playRemoveAnimation and removeIcons always move both together.
     */
    private static Image iconImages[];
    public Image logo;
    public static Image bigLogo;
    public Sprite ef23Effect;
    private Sprite ef22Effect; //瞬移特效
    private static boolean aiEnabled = false;
    /**
     * Row 0 to 2 cells hold enemies on the left and rows 3 to 5 the party on the right, so
     * selectTarget(0, 2) and selectTarget(3, 5) walk one side each.
     */
    byte battleSequence[][]; //格坐标表，[i][0]为x，[i][1]为y
    /**
     * Units given a path by queueMove; processTurns waits until none has forcedMove left, then
     * resets their step and drops the list.
     */
    private Vector eventQueue;
    /**
     * True while processTurns is waiting for queued moves.
     */
    boolean running;
    /**
     * Pause state for onHide and onShow, so each acts once per hide or show.
     */
    private boolean locked;
    /**
     * Turn order by unit id with iconCount entries in use: slot 0 acts next and
     * playRemoveAnimation rotates it to the end after each turn, and -1 marks an empty slot.
     */
    private byte iconIds[];
    private byte iconCount;
    /**
     * True while the icon row is animated by playRemoveAnimation or removeIcons, so draw skips its
     * own copy of the row.
     */
    private boolean animating;
    /**
     * Side of each turn-order icon; iconXs and bottomY below are computed from it when the screen
     * is constructed.
     */
    private byte iconSize = 30;
    /**
     * Row start x for 1 to 4 icons, indexed by iconCount − 1; each extra icon moves the start half
     * an icon plus 4 px left so the row stays centred. On a 240-px screen one icon starts at 105
     * and two at 86.
     */
    private int iconXs[] = {
        (GameDisplay.screenWidth >> 1) - (iconSize >> 1), (GameDisplay.screenWidth >> 1) - iconSize - 4,
        (GameDisplay.screenWidth >> 1) - iconSize - (iconSize >> 1) - 4 - 4,
        (GameDisplay.screenWidth >> 1) - (iconSize << 1) - 8 - 4
    };
    /**
     * Top of the icon row: an icon height plus 4 px above the bottom edge.
     */
    private int bottomY = GameDisplay.screenHeight - iconSize - 2 - 2;
    /**
     * Blink counter for the selected icon's bevel: one colour for values 0 to 9, the other for 10
     * to 19, then it wraps to 0.
     */
    private byte pendingCommand;
    /**
     * Time of the last renderTitle tick, which advances the reward counters at most once per 30
     * ms.
     */
    private long elapsed;
    /**
     * Units trailing the leader on the field, in order; each follows the one before it through
     * targetId, and the first follows the leader.
     */
    private Unit followers[];
    /**
     * Static so it survives screen rebuilds; saveSlot writes this many followers and clearQueue
     * sets it back to 0.
     */
    static private int followerCount;
    /**
     * scrollMessage moves text SCROLL_SPEED px a frame and waits SCROLL_SPEED ms between frames,
     * and holds the centred text for SETTLE_DELAY ms.
     */
    private static final int SCROLL_SPEED=20;
    private static final int SETTLE_DELAY=500;
    boolean hideDamage;

    // Shared Byte instances for the values 0..126
    static{
    // Two entries are filled per pass. After 126 the byte index wraps to −128, and index >= 0 is
    // what stops the loop there.
    int length = (byteCache = new Byte[127]).length;
    for(byte index = 0; index >= 0 && index < length; index+=2)
    {
        byteCache[index] = new Byte(index);
        if(index + 1 < length)
            byteCache[index + 1] = new Byte((byte)(index + 1));
    }
    }

    /**
     * Marks party slots 1 to 3 empty with −127. With a slot chosen it loads that slot's shared
     * record (members come later through loadMap); for a new game it clears saveHeader[5], the
     * experience multiplier term used by showVictory.
     */
    public GameScreen2() {
        super();
        this.partyIds = new byte[4];
        int i = 1;
        while (i < 4) {
            this.partyIds[i] = -127;
            ++i;
        }
        if (currentSlot != -1) {
            this.loadSlot((int)currentSlot);
        }
        else {
            saveHeader[5] = 0;
        }
        this.active = true;
    }

    /**
     * Reads the settings record: a marker byte 15, a header length, that many saveHeader bytes,
     * then three UTF slot labels. Any other first byte means no valid settings were stored, so the
     * current defaults are written instead.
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
                int labelCount = (slotLabels = new String[3]).length;
                int n = 0;
                while (n < labelCount) {
                    slotLabels[n] = in.readUTF();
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
     * Writes the same layout loadConfig reads into record 1 of whatever store is open; every
     * caller opens the settings store first and closes it afterwards.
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
            for (int i = 0, labelCount = slotLabels.length; i < labelCount; ++i) {
                out.writeUTF(slotLabels[i]);
            }
            RecordStoreUtil.writeRecord(bytes.toByteArray(), 1);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    public static boolean isSoundEnabled() {
        return (saveHeader[0] & 0x1) != 0x0;
    }
    
    /**
     * True when the stored move speed is 8, the value handleCommand 16 sets; 17 sets it back to 4.
     */
    public static boolean isAutoMode() {
        return saveHeader[4] == 8;
    }
    
    /**
     * soundFlags replaces the whole first header byte, not just the sound bit. With sound on and
     * audio ready, fromFile picks between the last file path and the last numbered track.
     */
    public static void applyAudioSetting(final byte soundFlags, final boolean fromFile) {
        saveHeader[0] = soundFlags;
        // saveConfig writes into the current store, so the settings store is opened around it.
        RecordStoreUtil.openAndInit("efgame05", 1, null);
        saveConfig();
        RecordStoreUtil.closeStore();
        if ((saveHeader[0] & 0x1) != 0x0 && GameScreen2.audioReady) {
            if (fromFile) {
                playMusicFile(musicPath, musicLoop);
            }
            else {
                playMusic(musicTrack, musicLoop);
            }
        }
        else {
            MusicPlayer.stop();
        }
    }
    
    /**
     * Sets saveHeader[5] to 1 and stores it, which raises showVictory's experience multiplier from
     * 1 to 2 and hides entry 36 in showValueAddedMenu.
     */
    private static void enableOptionFive(final byte b) {
        saveHeader[5] = 1;
        RecordStoreUtil.openAndInit("efgame05", 1, null);
        saveConfig();
        RecordStoreUtil.closeStore();
    }
    
    /**
     * Sets saveHeader[6] to 1 and stores it, which hides entry 41 in showValueAddedMenu.
     */
    private static void enableOptionSix(final byte b) {
        saveHeader[6] = 1;
        RecordStoreUtil.openAndInit("efgame05", 1, null);
        saveConfig();
        RecordStoreUtil.closeStore();
    }
    
    /**
     * The speed is persisted first and then pushed to every registered unit except SkillUnit
     * instances, which keep their own speed.
     */
    public static void setMoveSpeed(final byte speed) {
        saveHeader[4] = speed;
        RecordStoreUtil.openAndInit("efgame05", 1, null);
        saveConfig();
        RecordStoreUtil.closeStore();
        if (Unit.unitsById != null) {
            final Enumeration elements = Unit.unitsById.elements();
            while (elements.hasMoreElements()) {
                final Unit unit;
                if (!((unit = (Unit)elements.nextElement()) instanceof SkillUnit)) {
                    unit.moveStep = speed;
                }
            }
        }
    }
    
    /**
     * Track and loop are remembered even with sound off, so switching sound on later can restart
     * them; the file played is /track.mid.
     */
    public static void playMusic(final byte track, final byte loop) {
        musicTrack = track;
        musicLoop = loop;
        if ((saveHeader[0] & 0x1) != 0x0) {
            MusicPlayer.play("/" + track + ".mid", loop);
        }
    }
    
    /**
     * Remembers the path and loop the same way playMusic does, for applyAudioSetting to replay.
     */
    private static void playMusicFile(final String path, final byte loop) {
        musicPath = path;
        musicLoop = loop;
        if ((saveHeader[0] & 0x1) != 0x0) {
            MusicPlayer.play(path, loop);
        }
    }
    
    public static void stopMusic(final byte b) {
        MusicPlayer.stop();
    }

    /**
     * Reads record 1 of the slot's store in exactly the order saveSlot writes it: marker 1, map
     * index, 128 flag bytes, effects, the three counted tables, 128 item ints, 12 equipment bytes,
     * party ids, map triggers and followers. Party members themselves are in records 2 + id and
     * are read later by loadMap. A wrong marker clears currentSlot so play continues as a new
     * game.
     */
    private void loadSlot(int slot) {
        try {
            RecordStoreUtil.openAndInit(gameName + "_" + "slot" + slot, 5, null);
            DataInputStream in;
            if ((in = RecordStoreUtil.readStream(1)).readByte() == 1) {
                startMapIndex = in.readByte();
                for (int i = 0, length = scriptFlags.length; i < length; i++) {
                    scriptFlags[i] = in.readByte();
                }
                // Only effectCount bytes are read, matching saveSlot, which wrote the entries
                // before the first 0.
                byte effectCount = in.readByte();
                for (int i = 0; i < effectCount; i++) {
                    effects[i] = in.readByte();
                }
                // entries of three bytes, preceded by their count
                killCounts[0] = in.readByte();
                if (killCounts[0] > 0) {
                    // (n << 1) + n is 3n, so with 2 entries end is 6 and i takes 1 and 4, filling
                    // killCounts[1..6].
                    int end = (killCounts[0] << 1) + killCounts[0];
                    for (int i = 1; i < end; i++) {
                        if (i % 3 == 1) {
                            killCounts[i] = in.readByte();
                            killCounts[i + 1] = in.readByte();
                            killCounts[i + 2] = in.readByte();
                        }
                    }
                }
                // entries of two bytes, preceded by their count
                killTallies[0] = in.readByte();
                if (killTallies[0] > 0) {
                    // With 3 entries end is 6, so i takes 1, 3 and 5 and fills killTallies[1..6].
                    int end = killTallies[0] << 1;
                    for (int i = 1; i < end; i++) {
                        if (i % 2 == 1) {
                            killTallies[i] = in.readByte();
                            killTallies[i + 1] = in.readByte();
                        }
                    }
                }
                // Same two-byte layout: (unit id, icon id) pairs that addSkillUnit and setUnitIcon
                // consult.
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
                // clearQueue runs.
                if (EquipTemplate.getTemplateCount() == 0) {
                    EquipTemplate.loadTemplates();
                }
                // All 128 item counts are always stored, so the read length is fixed.
                for (int i = 0; i < 128; i++) {
                    itemCounts[i] = in.readInt();
                }
                for (int i = 0, length = equippedIds.length; i < length; i++) {
                    equippedIds[i] = in.readByte();
                }
                // partyIds holds four entries, so a stored party size above 4 cannot be read.
                partySize = in.readByte();
                for (int i = 0; i < partySize; i++) {
                    partyIds[i] = in.readByte();
                }
                int cacheSize;
                // The count is read as unsigned, 0 to 255. A count of 0 keeps whatever mapTriggers was
                // there before.
                if ((cacheSize = Node.toUnsignedInt(in.readByte())) > 0) {
                    mapTriggers = new int[cacheSize];
                    for (int i = 0; i < cacheSize; i++) {
                        mapTriggers[i] = in.readInt();
                    }
                }
                // The follower queue is emptied before the saved followers are queued again.
                clearQueue();
                // This local count shadows the static followerCount, which addUnit raises as each
                // follower is queued again.
                byte followerCount = in.readByte();
                for (int i = 0; i < followerCount; i++) {
                    byte unitId = in.readByte();
                    byte second = in.readByte();
                    // The third byte of each follower entry is skipped.
                    in.readByte();
                    String name = in.readUTF();
                    // Followers are rebuilt from id, second byte and name only; layoutQueue later
                    // moves them from cell (0, 0) to cells around the leader.
                    addUnit(new Pursuer(name, unitId, second, (byte) 0, (byte) 0, (byte) 0, false));
                }
            } else {
                // Not a valid save: clearing currentSlot makes loadMap create a fresh leader
                // instead of reading member records.
                currentSlot = -1;
            }
            RecordStoreUtil.closeStore();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            RecordStoreUtil.closeStore();
        }
    }

    /**
     * Returns the record of hero index (record index + 2) from the current slot, or null when no
     * slot is active or the record holds one byte or less; addHero treats null as a hero never
     * saved.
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

	/**
	 * Writes the whole game to slot's store: record 1 holds the shared state in the order loadSlot
	 * reads it, and each party member and departed hero gets record 2 + unitId. The settings store
	 * then marks the slot used and labels it with the time. An occupied slot asks before
	 * overwriting, and answer 1 returns without saving.
	 */
	private void saveSlot(int slot) {

		if (saveHeader[slot + 1] == 1 && showConfirm("\u4f60\u786e\u5b9a\u8981\u8986\u76d6\u539f\u6765\u7684\u8bb0\u5f55\u5417?", (byte) 0, (byte) 1, true, true, true) == 1) {
			return;
		}

		// A new game opens and fills a new store, a save to another slot migrates the loaded
		// slot's store to the new name, and a save to the same slot reopens it.
		try {
			// 打开或迁移存档槽的记录
			if (currentSlot == -1) {
				Node.class.getClass();
				RecordStoreUtil.openAndFill(gameName + "_" + "slot" + slot, 5);
			} else if (currentSlot != slot) {
				RecordStoreUtil.migrate(gameName + "_" + "slot" + currentSlot, gameName + "_" + "slot" + slot);
			} else {
				RecordStoreUtil.openAndInit(gameName + "_" + "slot" + slot, 5, null);
			}

			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			
			DataOutputStream out;
			(out = new DataOutputStream(buffer)).writeByte(1);
			
			// The current map, which loadSlot reads back into startMapIndex.
			out.writeByte(this.mapIndex);

			int itemLength = this.scriptFlags.length;
			for (int i = 0; i < itemLength; i++) {
				out.writeByte(this.scriptFlags[i]);
			}

			// Effects are written only up to the first 0, matching the count loadSlot reads.
			byte effectCount = 0;
			for (int i = 0, length = effects.length; i < length && effects[i] != 0; i++) {
				effectCount++;
			}
			out.writeByte(effectCount);
			for (int i = 0, length = effects.length; i < length && effects[i] != 0; i++) {
				out.writeByte(effects[i]);
			}

			// killCounts[0] counts three-byte entries. With a count of 2 the limit is 6, so i
			// takes 1 and 4 and writes killCounts[1..6].
			out.writeByte(this.killCounts[0]);
			if (this.killCounts[0] > 0) {
				for (int i = 1, count = this.killCounts[0] + (this.killCounts[0] << 1); i < count; i++) {
					if (i % 3 == 1) {
						out.writeByte(this.killCounts[i]);
						out.writeByte(this.killCounts[i + 1]);
						out.writeByte(this.killCounts[i + 2]);
					}
				}
			}

			// killTallies[0] counts two-byte entries. With a count of 3 the limit is 6, so i takes
			// 1, 3 and 5 and writes killTallies[1..6].
			out.writeByte(this.killTallies[0]);
			if (this.killTallies[0] > 0) {
				for (int i = 1, count = this.killTallies[0] << 1; i < count; i++) {
					if (i % 2 == 1) {
						out.writeByte(this.killTallies[i]);
						out.writeByte(this.killTallies[i + 1]);
					}
				}
			}

			// buffSlots pairs are written with the same stride as killTallies above.
			out.writeByte(this.buffSlots[0]);
			if (this.buffSlots[0] > 0) {
				for (int i = 1, j = this.buffSlots[0] << 1; i < j; i++) {
					if (i % 2 == 1) {
						out.writeByte(this.buffSlots[i]);
						out.writeByte(this.buffSlots[i + 1]);
					}
				}
			}

			// Always 128 ints, the fixed length loadSlot expects.
			for (int i = 0, j = 128; i < j; i++) {
				out.writeInt(this.itemCounts[i]);
			}

			int cardLength = this.equippedIds.length;
			for (int i = 0; i < cardLength; i++) {
				out.writeByte(this.equippedIds[i]);
			}

			// 队伍数据
			out.writeByte(this.partySize);
			// These ids pick the member records on load (2 + partyIds[i]), so partyIds[i] must match
			// heroes[i].unitId.
			for (int i = 0; i < this.partySize; i++) {
				out.writeByte(this.partyIds[i]);
			}

			// The count goes into one byte that loadSlot reads as unsigned, so 0 to 255 triggers
			// round-trip; 0 also stands for no triggers.
			if (this.mapTriggers == null) {
				out.writeByte(0);
			} else {
				out.writeByte(Node.toSignedByte(this.mapTriggers.length));
				int cacheLength = this.mapTriggers.length; 
				for (int i = 0; i < cacheLength; i++) {
					out.writeInt(this.mapTriggers[i]);
				}
			}
			
			// Each follower takes id, rank, spriteId and name; loadSlot skips the third byte and
			// passes rank as the second constructor argument.
			out.writeByte(followerCount);
			for (int i = 0; i < followerCount; i++) {
				out.writeByte(this.followers[i].unitId);
				out.writeByte(this.followers[i].rank);
				out.writeByte(this.followers[i].spriteId);
				out.writeUTF(this.followers[i].unitName);
			}

			// 写入第一条记录
			RecordStoreUtil.writeRecord(buffer.toByteArray(), 1);

			// Only slots 0 to partySize − 1 are written, each under its own unit id.
			for(int i = 0; i < partySize; i++) {
				ByteArrayOutputStream buffer2 = new ByteArrayOutputStream();
				DataOutputStream out2 = new DataOutputStream(buffer2);
				heroes[i].writeToStream(out2);
				RecordStoreUtil.writeRecord(buffer2.toByteArray(), 2 + heroes[i].unitId);
			}

			// Departed heroes get records too, so a later addHero can find them in the slot
			// through readSlotRecord.
			if (departedHeroes != null) {
				for (Enumeration enumeration = departedHeroes.elements(); enumeration.hasMoreElements();) {
					ItemRecord record = (ItemRecord)enumeration.nextElement();
					ByteArrayOutputStream buffer2 = new ByteArrayOutputStream();
					record.writeToStream(new DataOutputStream(buffer2));
					RecordStoreUtil.writeRecord(buffer2.toByteArray(), 2 + record.unitId);
				}
			}

			RecordStoreUtil.closeStore();

			// saveHeader[1..3] are the used flags of slots 0 to 2; saveConfig below stores them
			// with the labels.
			saveHeader[slot + 1] = 1;
			RecordStoreUtil.openAndInit("efgame05", 1, null);
			Calendar calendar;
			// Calendar fields 1, 2, 5, 11, 12 and 13 are year, month (0-based, hence + 1), day,
			// hour, minute and second.
			String year = String.valueOf((calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"))).get(1));
			String month = String.valueOf(calendar.get(2) + 1);
			String day = String.valueOf(calendar.get(5));
			String hour = String.valueOf(calendar.get(11));
			String minute = String.valueOf(calendar.get(12));
			String second = String.valueOf(calendar.get(13));
			
			// The label is hour:minute:second followed by year-month-day with no zero padding, so
			// a save at 14:05:09 starts with 14:5:9.
			String stamp = hour + ":" + minute + ":" + second + " ";
			if (calendar.get(2) + 1 <= 9 && calendar.get(5) <= 9) {
				stamp = stamp + year + "-" + month + "-" + day;
			} else if (calendar.get(2) + 1 > 9 && calendar.get(5) > 9) {
				stamp = stamp + year + "-" + month + "-" + day;
			} else if (calendar.get(2) + 1 <= 9 && calendar.get(5) > 9) {
				stamp = stamp + year + "-" + month + "-" + day;
			} else if (calendar.get(2) + 1 > 9 && calendar.get(5) <= 9) {
				stamp = stamp + year + "-" + month + "-" + day;
			}

			slotLabels[slot] = stamp;
			// saveConfig is static; it writes into the settings store opened above.
			this.saveConfig();
			RecordStoreUtil.closeStore();
			this.showConfirm("\u8bb0\u5f55\u5df2\u7ecf\u4fdd\u5b58!", (byte) 0, (byte) -1, true, true, true);
			// currentSlot moves to the new slot only after a complete save, so the next save to it
			// reopens the store instead of migrating.
			GameScreen2.currentSlot = (byte) slot;
		} catch (Exception error) {
			error.printStackTrace();
		} finally {
			RecordStoreUtil.closeStore();
		}
	}

	/**
	 * Binds the screen to its canvas and does one-time setup: graphics, screen size, chat log,
	 * move speed 4 (which is also stored), item templates and, when no map exists yet, the start
	 * map. It then places Resources' view and sets ListMenu's width from it.
	 */
	public final void setHost(GameDisplay host) {
		this.canvas = host;
		this.graphics = host.getGraphics();
		this.midlet = (GameMIDlet)host.getMidlet();
		GameScreen2.screenWidth = GameDisplay.getScreenWidth();
		GameScreen2.screenHeight = GameDisplay.getScreenHeight();
		this.chatLog = new ChatLog(host);
		setMoveSpeed((byte) 4);
		if (EquipTemplate.getTemplateCount() == 0) {
			EquipTemplate.loadTemplates();
		}

		if (this.map == null) {
			this.loadMap(this.startMapIndex, false);
		}

		host.resetSoftKeyIcons();
		host.setSoftKeyIcons((byte) 3, (byte) 2);
		Resources.viewX = GameScreen2.screenWidth - Resources.viewWidth >> 1;
		// The view is centred across, and vertically as if the screen were 320 px high, then moved
		// down 60 px; a 320-px screen gets viewY 60.
		Resources.viewY = (GameScreen2.screenHeight - 320 >> 1) + 60;
		ListMenu.menuWidth = Resources.viewWidth;
	}

	/**
	 * Each id must be a valid menuLabels index; the names come back in the same order as the ids.
	 */
	private String[] lookupNames(byte[] ids) {
		String[] names;
		int length = (names = new String[ids.length]).length;
		for (int i = 0; i < length; i++) {
			names[i] = menuLabels[ids[i]];
		}

		return names;
	}

	/**
	 * Builds the six-byte stat block for a unit type at a level: [0] level, [1..3] base value plus
	 * level − 1, [4] base plus level / 5, and [5] set to 1 only at level 1. At level 30 with base
	 * values 10, 12, 8 and 5 that gives 39, 41, 37 and 11. Values are narrowed to bytes.
	 */
	private static byte[] createUnitStats(int unitType, int level) {
		byte[] stats;
		(stats = new byte[6])[0] = (byte) level;
		stats[1] = (byte) (Unit.baseStatTable[unitType][0] + stats[0] - 1);
		stats[2] = (byte) (Unit.baseStatTable[unitType][1] + stats[0] - 1);
		stats[3] = (byte) (Unit.baseStatTable[unitType][2] + stats[0] - 1);
		stats[4] = (byte) (Unit.baseStatTable[unitType][3] + stats[0] / 5);
		if (stats[0] == 1) {
			stats[5] = 1;
		}

		return stats;
	}

	/**
	 * Reads /w.dat, a count byte followed by 8-byte records, and returns the first record whose
	 * byte 0 is id. startBattle uses byte 1 as the battle map, 2 the music track, 3 the enemy
	 * count, 4 the escape flag and 5 onward the enemy types. null comes back when nothing matches
	 * or the read fails.
	 */
	private byte[] findWarRecord(int id) {
		DataInputStream stream = null;
		try {
			byte count;
			byte[][] records = new byte[count = (stream = new DataInputStream(this.getClass().getResourceAsStream("/w.dat"))).readByte()][8];
			int idx = 0;
			while(true) {
				if (idx >= count) {
					break;
				}

				stream.read(records[idx]);
				if (id != records[idx][0]) {
					idx++;
					continue;
				}

				System.out.println("id: " + id);
				System.out.println("warID: " + idx);
				return records[idx];
			}
		} catch (Exception err) {
			err.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (Exception err) {
				err.printStackTrace();
			}
		}

		return null;
	}

	private int getViewHeight() {
		if (this.onFieldMap) {
			return GameScreen2.screenHeight;
		}
		return GameScreen2.screenHeight;
	}

	/**
	 * Switches the field to map mapId: runs its script file, builds the TileMap, registers the
	 * leader and followers, applies saved tile changes and runs the enter events. The party is
	 * created only while heroes is null, either as a new leader or by reading every member from
	 * records 2 + partyIds[i] of the current slot.
	 */
	private void loadMap(byte mapId, boolean force) {
		// A new map gets a fresh zero byte, so a unit id blocked on the previous map can spawn
		// again.
		if (mapId != this.mapIndex) {
			this.battleBuffer = null;
			this.battleBuffer = new byte[1];
		}

		MusicPlayer.stop();
		GameScreen2.cameraX = 0;
		GameScreen2.cameraY = 0;
		this.mapIndex = mapId;
		this.onFieldMap = true;
		this.canvas.resetSoftKeyIcons();
		MapScript.load("/map/s" + mapId + ".dat", this);
		TileMap.resetView();
		if (this.map != null) {
			this.map.release();
			this.map = null;
		}

		TileMap.animFrames = null;
		this.map = new TileMap(Integer.toString(mapId), this);
		GameScreen2.effectQueue = null;
		GameDisplay.clearKeyAction();
		System.gc();
		sleepMillis(50L);
		Unit.setGameCanvas(this);
		Unit.setGameMap(this.map);
		System.gc();
		sleepMillis(50L);
		if (GameScreen2.heroes == null) {
			GameScreen2.heroes = new ItemRecord[4];
			if (GameScreen2.currentSlot == -1) {
				try {
					byte[] stats;
					// Map 12 starts the leader at level 30; createUnitStats sets stats[5] only at
					// level 1, so it is forced to 1 here.
					if (this.mapIndex == 12) {
						(stats = createUnitStats(0, 30))[5] = 1;
					} else {
						stats = createUnitStats(0, 1);
					}

					heroes[0] = new ItemRecord((byte) 0, "\u4e8c\u864e", (byte) 0, stats, true);
					// A new leader starts at grid cell (7, 7) facing direction 1.
					heroes[0].gridX = 7;
					heroes[0].gridY = 7;
					heroes[0].direction = 1;
					heroes[0].updateScreenPos();
				} catch (Exception error) {
					error.printStackTrace();
				}
			} else {
				//从选中的存档读取队员信息
				try {
					RecordStoreUtil.openAndInit(this.gameName + "_" + "slot" + GameScreen2.currentSlot, 5, null);
					// partyIds comes from loadSlot, so the slot's shared record must already be
					// read when this branch runs.
					for(int i = 0; i < partySize; i++) {
						DataInputStream stream = RecordStoreUtil.readStream(2 + this.partyIds[i]);
						heroes[i] = new ItemRecord(stream, i == 0);
					}

					RecordStoreUtil.closeStore();
				} catch (Exception error) {
					error.printStackTrace();
				}
			}
		}

		TileMap.initBuffer();
		heroes[0].updateScreenPos();
		TileMap.centerOn(heroes[0]);
		// disposed is set by releaseAll after the sprites were cleared, so the leader's animation
		// sets are rebuilt before use.
		if (this.disposed) {
			heroes[0].reloadAnimSets();
			heroes[0].setAnimState(heroes[0].direction);
			this.disposed = false;
		}

		Unit.addUnit(heroes[0]);

		// Followers are placed and triggers applied before the enter events run, so the scripts
		// see the finished map.
		this.layoutQueue(true);
		this.applyTriggers();

		if (heroes[0].bImage != null) {
			heroes[0].bImage = null;
		}

		MapScript.runEnterEvents((byte) 0);
		this.busy = false;
		if (this.active) {
			this.canvas.setSoftKeyIcons((byte) 3, (byte) 2);
		} else {
			this.canvas.setSoftKeyIcons((byte) 3, (byte) -1);
		}
	}

	//地图触发器设置：每项的高8位为地图编号，低8位为1时更换该格图块
	private void applyTriggers() {
		if (this.mapTriggers != null && this.mapTriggers.length > 0) {
			for (int i = 0, length = this.mapTriggers.length; i < length; i++) {
				if (this.mapTriggers[i] >>> 24 == this.mapIndex && (this.mapTriggers[i] & 255) == 1) {
					// Bytes 2 and 1 give the tile cell; a trigger of 0x0C050701 on map 12 swaps
					// tile (5, 7) for map.lastTileIndex.
					TileMap.setTile(Node.toUnsignedInt(this.mapTriggers[i] >> 16 & 255), Node.toUnsignedInt(this.mapTriggers[i] >> 8 & 255), map.lastTileIndex);
				}
			}

		}
	}

	/**
	 * Frees the images, sprites and units, then rebuilds the current map. The leader's gridX, gridY
	 * and direction are restored from savedHeroGridX, savedHeroGridY and savedHeroDirection.
	 */
	private void resetMap() {
		this.keyHintSprite = null;
		this.arrowKeySprite = null;
		this.keyIconImage = null;
		// The closing wipe plays over the battle scene before anything is freed.
		this.playIntro(this.graphics);
		for(int i = 0; i < partySize; i++) {
			heroes[i].clearEffect();
		}

		this.onFieldMap = true;
		if (this.frames != null) {
			this.frames[0] = null;
			this.frames[1] = null;
			this.frames[2] = null;
			this.frames = null;
		}

		this.winTopImage = null;
		this.winBottomImage = null;
		this.effectPlayer = null;

		if (iconImages != null) {
			for (int i = 0, length = iconImages.length; i < length; i++) {
				iconImages[i] = null;
			}

			iconImages = null;
		}

		this.ef22Effect = null;
		this.ef23Effect = null;
		this.iconIds = null;
		bigLogo = null;
		this.imgBack = null;
		this.bImage = null;
		this.imgRight = null;
		this.criticalImage = null;
		this.map.barImage = null;
		this.barFillLeft = null;
		this.barFillRight = null;
		this.barShine = null;
		this.logo = null;
		autoBattle = false;
		Unit.forceIdle = false;
		this.map.release();

		// Every unit and sprite goes here, so the field map and leader are rebuilt from scratch
		// below.
		Unit.clearAllUnits();
		Sprite.clearAll();
		Sprite.cache.clear();
		Sprite.cache = null;
		this.cursorSprite = null;
		this.carriedItems.removeAllElements();
		this.carriedItems = null;
		this.imgFrame = null;
		this.imgItem = null;
		this.battleExp = 0;
		this.battleGold = 0;
		this.barColors = null;
		TileMap.resetView();
		sleepMillis(80L);
		this.map = new TileMap(this.mapIndex + "", this);

		Unit.setGameMap(this.map);
		//将英雄信息修改，并添加至渲染队列
		if (this.mapIndex == 12) {
			// On map 12 the leader's skills go back to a single skill after a battle; startBattle
			// gave that map four skills for the fight.
			heroes[0].skillIds = new byte[]{1, 0, 0, 0, 0};
		}

		heroes[0].reloadAnimSets();
		heroes[0].gridX = this.savedHeroGridX;
		heroes[0].gridY = this.savedHeroGridY;
		heroes[0].finished = false;
		heroes[0].actionState = 0;
		heroes[0].setAnimState(this.savedHeroDirection);
		heroes[0].updateScreenPos();
		Unit.addUnit(heroes[0]);
		TileMap.initBuffer();
		TileMap.centerOn(heroes[0]);
		this.layoutQueue(true);
		this.applyTriggers();
		this.fadeState = 0;
		// Enter events run again because the map was rebuilt, then enter restores the field soft
		// keys.
		MapScript.runEnterEvents((byte) 0);
		this.enter();
		this.battleStarted = 0;
	}

	/**
	 * A speed of 0 snaps the view. Otherwise the target is clamped to 0..pixelSize - screenSize, or
	 * to 0 when the map is smaller than the screen. With a width of 640, a screen of 240 and a
	 * unit at 600, the target is 480 and is clamped to 400. This call blocks, drawing frames,
	 * until the view arrives.
	 */
	final void scrollToActor(Unit unit, int speed) {
		if (unit == null) {
			return;
		}

		if (speed == 0) {
			TileMap.centerOn(unit);
		} else {
			int targetX;
			int targetY;
			targetX = unit.pixelX - (GameScreen2.screenWidth >> 1);
			targetY = unit.pixelY - (GameScreen2.screenHeight >> 1);
			if (targetX <= 0) {
				targetX = 0;
			} else if (targetX > TileMap.pixelWidth - GameScreen2.screenWidth && (targetX = TileMap.pixelWidth - GameScreen2.screenWidth) < 0) {
				targetX = 0;
			}

			if (targetY <= 0) {
				targetY = 0;
			} else if (targetY > TileMap.pixelHeight - GameScreen2.screenHeight && (targetY = TileMap.pixelHeight - GameScreen2.screenHeight) < 0) {
				targetY = 0;
			}

			TileMap.targetX = targetX;
			TileMap.targetY = targetY;
			TileMap.moveSpeed = speed;
			while(!TileMap.moveTowardTarget()) {
				Unit.runAllAnimations();
				this.draw(this.graphics);
				this.canvas.drawFrame();
			}

		}
	}

	/**
	 * Searches the active party only; departed heroes are not found and null is returned.
	 */
	private ItemRecord findHeroById(byte id) {
		for (int i = 0; i < partySize; i++) {
			if (heroes[i].unitId == id) {
				return heroes[i];
			}
		}

		return null;
	}

	/**
	 * Waits for the canvas overlays to finish before dropping the Resources panel reference.
	 */
	private void closeDialog() {
		this.canvas.waitForOverlays();
		this.battle = null;
	}

	private synchronized void showNotice(String text) {
		this.showConfirm(text, (byte) 0, (byte) -1, true, true, true);
	}

	final void addResource(int index, int amount) {
		this.itemCounts[index] += amount;
	}

	/**
	 * An amount of 0 clears the count entirely; otherwise the count is lowered and held at 0, so
	 * taking 5 of 3 leaves 0.
	 */
	void consumeResource(int index, int amount) {
		if (amount == 0) {
			this.itemCounts[index] = 0;
		} else {
			this.itemCounts[index] -= amount;
			if (this.itemCounts[index] < 0) {
				this.itemCounts[index] = 0;
			}

		}
	}

	/**
	 * equippedIds holds three bytes per member: [heroId * 3] for kind 1 and [heroId * 3 + 1] for kind 2.
	 * The worn item goes back to stock before the new one is taken. Items of any other kind are
	 * only consumed.
	 */
	final void useItem(int heroId, int itemId) {
		if (this.itemCounts[itemId] <= 0) {
			return;
		}

		EquipTemplate template;
		if ((template = EquipTemplate.getTemplate((byte)itemId)).kind == 1) {
			this.releaseItem((byte) heroId, (byte) 1);
			this.equippedIds[heroId * 3] = (byte) itemId;
		} else if (template.kind == 2) {
			this.releaseItem((byte) heroId, (byte) 2);
			this.equippedIds[heroId * 3 + 1] = (byte) itemId;
			// heroId is looked up as a unit id. Only the leader's animations are reloaded.
			Unit unit;
			(unit = this.findHeroById((byte) heroId)).variant = (byte) itemId;
			if (unit.unitId == heroes[0].unitId) {
				unit.reloadAnimSets();
			}
		}

		// releaseItem has already returned the worn item, so swapping an item for another copy of
		// itself leaves the count unchanged.
		if (--this.itemCounts[itemId] <= 0) {
			this.itemCounts[itemId] = 0;
		}

	}

	/**
	 * Unequips the slot of this kind and puts the item back in stock. Kind 2 also clears the
	 * hero's variant and reloads the leader's animations when the hero is the leader.
	 */
	final void releaseItem(byte heroId, byte kind) {
		byte itemId = 0;
		if (kind == 1) {
			itemId = this.equippedIds[heroId * 3];
			this.equippedIds[heroId * 3] = 0;
		} else if (kind == 2) {
			itemId = this.equippedIds[heroId * 3 + 1];
			this.equippedIds[heroId * 3 + 1] = 0;
			Unit unit;
			(unit = this.findHeroById(heroId)).variant = 0;
			if (unit.unitId == heroes[0].unitId) {
				unit.reloadAnimSets();
			}
		}

		this.itemCounts[itemId]++;
	}

	/**
	 * Names for all four party slots, a dash for empty ones; used as the options of the experience
	 * menu in onUnitCommand.
	 */
	static String[] getSlotNames() {
		String[] names = new String[4];
		for (int i = 0; i < 4; i++) {
			if (heroes[i] != null) {
				names[i] = heroes[i].unitName;
			} else {
				names[i] = "-";
			}
		}

		return names;
	}

	/**
	 * -127 marks empty slots, the same mark partyIds uses.
	 */
	static byte[] getSlotIds() {
		byte[] ids = new byte[4];
		for (int i = 0; i < 4; i++) {
			if (heroes[i] != null) {
				ids[i] = (byte) heroes[i].unitId;
			} else {
				ids[i] = -127;
			}
		}

		return ids;
	}


    /**
     * Central dispatcher for menu commands whose codes match menuLabels indices. Submenus return a
     * selection that is fed back in here, so commands nest by recursion: 3 opens 4 to 7, 6 opens
     * 14 to 17, 4 and 5 lead to 8 to 10 and 11 to 13. Cases 26, 27, 30 and 31 are the battle's
     * skill, shop, rest and escape commands.
     */
    final void handleCommand(byte command) {
        switch (command) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                showCommandMenu(new byte[]{4, 5, 6, 7}, menuLabels[3]);
                return;
            case 4:
                showSaveMenu();
                return;
            case 5:
                showLoadMenu();
                return;
            case 6: {					//这个是游戏设置
                byte[] options;

                // Each entry names the current state and picking it sets the other one: 14 is
                // shown with sound on and turns it off, 16 is shown at speed 4 and sets 8. The
                // speed toggle and code 7 are offered only in battle.
                if (GameScreen2.autoBattle) {
                    options = new byte[3];
                    options[0] = isSoundEnabled() ? (byte) 14 : (byte) 15;
                    options[1] = isAutoMode() ? (byte) 17 : (byte) 16;
                    options[2] = 7;
                } else {
                    options = new byte[1];
                    options[0] = isSoundEnabled() ? (byte) 14 : (byte) 15;
                }
                String[] names = lookupNames(options);
                ListMenu settingsMenu = new ListMenu(ListMenu.menuWidth, names.length + 1,
                        menuLabels[6], names, null, options, canvas, this, null);
                settingsMenu.setSoftKeys((byte) 0, (byte) 1);
                handleCommand(settingsMenu.waitForSelection(true, settingsMenu, canvas, false));
                return;
            }
            case 7:					//在游戏界面点退出键
            {
                // 显示确认对话框
                int exitDialogResult = showConfirm("你确定要退出游戏吗？", (byte) 0,
                        (byte) 1, true, true, true);

                // 0 is the confirm answer from showDialog.
                if (exitDialogResult == 0) {
                    playIntro(graphics);
                    // Overlays must finish before forceIdle is cleared and the game resumes.
                    canvas.waitForOverlays();
                    Unit.forceIdle = false;
                    returnToMainState();
                    return;
                }
                return;
            }
            //存档
            case 8:
            case 9:
            case 10:
                // Codes 8 to 10 save to slots 0 to 2; departed heroes are dropped afterwards
                // because the save has written their records.
                saveSlot(command - 8);
                if (departedHeroes != null) {

                    departedHeroes.clear();
                    departedHeroes = null;
                    return;
                }

                    return;


            case 11:    //这样是读档
            case 12:
            case 13: {
                // Codes 11 to 13 load slots 0 to 2, but only when the settings mark the slot as
                // used.
                byte slot = (byte) (command - 11);
                if (saveHeader[slot + 1] == 1) {
                    // Two overlay levels are closed before the map is torn down.
                    canvas.closeOverlay();
                    canvas.closeOverlay();
                    playIntro(graphics);
                    mapTriggers = null;
                    clearQueue();

                    // heroes goes null so loadMap rereads every member from the slot's records.
                    if (heroes != null) {
                        int len = heroes.length;
                        for (int i = 0; i < len; i++) {
                            if (heroes[i] != null) {
                                heroes[i].releaseResources();
                                heroes[i] = null;
                            }
                        }
                        heroes = null;
                    }

                    if (Sprite.sprites != null) {
                        Enumeration e = Sprite.sprites.elements();
                        while (e.hasMoreElements()) {
                            Sprite s = (Sprite) e.nextElement();
                            s.images = null;
                            s.frames = null;
                            s.slotTables = null;
                        }
                    }

                    releaseAll();

                    // Item counts are cleared first; loadSlot then overwrites all 128.
                    for (int i = 0; i < 128; i++) {
                        itemCounts[i] = 0;
                    }

                    currentSlot = slot;
                    System.gc();
                    // startMapIndex is read only after loadSlot, so loadMap uses whatever value the
                    // load leaves in it.
                    loadSlot((int) slot);
                    loadMap(startMapIndex, false);
                    canvas.setSoftKeyIcons((byte) 3, (byte) -1);

                    if (departedHeroes != null) {
                        departedHeroes.clear();
                        departedHeroes = null;
                        return;
                    }

                    return;
                }
                return;
            }
            case 14:
                // Code 14 writes 0 to saveHeader[0], turning sound off, and 15 writes 1; in battle
                // a restart replays the last file instead of the numbered track.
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
                // Fills the shop stock with item ids 1 to 14 and 18, then opens the shop, which
                // empties the stock again.
                addShopItem((byte) 1);
                addShopItem((byte) 2);
                addShopItem((byte) 3);
                addShopItem((byte) 4);
                addShopItem((byte) 5);
                addShopItem((byte) 6);
                addShopItem((byte) 7);
                addShopItem((byte) 8);
                addShopItem((byte) 9);
                addShopItem((byte) 10);
                addShopItem((byte) 11);
                addShopItem((byte) 12);
                addShopItem((byte) 13);
                addShopItem((byte) 14);
                addShopItem((byte) 18);
                openShop();
                return;
            case 31:
                tryEscape();
                return;
            case 41:
                // For tasks 22 and 21 a true result ends here; otherwise a service menu reopens,
                // which one depending on whether a battle is running.
                if (handleTask((byte) 22)) {

                } else if (!GameScreen2.autoBattle) {
                    showValueAddedMenu();
                } else {
                    showExtraServiceMenu();
                }
                return;
            case 43:
                if (handleTask((byte) 21)) {

                } else if (!GameScreen2.autoBattle) {
                    showValueAddedMenu();
                } else {
                    showExtraServiceMenu();
                }
                return;
            case -3:
                showExtraServiceMenu();
                return;
            case 44:
                if (handleTask((byte) 25)) {

                } else {
                    showExtraServiceMenu();
                }
                return;
            case 38:
                // Tasks 13 and 18 reopen the service menu when the player stops before all
                // messages are sent.
                if (!handleTask((byte) 13)) {
                    showValueAddedMenu();
                }
                return;
            case 36:
                if (!handleTask((byte) 18)) {
                    showValueAddedMenu();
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
                // Each bonus is a twentieth of the stat's maximum, with a floor of 2. A maxHp of 150
                // gives 7, and a maxHp of 30 gives 1, which is raised to 2.
                int bonus = activeUnit.maxHpStat / 20;
                if (bonus < 2) {
                    bonus = 2;
                }
                // changeHp and changeMp take the bonus computed above; the unit's turn then ends.
                activeUnit.changeHp(bonus);

                bonus = activeUnit.maxMpStat / 20;
                if (bonus < 2) {
                    bonus = 2;
                }
                activeUnit.changeMp(bonus);

                // The resting unit's turn ends here; clearing activeUnit lets update pick the next
                // actor.
                activeUnit.resetActionState();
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
        if (active) {
            // Task 21 is refused before any message when every member is already level 80.
            if (task == 21) {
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
            // storedCharges is read at key task << 1 and the remaining message count at key task,
            // each with the request's own value as the second argument; a storedCharges of 0 or
            // less returns true at once.
            PaymentRequest request = new PaymentRequest(task, canvas);
            byte messageCount = request.messageCount;
            int storedCharges;
            if ((storedCharges = RecordData.read(task << 1, request.charges)) <= 0) {
                return true;
            }
            int remaining = RecordData.read(task, messageCount);
            // sent is what earlier runs already delivered, and a free message adds one more to
            // send when its address and body are set. With 3 messages of which 1 remains, the
            // prompt reports 2 sent and 1 or 2 to go.
            int sent = messageCount - remaining;
            int toSend = remaining;
            if (showDialog(screenHeight / GameDisplay.fontHeight,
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
                // Each successful send raises done; on the last one the task's reward runs and,
                // for most tasks, its counter is reset with RecordData.write(task, 0).
                while (done < toSend + (request.freeMessage.address != null && request.freeMessage.body != null ? 1 : 0)) {
                    if (request.send(task, (byte) 1) == 0) {
                        done++;
                        if (done == toSend + (request.freeMessage.address != null && request.freeMessage.body != null ? 1 : 0)) {
                            // Task 18 sets saveHeader[5], 13 adds 20000 money, 25 wins the battle,
                            // 22 sets saveHeader[6], 21 grants three levels, 31 writes both
                            // counters back to the request's values, 15 only resets its counter
                            // and 27 revives the party and wins.
                            if (task == 18) {
                                enableOptionFive((byte) 1);
                                draw(graphics);
                                showConfirm(request.successText, (byte) 0, (byte) 1, true, true, false);
                                RecordData.write(18, 0);
                                if (showConfirm("\u662f\u5426\u8981\u7acb\u523b\u4fdd\u5b58\u6e38\u620f\uff1f", (byte) 0,
                                        (byte) 1, true, true, true) == 0) {
                                    showSaveMenu();
                                }
                                return true;
                            }
                            if (task == 13) {
                                itemCounts[0] += 20000;
                                draw(graphics);
                                showConfirm(request.successText, (byte) 0, (byte) 1, true, true, false);
                                RecordData.write(13, 0);
                                if (showConfirm("\u662f\u5426\u8981\u7acb\u523b\u4fdd\u5b58\u6e38\u620f\uff1f", (byte) 0,
                                        (byte) 1, true, true, true) == 0) {
                                    showSaveMenu();
                                }
                                return true;
                            }
                            if (task == 25) {
                                inBattle = false;
                                draw(graphics);
                                showConfirm(request.successText, (byte) 0, (byte) 1, true, true, false);
                                RecordData.write(25, 0);
                                // Every team 2 unit gets hp 0 and its type's tally is raised;
                                // checkBattleEnd then finds no enemy with hp and sets enemyCount
                                // to 0.
                                Unit[] enemies = new Unit[enemyCount];
                                int found = 0;
                                Enumeration enumeration = Unit.unitsById.elements();
                                while (enumeration.hasMoreElements()) {
                                    Unit unit;
                                    if ((unit = (Unit) enumeration.nextElement()).team == 2) {
                                        enemies[found++] = unit;
                                    }
                                }
                                for (int i = 0; i < enemies.length; i++) {
                                    if (enemies[i] != null) {
                                        enemies[i].hp = 0;
                                        if (killCounts[0] > 0) {
                                            int pos = 1;
                                            // killCounts[0] holds the number of pairs. Odd
                                            // positions hold a type id and the following byte
                                            // holds its tally, so a value of 2 puts ids at 1 and 3
                                            // and tallies at 2 and 4.
                                            while (pos < 2 * killCounts[0]) {
                                                if (pos % 2 != 1 || killCounts[pos] != enemies[i].groupId) {
                                                    pos++;
                                                    continue;
                                                }
                                                if (killCounts[pos + 1] < 126) {
                                                    killCounts[pos + 1]++;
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
                                enableOptionSix((byte) 1);
                                showConfirm(request.successText, (byte) 0, (byte) 1, true, true, false);
                                RecordData.write(22, 0);
                                if (showConfirm("\u662f\u5426\u8981\u7acb\u523b\u4fdd\u5b58\u6e38\u620f\uff1f", (byte) 0,
                                        (byte) 1, true, true, true) == 0) {
                                    showSaveMenu();
                                }
                                return true;
                            }
                            if (task == 21) {
                                for (int i = 0; i < partySize; i++) {
                                    // Each of the three passes sets exp to the threshold for the
                                    // current level before tryLevelUp, so every member goes
                                    // through three level-ups.
                                    for (int n = 0; n < 3; n++) {
                                        heroes[i].experience = ItemRecord.calcExp((int) heroes[i].level);
                                        tryLevelUp(heroes[i], true);
                                        heroes[i].applyStats(createUnitStats(heroes[i].unitId, heroes[i].level));
                                    }
                                }
                                draw(graphics);
                                showConfirm(request.successText, (byte) 0, (byte) 1, true, true, false);
                                RecordData.write(21, 0);
                                if (!autoBattle && showConfirm("\u662f\u5426\u8981\u7acb\u523b\u4fdd\u5b58\u6e38\u620f\uff1f", (byte) 0,
                                        (byte) 1, true, true, true) == 0) {
                                    showSaveMenu();
                                }
                                return true;
                            }
                            if (task == 31) {
                                RecordData.write(31, request.messageCount);
                                RecordData.write(task << 1, request.charges);
                                draw(graphics);
                                showConfirm(request.successText, (byte) 0, (byte) 1, true, true, false);
                                return true;
                            }
                            if (task == 15) {
                                RecordData.write(15, 0);
                                draw(graphics);
                                showConfirm(request.successText, (byte) 0, (byte) 1, true, true, false);
                                return true;
                            }
                            // Members gain one level each, and only those at level 50 or above are
                            // refilled to full hp and mp; checkBattleEnd is not called on this
                            // path.
                            if (task == 27) {
                                inBattle = false;
                                for (int i = 0; i < partySize; i++) {
                                    heroes[i].experience = ItemRecord.calcExp((int) heroes[i].level);
                                    tryLevelUp(heroes[i], true);
                                    heroes[i].applyStats(createUnitStats(heroes[i].unitId, heroes[i].level));
                                }
                                showConfirm("\u6240\u6709\u89d2\u8272\u5df2\u7ecf\u590d\u6d3b\uff0c\u5e76\u53471\u7ea7\u3002\u83b7\u5f97\u4e86\u8be5\u573a\u6218\u6597\u7684\u80dc\u5229\uff01",
                                        (byte) 0, (byte) 1, true, true, false);
                                RecordData.write(27, 0);
                                for (int i = 0; i < partySize; i++) {
                                    if (heroes[i].level >= 50) {
                                        heroes[i].hp = heroes[i].getMaxHp();
                                        heroes[i].mp = heroes[i].getMaxMp();
                                    }
                                }
                                Unit[] enemies = new Unit[enemyCount];
                                int found = 0;
                                Enumeration enumeration = Unit.unitsById.elements();
                                while (enumeration.hasMoreElements()) {
                                    Unit unit;
                                    if ((unit = (Unit) enumeration.nextElement()).team == 2) {
                                        enemies[found++] = unit;
                                    }
                                }
                                for (int i = 0; i < enemies.length; i++) {
                                    if (enemies[i] != null) {
                                        enemies[i].hp = 0;
                                        if (killCounts[0] > 0) {
                                            int pos = 1;
                                            while (pos < 2 * killCounts[0]) {
                                                if (pos % 2 != 1 || killCounts[pos] != enemies[i].groupId) {
                                                    pos++;
                                                    continue;
                                                }
                                                if (killCounts[pos + 1] < 126) {
                                                    killCounts[pos + 1]++;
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
                        // After a send that is not the last, the new total is stored so an
                        // interrupted run resumes from this count; any answer but 0 to the
                        // follow-up prompt returns false.
                        RecordData.write(task, sent + done);
                        if (showDialog(screenHeight / GameDisplay.fontHeight,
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
                    // A failed send offers a retry, and declining returns false.
                    if (showConfirm(request.failureText, (byte) 0, (byte) 1, true, true, false) != 0) {
                        return false;
                    }
                }
            }
        }
        // Reached when the screen is not active, or when the first prompt is declined; both count
        // as success.
        return true;
    }


    /**
     * Ends the battle as a win once no enemy (team 2) has hp left: enemyCount 0 is what update()
     * checks before it calls showVictory.
     */
    private void checkBattleEnd() {
        Enumeration enumeration = Unit.unitsById.elements();
        while (enumeration.hasMoreElements()) {
            Unit unit = (Unit) enumeration.nextElement();
            if (unit.team == 2 && unit.hp > 0) {
                return;
            }
        }
        enemyCount = 0;
    }


     /**
      * This always uses 3 rows with the default width and menu height, and returns 0 or 1 the same
      * way showDialog does.
      */
     private int showConfirm(String message,byte leftKey,byte rightKey,boolean topNormal,boolean bottomBold,boolean redraw)
     {
          return this.showDialog(3,message,(byte)0,rightKey,redraw,Resources.defaultWidth,ListMenu.menuHeight);
     }

     /**
      * Shows message in a scrolling text box with rows rows and returns 0 when showScrollText
      * reports true, else 1; battle is passed as the panel behind it.
      */
     private int showDialog(int rows,String message,byte leftKey,byte rightKey,boolean redraw,int width,int height)
     {
          return ItemData2.showScrollText(message,rows,leftKey,rightKey,(byte)0,canvas,redraw,width,height,0,0,null,battle,
                    true)?0:1;
     }

     /**
      * An interruption is printed and ignored, so the sleep may end early.
      */
     public static void sleepMillis(long millis) {
          try {
               Thread.sleep(millis);
          } catch (Exception ex) {
               ex.printStackTrace();
          }
     }

    /**
     * Listener callback for the shop and the item panel, also reached through onUpdate. In the
     * shop it asks for a quantity, moves money and items, shows a receipt and reloads the list;
     * with widget null it applies the item chosen in dialog to activeUnit's party slot.
     */
    @Override
    public final void onOpen(Widget widget) {
        if (widget != this.battle) {
            if (widget == this.shopMenu) {
                if (this.shopMenu.selectedItem != null && this.shopMenu.column != -1) {
                    if (!this.shopMenu.sell) {
                        byte choice;
                        String[] options = new String[]{"\u8d2d\u4e701\u4e2a", "\u8d2d\u4e705\u4e2a", "\u8d2d\u4e7010\u4e2a"};
                        // Each buy option is disabled when money in itemCounts[0] is below the unit
                        // price times its quantity (1, 5 or 10). For example, 40 money against a
                        // price of 9 leaves only the first two options enabled.
                        boolean[] disabled = new boolean[]{this.shopMenu.inventory.itemCounts[0] < this.shopMenu.selectedItem.price, this.shopMenu.inventory.itemCounts[0] < this.shopMenu.selectedItem.price * 5, this.shopMenu.inventory.itemCounts[0] < this.shopMenu.selectedItem.price * 10};
                        ListMenu listMenu = new ListMenu(Resources.tradeDialogWidth, 4, "\u4e70\u5165", options, null, null, this.shopMenu.canvas, null, this.shopMenu);
                        listMenu.setDisabled(disabled);
                        listMenu.setSoftKeys((byte)0, (byte)1);
                        // Choices 0, 1 and 2 buy 1, 5 and 10; -2 reshows the shop's own message.
                        if ((choice = listMenu.waitForSelection(false, listMenu, this.shopMenu.canvas, false)) == 0) {
                            short price = this.shopMenu.selectedItem.price;
                            // itemCounts[0] holds money, and the other slots hold per-type item counts.
                            // selectedItem.price serves as the unit price here.
                            this.shopMenu.inventory.itemCounts[0] -= price;
                            this.shopMenu.inventory.addResource(this.shopMenu.selectedItem.typeId, 1);
                            this.shopMenu.addItem(this.shopMenu.selectedItem);
                            messageBuffer.delete(0, messageBuffer.length());
                            messageBuffer.append("\u6210\u529f\u4e70\u5165#r");
                            messageBuffer.append(this.shopMenu.selectedItem.name);
                            messageBuffer.append("#,\u6570\u91cf\u4e3a#r1#,\u82b1\u8d39\u91d1\u94b1:#r");
                            messageBuffer.append(Integer.toString(price));
                            messageBuffer.append("#G");
                            lastMessage = null;
                            ItemData2.showScrollText(lastMessage = messageBuffer.toString(), 3, (byte)0, (byte)1, (byte)0, this.shopMenu.canvas, false, Resources.tradeDialogWidth, ListMenu.menuHeight, 0, 0, null, this.shopMenu, true);
                        } else if (choice == 1) {
                            // Five at a price of 9 costs 45, taken from itemCounts[0] before the
                            // items are added.
                            int cost = this.shopMenu.selectedItem.price * 5;
                            this.shopMenu.inventory.itemCounts[0] -= cost;
                            this.shopMenu.inventory.addResource(this.shopMenu.selectedItem.typeId, 5);
                            this.shopMenu.addItem(this.shopMenu.selectedItem);
                            messageBuffer.delete(0, messageBuffer.length());
                            messageBuffer.append("\u6210\u529f\u4e70\u5165#r");
                            messageBuffer.append(this.shopMenu.selectedItem.name);
                            messageBuffer.append("#,\u6570\u91cf\u4e3a#r5#,\u82b1\u8d39\u91d1\u94b1:#r");
                            messageBuffer.append(Integer.toString(cost));
                            messageBuffer.append("#G");
                            lastMessage = null;
                            ItemData2.showScrollText(lastMessage = messageBuffer.toString(), 3, (byte)0, (byte)1, (byte)0, this.shopMenu.canvas, false, Resources.tradeDialogWidth, ListMenu.menuHeight, 0, 0, null, this.shopMenu, true);
                        } else if (choice == 2) {
                            int cost = this.shopMenu.selectedItem.price * 10;
                            this.shopMenu.inventory.itemCounts[0] -= cost;
                            this.shopMenu.inventory.addResource(this.shopMenu.selectedItem.typeId, 10);
                            this.shopMenu.addItem(this.shopMenu.selectedItem);
                            messageBuffer.delete(0, messageBuffer.length());
                            messageBuffer.append("\u6210\u529f\u4e70\u5165#r");
                            messageBuffer.append(this.shopMenu.selectedItem.name);
                            messageBuffer.append("#,\u6570\u91cf\u4e3a#r10#,\u82b1\u8d39\u91d1\u94b1:#r");
                            messageBuffer.append(Integer.toString(cost));
                            messageBuffer.append("#G");
                            lastMessage = null;
                            ItemData2.showScrollText(lastMessage = messageBuffer.toString(), 3, (byte)0, (byte)1, (byte)0, this.shopMenu.canvas, false, Resources.tradeDialogWidth, ListMenu.menuHeight, 0, 0, null, this.shopMenu, true);
                        } else if (choice == -2) {
                            ItemData2.showScrollText(this.shopMenu.message, 3, (byte)0, (byte)1, (byte)0, this.shopMenu.canvas, false, Resources.tradeDialogWidth, ListMenu.menuHeight, 0, 0, null, this.shopMenu, true);
                        }
                    } else {
                        byte choice;
                        String[] options = new String[]{"\u5356\u51fa1\u4e2a", "\u5356\u51fa5\u4e2a", "\u5356\u51fa10\u4e2a", "\u5356\u51fa\u5168\u90e8"};
                        // itemCounts[typeId] holds how many of that item are carried. Options are
                        // disabled when fewer than 5 or 10 are held, and "all" is disabled at
                        // zero.
                        boolean[] disabled = new boolean[]{this.shopMenu.inventory.itemCounts[this.shopMenu.selectedItem.typeId] <= 0, this.shopMenu.inventory.itemCounts[this.shopMenu.selectedItem.typeId] < 5, this.shopMenu.inventory.itemCounts[this.shopMenu.selectedItem.typeId] < 10, this.shopMenu.inventory.itemCounts[this.shopMenu.selectedItem.typeId] <= 0};
                        ListMenu listMenu = new ListMenu(Resources.tradeDialogWidth, 5, "\u5356\u51fa", options, null, null, this.shopMenu.canvas, null, this.shopMenu);
                        listMenu.setDisabled(disabled);
                        listMenu.setSoftKeys((byte)0, (byte)1);
                        // Choices 0 to 3 sell 1, 5, 10 or the whole stack; the shop drops entries
                        // that reach 0 through removeSoldOut.
                        if ((choice = listMenu.waitForSelection(false, listMenu, this.shopMenu.canvas, false)) == 0) {
                            this.shopMenu.inventory.itemCounts[this.shopMenu.selectedItem.typeId]--;
                            // Items sell for half the unit price, rounded down by the shift. A
                            // price of 25 pays 12 each, so selling 5 pays 60, not 62.
                            int earned = this.shopMenu.selectedItem.price >> 1;
                            this.shopMenu.inventory.itemCounts[0] += earned;
                            messageBuffer.delete(0, messageBuffer.length());
                            messageBuffer.append("\u6210\u529f\u5356\u51fa#r");
                            messageBuffer.append(this.shopMenu.selectedItem.name);
                            messageBuffer.append("#,\u6570\u91cf\u4e3a#r1#,\u8d5a\u53d6\u91d1\u94b1:#r");
                            messageBuffer.append(Integer.toString(earned));
                            messageBuffer.append("#G");
                            lastMessage = null;
                            ItemData2.showScrollText(lastMessage = messageBuffer.toString(), 3, (byte)0, (byte)1, (byte)0, this.shopMenu.canvas, false, Resources.tradeDialogWidth, ListMenu.menuHeight, 0, 0, null, this.shopMenu, true);
                            this.shopMenu.removeSoldOut();
                        } else if (choice == 1) {
                            this.shopMenu.inventory.itemCounts[this.shopMenu.selectedItem.typeId] -= 5;
                            int earned = (this.shopMenu.selectedItem.price >> 1) * 5;
                            this.shopMenu.inventory.itemCounts[0] += earned;
                            messageBuffer.delete(0, messageBuffer.length());
                            messageBuffer.append("\u6210\u529f\u5356\u51fa#r");
                            messageBuffer.append(this.shopMenu.selectedItem.name);
                            messageBuffer.append("#,\u6570\u91cf\u4e3a#r5#,\u8d5a\u53d6\u91d1\u94b1:#r");
                            messageBuffer.append(Integer.toString(earned));
                            messageBuffer.append("#G");
                            lastMessage = null;
                            ItemData2.showScrollText(lastMessage = messageBuffer.toString(), 3, (byte)0, (byte)1, (byte)0, this.shopMenu.canvas, false, Resources.tradeDialogWidth, ListMenu.menuHeight, 0, 0, null, this.shopMenu, true);
                            this.shopMenu.removeSoldOut();
                        } else if (choice == 2) {
                            this.shopMenu.inventory.itemCounts[this.shopMenu.selectedItem.typeId] -= 10;
                            int earned = (this.shopMenu.selectedItem.price >> 1) * 10;
                            this.shopMenu.inventory.itemCounts[0] += earned;
                            messageBuffer.delete(0, messageBuffer.length());
                            messageBuffer.append("\u6210\u529f\u5356\u51fa#r");
                            messageBuffer.append(this.shopMenu.selectedItem.name);
                            messageBuffer.append("#,\u6570\u91cf\u4e3a#r10#,\u8d5a\u53d6\u91d1\u94b1:#r");
                            messageBuffer.append(Integer.toString(earned));
                            messageBuffer.append("#G");
                            lastMessage = null;
                            ItemData2.showScrollText(lastMessage = messageBuffer.toString(), 3, (byte)0, (byte)1, (byte)0, this.shopMenu.canvas, false, Resources.tradeDialogWidth, ListMenu.menuHeight, 0, 0, null, this.shopMenu, true);
                            this.shopMenu.removeSoldOut();
                        } else if (choice == 3) {
                            // Selling the whole stack pays half price times the full count before
                            // the count is cleared, so 7 at a price of 25 pays 84.
                            int earned = (this.shopMenu.selectedItem.price >> 1) * this.shopMenu.inventory.itemCounts[this.shopMenu.selectedItem.typeId];
                            this.shopMenu.inventory.itemCounts[0] += earned;
                            messageBuffer.delete(0, messageBuffer.length());
                            messageBuffer.append("\u6210\u529f\u5356\u51fa#r");
                            messageBuffer.append(this.shopMenu.selectedItem.name);
                            messageBuffer.append("#,\u6570\u91cf\u4e3a#r");
                            messageBuffer.append(Integer.toString(this.shopMenu.inventory.itemCounts[this.shopMenu.selectedItem.typeId]));
                            messageBuffer.append("#,\u8d5a\u53d6\u91d1\u94b1:#r");
                            messageBuffer.append(Integer.toString(earned));
                            messageBuffer.append("#G");
                            lastMessage = null;
                            ItemData2.showScrollText(lastMessage = messageBuffer.toString(), 3, (byte)0, (byte)1, (byte)0, this.shopMenu.canvas, false, Resources.tradeDialogWidth, ListMenu.menuHeight, 0, 0, null, this.shopMenu, true);
                            this.shopMenu.inventory.itemCounts[this.shopMenu.selectedItem.typeId] = 0;
                            this.shopMenu.removeSoldOut();
                        }
                    }
                    // The visible list is rebuilt from kind when the shop has one category,
                    // otherwise from the current tab.
                    if (this.shopMenu.categoryCount == 1) {
                        this.shopMenu.loadKind(this.shopMenu.kind);
                    } else {
                        this.shopMenu.loadKind(this.shopMenu.selectedTab);
                    }
                    // Keeps the shown money text in step with itemCounts[0] after a purchase or sale.
                    ItemPanel.goldText = Integer.toString(this.shopMenu.inventory.itemCounts[0]);
                }
                return;
            }
            // widget is null for the item panel; a selected type of 0 means nothing was chosen.
            if (widget == null && this.dialog.getSelectedType() != 0) {
                GameDisplay.clearKeyAction();
                byte itemId = this.dialog.getSelectedType();
                this.dialog = null;
                this.canvas.closeOverlay();
                this.useOrEquipItem(findSlotByUnitId((byte) this.activeUnit.unitId), itemId);
            }
        }
    }

    /**
     * Closes whichever overlay sent the close and drops its reference; leaving the shop outside a
     * battle also restores the leader's target unit through endAction.
     */
    @Override
    public final void onClose(Widget widget) {
        System.out.println("dealRightSoftkey");
        if (widget == this.battle) {
            this.battle = null;
            this.canvas.closeOverlay();
        } else if (widget == this.shopMenu) {
            this.shopMenu = null;
            this.canvas.closeOverlay();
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
        this.onOpen(widget);
    }

    /**
     * Sets the soft keys when the screen becomes current: none in battle, (3, -1) on most maps,
     * reset on map 100, and (3, 2) last whenever active.
     */
    @Override
    public final void enter() {
        if (autoBattle) {
            this.canvas.resetSoftKeyIcons();
            return;
        }
        // A mapIndex of 100 selects the reset icons instead of the (3, -1) pair.
        if (this.mapIndex != 100) {
            this.canvas.setSoftKeyIcons((byte)3, (byte)-1);
        } else {
            this.canvas.resetSoftKeyIcons();
        }
        // Runs after the mapIndex choice, so when active its icons are the last ones set.
        if (this.active) {
            this.canvas.setSoftKeyIcons((byte)3, (byte)2);
        }
    }

    /**
     * Frees everything the screen holds: followers, party, sprite images, map and units, then
     * nulls the tables. The static heroes is cleared as well, so the next screen rebuilds the
     * party from its slot.
     */
    @Override
    public final void exit() {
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
        if (Sprite.sprites != null) {
            Enumeration enumeration = Sprite.sprites.elements();
            while (enumeration.hasMoreElements()) {
                Sprite sprite = (Sprite)enumeration.nextElement();
                sprite.images = null;
                sprite.slotTables = null;
                sprite.frames = null;
            }
        }
        this.releaseAll();
        if (this.departedHeroes != null) {
            this.departedHeroes.clear();
            this.departedHeroes = null;
        }
        this.chatLog = null;
        this.battle = null;
        this.graphics = null;
        this.partyIds = null;
        this.scriptFlags = null;
        this.effects = null;
        this.buffSlots = null;
        this.killTallies = null;
        this.mapTriggers = null;
        this.battleBuffer = null;
        this.gameName = null;
        this.dialog = null;
        this.activeUnit = null;
        this.activeEffect = null;
        this.tipLines = null;
        this.tipTexts = null;
        if (this.shopStock != null) {
            this.shopStock.removeAllElements();
            this.shopStock = null;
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
        this.keyIconImage = null;
        this.battleSequence = null;
        if (this.eventQueue != null) {
            this.eventQueue.removeAllElements();
            this.eventQueue = null;
        }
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
     * Stops all music and clears sprites, units, map scripts and the skill table, then frees the
     * map. Setting disposed tells the next loadMap to rebuild the leader's animations.
     */
    private void releaseAll() {
        MusicPlayer.stopAll();
        Sprite.clearAll();
        Sprite.cache.clear();
        Sprite.cache = null;
        System.gc();
        this.disposed = true;
        Unit.clearAllUnits();
        MapScript.reset();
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
        boolean[] mask = new boolean[ids.length];
        int n = mask.length;
        for (int i = 0; i < n; ++i) {
            ItemData2 item;
            // An item's mpCost field is compared against the unit's MP, so an entry costing exactly
            // the MP held stays enabled.
            if ((item = ItemData2.findSkill(ids[i])) == null || item.mpCost > unit.mp) {
                mask[i] = true;
            }
        }
        return mask;
    }

    /**
     * Adds a template for each item with a non-zero count whose kind matches, kind -1 matching
     * every kind, appending to vector when one is given.
     */
    final Vector collectItems(Vector vector, byte kind) {
        if (vector == null) {
            vector = new Vector();
        }
        for (int i = 0; i < 128; ++i) {
            EquipTemplate equipTemplate;
            if (this.itemCounts[i] == 0 || (equipTemplate = EquipTemplate.getTemplate((byte)i)) == null || equipTemplate.kind != kind && kind != -1) continue;
            vector.addElement(equipTemplate);
        }
        return vector;
    }

    /**
     * Same filter over a template array, skipping null entries and entries with typeId 0.
     */
    static Vector collectItemsFrom(EquipTemplate[] templates, Vector vector, byte kind) {
        if (vector == null) {
            vector = new Vector();
        }
        if (templates != null) {
            int n = templates.length;
            for (int i = 0; i < n; ++i) {
                if (templates[i] == null || templates[i].typeId == 0 || templates[i].kind != kind && kind != -1) continue;
                vector.addElement(templates[i]);
            }
        }
        return vector;
    }

    /**
     * Every element must be an EquipTemplate; the ids come back in vector order.
     */
    static byte[] extractTypes(Vector vector) {
        byte[] types = new byte[vector.size()];
        int n = vector.size();
        for (int i = 0; i < n; ++i) {
            types[i] = ((EquipTemplate)vector.elementAt(i)).typeId;
        }
        return types;
    }

    /**
     * Applies itemId to the hero in slot heroIndex: kind 0 restores hp or mp (in battle on a
     * target from selectTarget(3, 5)), kinds 1 and 2 equip when canEquip allows, and kind 5 equips
     * with a plain message. Returns true when the item was used or equipped; -127 marks an empty
     * slot and is refused.
     */
    final boolean useOrEquipItem(byte heroIndex, byte itemId) {
        if (itemId <= 0) {
            return false;
        }
        EquipTemplate equipTemplate = EquipTemplate.getTemplate(itemId);
        if (heroIndex == -127) {
            return false;
        }
        Unit unit = GameScreen2.heroes[heroIndex];
        // Kind 0 is a consumable. One unit is taken from the inventory before any target is
        // chosen, and given back when the choice is cancelled.
        if (equipTemplate.kind == 0) {
            this.consumeResource(itemId, 1);
            Unit target = null;
            // Slot 5 items bring back a target in state 60, the fallen state, and count it again
            // in actionCount; slot 1 items clear effects from a target that has not fallen.
            if (equipTemplate.slot == 5 && autoBattle) {
                if ((target = this.selectTarget(3, 5)) == null) {
                    this.addResource(itemId, 1);
                    return false;
                }
                if (target.actionState == 60) {
                    target.resetToIdle();
                    ++this.actionCount;
                }
            }
            if (equipTemplate.slot == 1 && autoBattle) {
                if ((target = this.selectTarget(3, 5)) == null) {
                    this.addResource(itemId, 1);
                    return false;
                }
                if (target.actionState != 60) {
                    target.clearEffect();
                }
            }
            // hpGain is the HP amount restored, and mpGain further down is the MP amount. An
            // item with both applies both to the same target.
            if (equipTemplate.hpGain != 0) {
                if (autoBattle) {
                    if (equipTemplate.slot != 5 && equipTemplate.slot != 1) {
                        target = this.selectTarget(3, 5);
                    }
                    if (target == null) {
                        this.addResource(itemId, 1);
                        return false;
                    }
                    target.showGainText(target.changeHp(equipTemplate.hpGain), true);
                    target.updateHudText();
                    // Blocks, redrawing the battle every 18 ms, until the gain text has finished.
                    while (target.showingText) {
                        Unit.runAllAnimations();
                        this.draw(this.graphics);
                        this.canvas.drawFrame();
                        sleepMillis(18L);
                    }
                } else {
                    int restored = unit.changeHp(equipTemplate.hpGain);
                    messageBuffer.delete(0, messageBuffer.length());
                    messageBuffer.append("\u4f7f\u7528#b");
                    messageBuffer.append(equipTemplate.name);
                    messageBuffer.append("#,");
                    messageBuffer.append(unit.unitName);
                    messageBuffer.append("\u7684HP\u5df2\u6062\u590d#b");
                    messageBuffer.append(Integer.toString(restored));
                    messageBuffer.append("#");
                    this.showConfirm(messageBuffer.toString(), (byte)0, (byte)-1, true, true, true);
                }
            }
            if (equipTemplate.mpGain != 0) {
                if (autoBattle) {
                    // A new target is chosen only if neither the slot 1 or 5 step nor the HP step
                    // already picked one.
                    if (target == null) {
                        target = this.selectTarget(3, 5);
                    }
                    if (target == null) {
                        this.addResource(itemId, 1);
                        return false;
                    }
                    target.showGainText(target.changeMp(equipTemplate.mpGain), false);
                    target.updateHudText();
                    while (target.showingText) {
                        Unit.runAllAnimations();
                        this.draw(this.graphics);
                        this.canvas.drawFrame();
                        sleepMillis(18L);
                    }
                } else {
                    int restored = unit.changeMp(equipTemplate.mpGain);
                    messageBuffer.delete(0, messageBuffer.length());
                    messageBuffer.append("\u4f7f\u7528#b");
                    messageBuffer.append(equipTemplate.name);
                    messageBuffer.append("#,");
                    messageBuffer.append(unit.unitName);
                    messageBuffer.append("\u7684MP\u5df2\u6062\u590d#b");
                    messageBuffer.append(Integer.toString(restored));
                    messageBuffer.append("#");
                    this.showConfirm(messageBuffer.toString(), (byte)0, (byte)-1, true, true, true);
                }
            }
            // In battle, using an item spends the active unit's turn.
            if (autoBattle) {
                this.activeUnit.resetActionState();
                this.activeUnit = null;
            }
            return true;
        }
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
                    messageBuffer.append(Integer.toString(equipTemplate.defense));
                    this.showConfirm(messageBuffer.toString(), (byte)0, (byte)-1, true, true, true);
                } else if (equipTemplate.kind == 2) {
                    messageBuffer.delete(0, messageBuffer.length());
                    messageBuffer.append(unit.unitName);
                    messageBuffer.append("\u5df2\u7ecf\u88c5\u5907\u4e86");
                    messageBuffer.append(equipTemplate.name);
                    messageBuffer.append(",\u653b\u51fb\u529b\u63d0\u5347");
                    messageBuffer.append(Integer.toString(equipTemplate.getTotalAttack()));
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
        if (equipTemplate.kind == 5) {
            if (equipTemplate.canEquip(unit)) {
                this.useItem(unit.unitId, itemId);
                this.showConfirm(unit.unitName + "\u5df2\u7ecf\u88c5\u5907\u4e86" + equipTemplate.name, (byte)0, (byte)-1, true, true, true);
                return true;
            }
            this.showConfirm(unit.unitName + "\u8fd8\u4e0d\u80fd\u88c5\u5907" + equipTemplate.name + "\uff01", (byte)0, (byte)-1, false, false, true);
            return false;
        }
        return false;
    }

    /**
     * Raises the level one step at a time while experience reaches the threshold for the current
     * level, rebuilding stats each step, up to level 80. Experience past two thresholds gives two
     * levels in one call; the return tells whether any level was gained.
     */
    private boolean tryLevelUp(Unit unit, boolean showText) {
        boolean leveled = false;
        ItemData2.openDataFile();
        while (unit.level < 80 && unit.experience >= Unit.calcExp((int) unit.level)) {
            leveled = true;
            ++unit.level;
            System.out.println("\u4eba\u7269\u5347\u7ea7");
            unit.applyStats(createUnitStats(unit.unitId, unit.level));
        }
        return leveled;
    }

    /**
     * Walks unit through a list of {x, y} grid steps, blocking until each step's move ends with
     * actionState back at 0. A step equal to the current cell is skipped. Direction comes from
     * compareDirection, so consecutive steps must be orthogonal neighbours; with stepEachFrame the
     * camera follows.
     */
    private void moveAlongPath(Unit unit, Vector path, boolean stepEachFrame) {
        int stepCount = path.size();
        int stepIndex = 0;
        while (stepIndex < stepCount) {
            int direction;
            byte[] step = (byte[]) path.elementAt(stepIndex);
            if (step[0] != unit.gridX || step[1] != unit.gridY) {
                direction = GameScreen2.compareDirection((int)(byte)unit.gridX, (int)(byte)unit.gridY, (int)step[0], (int)step[1]);
                unit.startMoveTo(direction);
                do {
                    if (unit.actionState == 0) break;
                    sleepMillis(20L);
                    if (stepEachFrame) {
                        unit.followWithCamera();
                    }
                    Unit.runAllAnimations();
                    this.draw(this.graphics);
                    this.canvas.drawFrame();
                } while (true);
            }
            ++stepIndex;
        }
        unit.actionState = 0;
        unit.returnToIdle();
        sleepMillis(17L);
    }

    // Direction index for a single-axis step from (x1, y1) to (x2, y2).
    static int compareDirection(int x1, int y1, int x2, int y2) {
        // 0 is toward smaller y, 1 toward larger y, 2 toward smaller x and 3 toward larger x; the
        // same cell gives 1 and a diagonal gives 0.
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

	/**
	 * The extra row is for the title; the chosen code goes straight back into handleCommand.
	 */
	private void showCommandMenu(byte[] cmdCodes, String label) {
		String[] names = lookupNames(cmdCodes);
		ListMenu listMenu = new ListMenu(ListMenu.menuWidth, names.length + (null != label ? 1 : 0), label, names, null,
				cmdCodes, canvas, this, null);
		listMenu.setSoftKeys((byte) 0, (byte) 1);
		byte result = listMenu.waitForSelection(true, listMenu, canvas, false);
		handleCommand(result);
	}

	/**
	 * Codes 8 to 10 stand for the three slots; the label copies are nulled once the command has
	 * run.
	 */
	final void showSaveMenu() {
		String[] slotNames = { slotLabels[0], slotLabels[1], slotLabels[2] };
		byte[] cmdCodes = { 8, 9, 10 };

		ListMenu listMenu = new ListMenu(Resources.layoutWidth, slotNames.length + 1, menuLabels[4], slotNames, null, cmdCodes,
				canvas, this, battle);
		listMenu.setListener(this);
		listMenu.setSoftKeys((byte) 0, (byte) 1);
		byte result = listMenu.waitForSelection(true, listMenu, canvas, false);
		handleCommand(result);
		slotNames[2] = slotNames[1] = slotNames[0] = null;
	}

	/**
	 * Codes 11 to 13 stand for the three slots, handled by the load branch of handleCommand.
	 */
	final void showLoadMenu() {
		String[] slotNames = { slotLabels[0], slotLabels[1], slotLabels[2] };
		byte[] cmdCodes = { 11, 12, 13 };
		ListMenu listMenu = new ListMenu(Resources.layoutWidth, slotNames.length + 1, menuLabels[5], slotNames, null, cmdCodes,
				canvas, this, battle);
		listMenu.setListener(this);
		listMenu.setSoftKeys((byte) 0, (byte) 1);
		byte result = listMenu.waitForSelection(true, listMenu, canvas, false);
		handleCommand(result);
		slotNames[2] = slotNames[1] = slotNames[0] = null;
	}

	/**
	 * Returns the party slot holding unitId, or 0 when none does, which then targets the leader.
	 */
	static byte findSlotByUnitId(byte unitId) {
		int count = heroes.length;
		byte i = 0;
		while (i < count) {
			if (heroes[i] != null && heroes[i].unitId == unitId)
				return i;
			i ++;
		}
		return 0;
	}

	/**
	 * Animates the skill menu's bars: a bar slides in from the left 20 px a frame, then each row
	 * drops 8 px a frame to its place, shrinks and reopens until its done flag is set. barData per
	 * row holds [0] y offset, [1] inset, [2] phase, [3] target y, [4] rounds and [5] done. The
	 * caller is blocked until every row is done.
	 */
	private boolean playBarAnimation(int x, int y, int width, int height, int speed, int tickDiv, int topColor,
			int bottomColor, int rowCount, int totalRounds, int rowStep, int fillLevel, Graphics g) {
		int rowStepRemainder = 0;
		int[][] barData = new int[rowCount][6];
		// rowStep is rounded up to a multiple of 8 so rows falling 8 px a frame land exactly on
		// their targets; 26 becomes 32.
		if ((rowStepRemainder = rowStep % 8) != 0) {
			rowStep += 8 - rowStepRemainder;
		}
		{
			// rows are laid out in pairs
			for (int i = 0; i < rowCount; i += 2) {
				barData[i][3] = i * rowStep;
				if (i + 1 < rowCount) {
					barData[i + 1][3] = barData[i][3] + rowStep;
				}
			}
		}
		boolean slideIn = true;
		boolean playing = true;

		// slideX starts a width rounded up to a multiple of 20 left of x, so 20-px steps reach x
		// exactly; a width of 100 starts 120 px left.
		for (int slideX = x - (width + (20 - width % 20)); playing;) {
			Unit.runAllAnimations();
			draw(g);

			// Pending hp and mp gain texts of the active unit are shown during the animation, hp
			// first.
			if (activeUnit.hpChanged) {
				activeUnit.showGainText(activeUnit.hpGainRate, true);
				activeUnit.hpChanged = false;
			} else if (activeUnit.mpChanged && !activeUnit.showingText) {
				activeUnit.showGainText(activeUnit.mpGainRate, false);
				activeUnit.mpChanged = false;
			}
			if (slideIn) {
				{
					g.setClip(x - 2, y - 2, width + 4, height + 4);
					drawBar(g, slideX, y, width, height, barData[0][1], true, false);
					sleepMillis(30L);
				}
				this.canvas.drawFrame();
				slideX += 20;
				if (slideX >= x) {
					g.setClip(0, 0, GameDisplay.screenWidth, GameDisplay.screenHeight);
					slideIn = false;
				}
				continue;
			}

			int remainingRounds = 0;
			{
				for (int i = rowCount - 1; i >= 0; i -- ) {
					if (barData[i][5] == 1) {
						drawBar(g, x, y + barData[i][0], width, height, barData[i][1], false, true);
						remainingRounds ++ ;
					} else if (barData[i][0] == barData[i][3]) {
						// Phase 0 shrinks the band 2 px of inset a frame until it vanishes, then
						// phase 1 regrows it from the middle until twice the inset passes the
						// height.
						if (barData[i][2] == 0) {
							drawBar(g, x, y + barData[i][0], width, height, barData[i][1], true, false);
							barData[i][1] = barData[i][1] + 2;
							if (height - (barData[i][1] << 1) <= 0) {
								barData[i][2] = 1;
								barData[i][1] = 2;
							}
						} else if (barData[i][2] == 1) {
							drawBar(g, x, y + barData[i][0], width, height, barData[i][1], false, false);
							barData[i][1] = barData[i][1] + 2;
							if (barData[i][1] << 1 > height) {
								barData[i][4] = barData[i][4] + 1;
								if (barData[i][4] > 0) {
									barData[i][5] = 1;
								} else {
									barData[i][1] = 0;
									barData[i][2] = 0;
								}
							}
						}
					} else {
						barData[i][0] = barData[i][0] + 8;
						drawBar(g, x, y + barData[i][0], width, height, barData[i][1], true, false);
					}
				}
			}
			this.canvas.drawFrame();
			sleepMillis(30L);
			// The loop ends once every row has its done flag set.
			if (remainingRounds == rowCount) {
				playing = false;
			}
		}

		{
			int i = 0;
			for (; i < barData.length; i ++ ) {
				barData[i] = null;
			}
		}
		return false;
	}

	/**
	 * uniform draws the bar inset by inset px at top and bottom; otherwise a band 2 × inset high,
	 * at most h, is drawn centred on the bar.
	 */
	private static void drawBar(Graphics g, int x, int y, int w, int h, int inset, boolean uniform,
			boolean decorated) {
		if (uniform) {
			Widget.drawImagePanel(null, null, 0, 0, x, y + inset + 1, w, h - (inset << 1), 11896862, 15782576, 16160377,
					g, decorated);
		} else {
			Widget.drawImagePanel(null, null, 0, 0, x, y + (h >> 1) - inset + 1, w, inset << 1 > h ? h : inset << 1,
					11896862, 15782576, 16382178, g, decorated);
		}
	}

	/**
	 * Runs the player's turn for activeUnit: the tutorial on the first battle, the bar animation
	 * and the skill menu. A pick makes the bars fly off and casts through useItem(byte); a cancel
	 * may show a service menu and reopens in battle; a disabled pick escapes from the last row or
	 * reports low MP and reopens.
	 */
	private void runBattleTurn() {
		int skillCount;
		String[] skillNames;
		String[] descs;
		ListMenu menu;
		byte result;
		int menuRowHeight;
		int menuTotalHeight;
		int menuX;
		int menuY;
		while (true) {
			activeUnit.actionPhase = 0;
			// One row per leader skill plus one extra row, which is the escape row checked below.
			skillCount = heroes[0].countSkills() + 1;
			menuRowHeight = panelHeight + 6;
			// Height covers skillCount rows of panelHeight + 6 minus the last gap.
			menuTotalHeight = skillCount * menuRowHeight - 6;

			// Subtraction binds before the shift, so this is (screenWidth - panelWidth) / 2, which
			// centres the menu.
			menuX = GameDisplay.screenWidth - panelWidth >> 1;
			menuY = GameDisplay.screenHeight - menuTotalHeight >> 1;
			// The tutorial intro runs once, when scriptFlags[0] is 1 and tutorialStage is still 0.
			if (scriptFlags[0] == 1 && tutorialStage == 0) {
				showDialog(0,
						"\u672c\u6e38\u620f\u6218\u6597\u5f0f\u65b0\u52a0\u5165\u4eba\u7269\u56de\u8840\u56de\u84dd\u673a\u5236\u548c\u6280\u80fd\u8fde\u62db\u7cfb\u7edf",
						(byte) 0);
				showDialog(0,
						"\u56de\u590d\u673a\u5236\u53d6\u66ff\u4f20\u7edf\u7684\u5403\u8840\u5403\u84dd\uff0c\u6bcf\u4e2a\u56de\u5408\u81ea\u52a8\u56de\u590d\u4e00\u6b21\uff0c\u56de\u590d\u91cf\u53d7\u88c5\u5907\u7684\u6b66\u5668\u548c\u9632\u5177\u5f71\u54cd",
						(byte) 0);
				showDialog(0,
						"\u6280\u80fd\u8fde\u62db\u7cfb\u7edf\u662f\u5728\u653e\u5b8c\u8be5\u6280\u80fd\u7b2c\u4e00\u5f0f\u65f6\uff0c\u9650\u5b9a\u65f6\u95f4\u5185\u5bf9\u5e94\u5c4f\u5e55\u63d0\u793a\u6570\u5b57\u6b63\u786e\u6309\u952e\u540e\uff0c\u89d2\u8272\u4f1a\u7ee7\u7eed\u51fa\u62db\uff0c\u9020\u6210\u8fde\u62db\u6548\u679c",
						(byte) 0);
				showDialog(0, "\u73b0\u5728\u5f00\u59cb\u4f53\u9a8c\u4e00\u4e0b\uff0c\u9009\u62e9\u6280\u80fd\u4e00\uff1a\u65e0\u8d56\u62f3",
						(byte) 0);
				tutorialStage = 1;
			}

			playBarAnimation(menuX, menuY, panelWidth, panelHeight, 1, 2, 16711680, 16382178, skillCount, 1,
					menuRowHeight, 8, graphics);
			debugMode = true;
			skillNames = new String[activeUnit.skillIds.length];
			{
				int i = 0, len = skillNames.length;
				for (; i < len; i ++ ) {
					if (activeUnit.skillIds[i] != 0) {
						skillNames[i] = ItemData2.getName(activeUnit.skillIds[i]);
					} else {
						skillNames[i] = "-";
					}
				}
			}
			descs = new String[activeUnit.skillIds.length];
			{
				StringBuffer sb = new StringBuffer();
				int i = 0, len = descs.length;
				for (; i < len; i ++ ) {
					if (activeUnit.skillIds[i] != 0) {
						sb.append(ItemData2.getMpCostText(activeUnit.skillIds[i]));
						sb.append("MP");
						descs[i] = sb.toString();
						sb.delete(0, sb.length());
					}
				}
			}

			menu = new ListMenu(Resources.layoutX, difficulty + cellSize + 4, Resources.layoutWidth,
					Resources.layoutHeight, null, skillNames, activeUnit.skillIds, canvas, this, null, skillCount);
			menu.setDisabled(buildMask(activeUnit.skillIds, activeUnit));
			// The same four battleId values decide the cancel handling further down, so both
			// checks must stay in step.
			if (battleId == exitCodeA || battleId == exitCodeB || battleId == exitCodeC
					|| battleId == kindD) {
				menu.setSoftKeys((byte) 0, (byte) 1);
			} else {
				if (active) {
					menu.setSoftKeys((byte) 0, (byte) 2);
				} else {
					menu.setSoftKeys((byte) 0, (byte) 1);
				}
			}

			menu.setPosition(menuX, menuY);
			menu.setSubLabels(descs);
			// Row height gets the same multiple-of-8 rounding as playBarAnimation's rowStep, so
			// the menu rows line up with the bars drawn there.
			int rowRemainder = menuRowHeight % 8;
			if (rowRemainder != 0) {
				menuRowHeight = menuRowHeight + (8 - rowRemainder);
			}
			menu.setRowHeight(menuRowHeight);
			result = 0;

			// tutorial: only the first skill is accepted
			while (tutorialStage == 1) {
				result = menu.waitForSelection(false, menu, this.canvas, true);
				if (result != 0) {
					showDialog(0, "\u73b0\u5728\u5f00\u59cb\u4f53\u9a8c\u4e00\u4e0b\uff0c\u9009\u62e9\u6280\u80fd\u4e00\uff1a\u65e0\u8d56\u62f3",
							(byte) 0);
					menu.setItems(null, skillNames, null, activeUnit.skillIds);
					menu.setSubLabels(descs);
					menu.setDisabled(buildMask(activeUnit.skillIds, activeUnit));
					continue;
				}
				showDialog(0, "\u6b63\u786e\uff01\u73b0\u9009\u62e9\u76ee\u6807\u654c\u4eba\u4e4b\u540e\uff0c\u4fbf\u5f00\u59cb\u65bd\u5c55\u62f3\u6cd5",
						(byte) 0);
				showDialog(0, "\u65e0\u8d56\u62f3\u6709\u4e24\u5f0f\uff0c\u8bf7\u6ce8\u610f\u5c4f\u5e55\u63d0\u793a\u65f6\u95f4\u8f93\u5165",
						(byte) 0);
				tutorialStage = 2;
				break;
			}

			// While tutorialStage is 1 or 2 and scriptFlags[0] is 1, the wait is skipped and the
			// tutorial's result 0 (the first skill) is used.
			if (scriptFlags[0] != 1 || tutorialStage >= 3) {
				result = menu.waitForSelection(false, menu, this.canvas, true);
			}
			menuIndex = 0;
			// A non-negative result is the chosen row; the bars fly apart 25 px a frame, rows 0, 2
			// and 4 right and the others left, until they pass the screen edge.
			if (result >= 0) {
				int slideOffset = 0;
				while (true) {
					int rowY = 0;
					draw(graphics);
					slideOffset += 25;
					for (int index = 0; index < skillCount; ++index) {
						switch (index) {
						case 0:
						case 2:
						case 4:
							drawBar(graphics, menuX + slideOffset, menuY + rowY, panelWidth, panelHeight, 0, true, false);
							break;
						default:
							drawBar(graphics, menuX - slideOffset, menuY + rowY, panelWidth, panelHeight, 0, true, false);
							break;
						}
						rowY += menuRowHeight;
					}
					if (menuX + slideOffset > GameDisplay.screenWidth) {
						selectedIndex = result;
						currentSkillId = activeUnit.skillIds[result];
						useItem(activeUnit.skillIds[result]);
						break;
					}
					this.canvas.drawFrame();
					sleepMillis(30L);
				}
				break;
			}
			// Any negative result other than -2 is handled as a cancel; -2 goes on to the checks
			// below.
			if (result != -2) {
				// A cancel shows the extra panel only outside the four listed battleId values
				// and while active. Without autoBattle the turn then ends; with it the menu
				// reopens.
				if (battleId != exitCodeA && battleId != exitCodeB && battleId != exitCodeC
						&& battleId != kindD && active) {
					showExtraServiceMenu();
					if (!autoBattle) {
						return;
					}
				}
				continue;
			}
			// The last row is escape; any other row reaching here was disabled by buildMask, so MP
			// was short.
			if (menu.getSelectedIndex(false) == skillCount - 1) {
				tryEscape();
				break;
			}
			showConfirm("MP\u4e0d\u8db3,\u4e0d\u53ef\u65bd\u653e\u6280\u80fd\uff01", (byte) 0, (byte) 1, true, true,
					false);
		}

		debugMode = false;
		System.gc();
	}

	/**
	 * Ends the active unit's turn whether or not the escape works. On success fallen heroes come
	 * back with deathCount raised, and resetMap returns to the field.
	 */
	private void tryEscape() {
		if (!canEscape) {
			activeUnit.resetActionState();
			activeUnit = null;
			showNotice("\u8be5\u6218\u6597\u4e0d\u5141\u8bb8\u9003\u8dd1\uff01");
			return;
		}

		{
			short maxEnemySpeed = 0;
			Unit unit = null;
			Enumeration units = Unit.unitsById.elements();
			while (units.hasMoreElements()) {
				unit = (Unit) units.nextElement();
				if (unit.team == 2) {
					maxEnemySpeed = maxEnemySpeed < unit.speed ? unit.speed : maxEnemySpeed;
				}
			}

			// The escape threshold is 35 plus the unit's speed minus the highest speed among
			// team-2 units. roll is 0 to 99, and escape succeeds when roll is at most the threshold.
			// Speed 20 against speed 15 gives 40, which is a 41% chance.
			int threshold = 35 + activeUnit.getSpeed() - maxEnemySpeed;

			// Math.abs of a remainder by 100 gives a roll from 0 to 99.
			int roll = Math.abs(Unit.random.nextInt() % 100);
			activeUnit.resetActionState();
			activeUnit = null;
			if (roll > threshold) {
				showNotice("\u9003\u8dd1\u5931\u8d25\uff01");
				return;
			}
			showNotice("\u9003\u8dd1\u6210\u529f\uff01");

			int i = 0;
			for (i = 0; i < partySize; i ++ ) {
				if (heroes[i].actionState == 60) {
					heroes[i].deathCount ++ ;
					heroes[i].actionState = 0;
				}
			}
			resetMap();
		}
		return;
	}

	/**
	 * Lets the player pick a unit from battleSequence rows minIndex to maxIndex: keys 1 and 2 set
	 * the direction, 16 or 25 confirm and 64 cancels with null. Empty cells are skipped in the
	 * current direction, wrapping at the ends. With one enemy left the first unit found is
	 * returned without input.
	 */
	private Unit selectTarget(int minIndex, int maxIndex) {
		this.canvas.setSoftKeyIcons((byte) 0, (byte) 1);
		this.cursorIndex = minIndex;
		int dir = 1;
		loading = false;

		if (cursorSprite == null) {
			Sprite.load("cursor", null, false, (byte) 0);
			cursorSprite = Sprite.get("cursor", true);
		}
		while (true) {
			Unit unit = Unit.getUnitAt(battleSequence[this.cursorIndex][0], battleSequence[this.cursorIndex][1]);
			if (null != unit) {
				unit.selected = true;
				selectedSlot = unit.unitId;
				if (enemyCount == 1) {
					GameDisplay.clearKeyAction();
					return unit;
				}
				int key = GameDisplay.getKeyAction();
				GameDisplay.clearKeyAction();
				if (key == 1) {
					dir = 1;
				} else if (key == 2) {
					dir = -1;
				} else if (key == 16 || key == 25) {
					canvas.resetSoftKeyIcons();
					GameDisplay.clearKeyAction();
					return unit;
				} else if (key == 64) {
					unit.selected = false;
					canvas.resetSoftKeyIcons();
					return null;
				} else {
					// no key: redraw the cursor over the current unit
					Unit.runAllAnimations();
					draw(graphics);
					int drawX = unit.pixelX - cameraX - TileMap.tileWidth;
					int drawY = unit.pixelY - cameraY;
					cursorSprite.paint(drawX, drawY, graphics);
					cursorSprite.nextFrame();
					graphics.setClip(0, 0, screenWidth, getViewHeight());
					canvas.drawFrame();
					sleepMillis(50L);
					continue;
				}
			}

			// Reached for an empty cell or after a direction key; the next cell in dir is tried.
			this.cursorIndex += dir;

			if (this.cursorIndex > maxIndex) {
				this.cursorIndex = minIndex;
			} else if (this.cursorIndex < minIndex) {
				this.cursorIndex = maxIndex;
			}
			if (unit != null) {
				unit.selected = false;
			}
		}
	}

	/**
	 * Casts skill skillId for activeUnit. Group 0 attacks pick from rows 0 to 2, group 0 heals
	 * take the first occupied of rows 0 to 2, and both go to performSkill; other kind 0 skills
	 * pick from rows 3 to 5 and, like every remaining skill, run through playSkillEffect. A group
	 * 0 skill with no target reopens the skill menu.
	 */
	private void useItem(byte skillId) {
		Unit enemy;
		ItemData2 item = ItemData2.findSkill(skillId);
		if (item == null) {
			return;
		}
		Unit target = null;

		if (item.group == 0 && item.kind == 0) {
			target = selectTarget(0, 2);

		} else
		/* 加血、加蓝 */
		if (item.group == 0 && (item.kind == 1 || item.kind == 2)) {
			for (int i = 0; i <= 2; ++i) {
				target = Unit.getUnitAt(battleSequence[i][0], battleSequence[i][1]);
				if (target != null) {
					break;
				}
			}
		} else if (item.kind == 0) {
			enemy = selectTarget(3, 5);
			if (enemy != null) {
				playSkillEffect(enemy, item);
				activeUnit.resetActionState();
				activeUnit.mp -= item.mpCost;
				activeUnit.updateHudText();
				activeUnit = null;

				{
					Unit.runAllAnimations();
					draw(graphics);
					canvas.drawFrame();
					sleepMillis(10L);
				}
			}
			return;
		} else {
			playSkillEffect(null, item);
			activeUnit.resetActionState();
			activeUnit.mp -= item.mpCost;
			activeUnit.updateHudText();
			activeUnit = null;

			{
				Unit.runAllAnimations();
				draw(graphics);
				canvas.drawFrame();
				sleepMillis(10L);
			}
			return;
		}
		if (target != null) {
			activeUnit.mp -= item.mpCost;
			performSkill(target, item, activeUnit.gridX, activeUnit.gridY);
		} else {
			runBattleTurn();
		}
	}

	/**
	 * Kinds 1 and 2 hit a whole side: the living party when single is false or the skill is group
	 * 1, otherwise every team 2 unit. Other kinds return target alone. Arrays are sized by
	 * actionCount or enemyCount, so trailing entries can be null.
	 */
	private Unit[] collectTargets(Unit target, ItemData2 skill, boolean single) {
		if (skill.kind == 1 || skill.kind == 2) {
			if (!single || (single && skill.group == 1)) {
				Unit[] targets = new Unit[actionCount];
				int count = 0;
				for (int i = 0; i < partySize; ++i) {
					if (heroes[i].actionState != 60) {
						targets[count++] = heroes[i];
					}
				}
				return targets;
			} else {
				Unit[] targets = new Unit[enemyCount];
				int count = 0;
				Unit unit = null;
				Enumeration units = Unit.unitsById.elements();
				while (units.hasMoreElements()) {
					unit = (Unit) units.nextElement();
					if (unit.team == 2) {
						targets[count++] = unit;
					}
				}

				return targets;
			}

		} else {
			return new Unit[] { target };
		}
	}

	/**
	 * True when no target shows text or a fail mark and each is idle (0) or fallen (60); null
	 * entries count as idle.
	 */
	private static boolean allTargetsIdle(Unit[] targets) {
		int i = 0, len = targets.length;
		while (i < len) {
			if (targets[i] != null && (targets[i].showingText
					|| targets[i].actionState != 0 && targets[i].actionState != 60 || targets[i].showingFail)) {
				return false;
			}
			i++;
		}
		return true;
	}

	/**
	 * Plays a support skill on target alone (kind 0) or on the whole living party. Types 5, 8, 11
	 * and 14 first sweep a banner across a coloured strip. Then the cast animation and skill
	 * sprite play, and each living target either takes the skill as pendingEffect when effectType
	 * is set or changes hp by skill.value.
	 */
	private void playSkillEffect(Unit target, ItemData2 skill) {
		int i = 0, z = 0;
		Unit[] targets = null;

		if (skill.kind == 0) {
			targets = new Unit[] { target };
		} else {
			targets = new Unit[actionCount];
			z = 0;
			for (i = 0; i < partySize; ++i) {
				if (heroes[i].actionState != 60) {
					targets[z++] = heroes[i];
				}
			}

			Graphics g = graphics;

			int color = 0;
			int sliding = 1;
			Sprite.load("flashface", null, true, (byte) 0);
			Image banner = null;
			switch (skill.typeId) {
			case 5:
				banner = Sprite.get("flashface_0", false).createFrameImage();
				color = 15457280;
				break;
			case 8:
				banner = Sprite.get("flashface_1", false).createFrameImage();
				color = 10134986;
				break;
			case 11:
				banner = Sprite.get("flashface_2", false).createFrameImage();
				color = 8177014;
				break;
			case 14:
				banner = Sprite.get("flashface_3", false).createFrameImage();
				color = 13411060;
				break;
			}

			// only these skill types show a banner before the effect
			if (banner != null) {
				// x starts right of centre by half of screen plus banner width, rounded up to a
				// multiple of 25, so 25-px steps land exactly on the centre, where the banner
				// waits 400 ms.
				int x = (screenWidth + banner.getWidth() >> 1) + (25 - ((screenWidth + banner.getWidth() >> 1) % 25))
						+ (screenWidth >> 1);
				int y = screenHeight >> 2;
				int count = 0;
				while (sliding != 0) {
					if (x == screenWidth >> 1) {
						sleepMillis(400L);
					}

					x -= 25;
					// Precedence makes this x < (−width) >> 1, so the sweep ends half a banner
					// past the left edge.
					if (x < -banner.getWidth() >> 1) {
						sliding = 0;
					}
					map.dimmed = true;
					draw(g);
					g.setColor(0);
					g.fillRect(0, y, screenWidth, banner.getHeight());
					g.setColor(color);
					g.fillRect(0, y, screenWidth, banner.getHeight());
					g.drawImage(banner, x, y, 17);
					canvas.drawFrame();
					sleepMillis(30L);
				}

				count = 0;
				// Two black bars then close in from the strip's edges 5 px a frame until they meet
				// in the middle.
				while (count <= banner.getHeight() >> 1) {
					g.setColor(color);
					g.fillRect(0, y, screenWidth, banner.getHeight());
					g.setColor(0);
					g.fillRect(0, y, screenWidth, count);
					g.fillRect(0, y + banner.getHeight() - count, screenWidth, count);
					count += 5;

					canvas.drawFrame();
					sleepMillis(10L);
				}
				map.dimmed = false;
			}
		}

		if (skill.speed == 1) {
			map.dimmed = true;
		}
		activeUnit.startSkillAnim(skill.cooldown);
		// Blocks while the caster is in state 30, its cast animation.
		while (activeUnit.actionState == 30) {
			{
				Unit.runAllAnimations();
				draw(graphics);
				this.canvas.drawFrame();
				sleepMillis(20L);
			}
		}

		skill.loadSprite();
		if (skill.sprite != null) {
			while (skill.sprite.frame < skill.sprite.frameCount) {
				{
					Graphics g = graphics;
					draw(g);
					if (skill.kind == 1) {
						int x = battleSequence[3][0] * TileMap.tileWidth + TileMap.halfTileWidth
								+ TileMap.halfTileWidth;
						int y = battleSequence[3][1] * TileMap.tileHeight + TileMap.tileHeight;
						skill.sprite.paint(x, y, g);
					} else {
						i = 0;
						int len = targets.length;

						for (; i < len; ++i) {
							if (targets[i] != null) {
								int x = targets[i].pixelX + TileMap.halfTileWidth + TileMap.halfTileWidth;
								int y = targets[i].pixelY + TileMap.tileHeight;
								skill.sprite.paint(x, y, g);
							}
						}
					}

					skill.animate(90);
					this.canvas.drawFrame();
					sleepMillis(20L);
				}
			}
			skill.sprite = null;
		}

		z = targets.length;
		for (i = 0; i < z; ++i) {
			if (targets[i] != null && targets[i].actionState != 60) {
				if (skill.effectType != 0) {
					targets[i].pendingEffect = skill;
					targets[i].finishAction();
				} else {
					int gained = targets[i].changeHp(skill.value);
					targets[i].showGainText(gained, true);
				}
				targets[i].updateHudText();
			}
		}
		map.dimmed = false;
		activeUnit.updateHudText();
	}

   /**
    * 使用技能
    * @param caster  当前单位
    * @param skill  使用的技能类
    * @param originX  原来的点x
    * @param originY  原来的点y
    */
   private void performSkill(Unit caster, ItemData2 skill, int originX, int originY) {
      Unit[] targets;
      Vector<Unit> deadEnemies;
      skillLoop:
      while (true) {
         // Each pass of skillLoop casts one skill of a combo; continue skillLoop restarts it with
         // the next skill of the chain.
         correctKeyEntered = false;
         prevState = 0; //初始位
         if (keyHintSprite != null) {
            keyHintSprite.setFrame((byte) 0); //按键指示动画图
         }
         actionState = 0;
         targets = collectTargets(caster, skill, activeUnit instanceof ItemRecord);
         // Cooldown 1 skills dash activeUnit to two cells beside the first argument's cell, to its
         // right for heroes and its left for other units.
         if (skill.cooldown == 1)  { //瞬咏
            if (activeUnit instanceof ItemRecord) { //角色攻击，移动到右边2格
               dashUnitTo(activeUnit, caster.gridX + 2, caster.gridY, true);
            } else {
               dashUnitTo(activeUnit, caster.gridX - 2, caster.gridY, false);
            }
         }
         activeUnit.resetActionState();
         int effectDone = 0; //技能效果动画已播放完
         int hasEffect = 0; //是否有技能效果动画
         int effectX = 0; //特效横坐标
         int effectY = 0; //特效纵坐标
         // The basic attack (type 1) gets slot 1 for heroes and 0 for other units, which decides
         // whether its own sprite plays below.
         if (skill.typeId == 1) {
            if (activeUnit instanceof ItemRecord) {
               skill.slot = 1;
            } else {
               skill.slot = 0;
            }
         }
         // hasEffect marks that the skill's own sprite plays; effectX and effectY are screen
         // coordinates, grid positions minus the camera.
         if (skill.slot == 1
                 || skill.effectType != 0 && skill.group == 0 && skill.slot == 0) {
            skill.state = (byte) activeUnit.direction;
            skill.loadSprite();
            hasEffect = 1;
            if (activeUnit instanceof ItemRecord) {
               int yOffset = 0;
               if (skill.effectType > 0) {
                  yOffset = -TileMap.halfTileWidth;
               }
               if (skill.kind == 1) {
                  effectX = battleSequence[0][0] * 16 + TileMap.halfTileWidth - cameraX + TileMap.tileWidth;
                  effectY = battleSequence[0][1] * 16 + TileMap.tileHeight - cameraY + yOffset;
               } else if (skill.kind == 0) {
                  System.out.println("Skill.TYPE_ONE");
                  effectX = caster.pixelX - cameraX + TileMap.tileWidth + TileMap.tileWidth + TileMap.tileWidth;
                  effectY = caster.gridY * 16 - cameraY + TileMap.tileHeight + yOffset;
                  caster.setPendingPos(effectX,effectY);
                  activeEffect=skill.sprite;
               } else if (skill.kind == 2) {
                  int len = targets.length;
                  for (int i = 0; i < len; i++) {
                     if (targets[i] == null) {
                        continue;
                     }
                     effectX = targets[i].pixelX - cameraX + TileMap.tileWidth + TileMap.halfTileWidth + TileMap.tileWidth;
                     effectY = targets[i].pixelY - cameraY + TileMap.tileHeight + yOffset;
                     targets[i].setPendingPos(effectX,effectY);
                  }
                  activeEffect=skill.sprite;
               }
            } else if (skill.kind == 1) {
                effectX = (battleSequence[3][0] - 1) * TileMap.tileWidth + TileMap.halfTileWidth - cameraX;
                effectY = battleSequence[3][1] * TileMap.tileHeight + TileMap.tileHeight - cameraY;
            } else if (skill.kind == 0) {
               effectX = caster.pixelX - cameraX + TileMap.tileWidth;
               effectY = caster.pixelY - cameraY + TileMap.tileHeight;
               caster.setPendingPos(effectX,effectY);
               activeEffect=skill.sprite;
            } else if (skill.kind == 2) {  //各个目标的出现坐标
               int len = targets.length;
               for (int i = 0; i < len; i++) {
                  if (targets[i] == null) {
                     continue;
                  }
                  effectX = targets[i].pixelX - cameraX + TileMap.tileWidth + TileMap.halfTileWidth;
                  effectY = targets[i].pixelY - cameraY + TileMap.tileHeight;
                  targets[i].setPendingPos(effectX,effectY);
               }
               activeEffect=skill.sprite;
            }
         }
         if (activeUnit instanceof ItemRecord) {
            switch (skill.typeId) {
               case 1:
                  activeUnit.startSkillAnim((byte) 5);   //魔法攻击
                  break;
               default:
                  activeUnit.startSkillAnim((byte) 2);   //物理攻击
                  break;
            }
         }
         if (skill.speed != 2 && skill.speed != 3 && skill.speed == 1) {
            map.dimmed = true;  //其他地形暗化显示
         }
         deadEnemies = new Vector<Unit>();
         byte preAnimFrame = 0;
         System.gc();   //垃圾回收

         // Enemy basic attacks deal damage once on each caster animation frame flagged 1, then
         // wait until all targets are idle.
         if (activeUnit.team == 2
                 && skill.typeId == 1) {   //魔法技能
            do {
               frameStart = System.currentTimeMillis();
               Unit.runAllAnimations();              //动画刷帧
               draw(graphics);
               canvas.drawFrame();
               if (hasEffect == 0 && preAnimFrame != activeUnit.currentAnim.frame
                       && activeUnit.actionState == 30 && activeUnit.currentAnim.flags[activeUnit.currentAnim.frame] == 1) {
                  int len = targets.length;
                  for (int i = 0; i < len; i++) {
                     if (targets[i] == null) {
                        continue;
                     }
                     applySkillDamage(targets[i], skill);
                     targets[i].showDamage = true; //全体受创
                     targets[i].updateHudText();
                  }
                  preAnimFrame = activeUnit.currentAnim.frame;
               } else if (activeUnit.actionState != 30 && allTargetsIdle(targets)) {
                  int len = targets.length;
                  boolean pastMaxSteps = false;
                  for (int i = 0; i < len; i++) {
                     if (targets[i].curSteps > targets[i].maxSteps) {
                        pastMaxSteps = true;
                     }
                  }
                  if (!pastMaxSteps) {
                     for (int i = 0; i < len; i++) {
                        if (targets[i] == null) {
                           continue;
                        }
                        targets[i].showDamage = false; //受创结束
                     }
                     break;
                  }
               }
               frameDuration = System.currentTimeMillis() - frameStart;
               if (frameDuration < 30) {
                  sleepMillis(30 - frameDuration);
               }
            } while (true);
         } else if (skill.slot == 0
                 && skill.effectType != 0) {
            do {
               frameStart = System.currentTimeMillis();
               Unit.runAllAnimations();
               draw(graphics);
               if (hasEffect == 0 || skill.sprite.frame >= skill.sprite.frameCount) {
                  break;
               }
               if (skill.kind == 1) {
                  skill.sprite.paint(effectX, effectY, graphics);
                  skill.animate(90);
               } else {
                  skill.animate(90);
                  if (skill.sprite.frame == skill.sprite.frameCount){
                     activeEffect=null;
                  }
               }
               canvas.drawFrame();
               frameDuration = System.currentTimeMillis() - frameStart;
               if (frameDuration < 20) {
                  sleepMillis(20 - frameDuration);
               }
            } while (true);
            int len = targets.length;
            for (int i = 0; i < len; i++) {
               if (targets[i] == null) {
                  continue;
               }
               targets[i].pendingEffect=skill;
               targets[i].finishAction();
            }
         } else {
            // Every other skill: heroes get the combo key prompt alongside the effect and may
            // chain into the next skill of groupTable[selectedIndex].
            activeUnit.updateHudText();
            finished = true;
            byte checkFrame = 0;
            // checkFrame is an extra 30 settle frames for heroes; it counts down once the sprite
            // is done and targets are idle, and the cast ends at 0 or when the combo is over.
            if (activeUnit.team == 0 /*角色方*/) {
               checkFrame = 30;
            }
            totalFrames = checkFrame + skill.sprite.frameCount;
            warmupFrames = (skill.sprite.frameCount * 3 - totalFrames) / 3;
            if (warmupFrames < 0) {
               warmupFrames = 0;
            }
            frameCount = 3;
            int comboOver = 0; //连招已全部结束
            byte hitCount = 0; //已结算伤害的次数
            // Heroes using skills other than types 1, 3, 6 and 10 teleport first: state 93 with
            // animSets[6] while ef22Effect plays, with the first argument held standing.
            if (activeUnit instanceof ItemRecord
                    && skill.typeId != 1 && skill.typeId != 3 && skill.typeId != 6 && skill.typeId != 10) {
               activeUnit.actionState = 93;
               activeUnit.currentAnim = activeUnit.animSets[6];
               activeUnit.currentAnim.setFrame((byte) 0);
               caster.canMove = false;
               caster.currentAnim = caster.animSets[1];
               caster.currentAnim.setFrame((byte) 0); /*施动者进入站立阶段*/
               if (caster.hp <= 0) {
                  caster.showDamage = false;
               }
               map.dimmed = true;
            } else {
               activeUnit.ready = false; /*发动技能中*/
            }
            int teleporting = 1; //瞬移动画尚未结束
            if (ef22Effect != null) {
               ef22Effect.setFrame((byte) 0);
            }
            keyProgress = null;
            keyProgress = new byte[6];
            keyOffset = (byte) (6 - actionTable[currentSkillId].length >> 1);
            // Shuffling the nine keys and copying a prefix over the row gives this cast a random
            // key sequence of the row's fixed length.
            shuffleBytes(keyCodes);
            System.arraycopy(keyCodes, 0, actionTable[currentSkillId], 0, actionTable[currentSkillId].length);
            int len = targets.length;
            // hitRecover is reset on every target, so no entry of targets may be null in this branch.
            for (int i = 0; i < len; i++) {
               targets[i].hitRecover = 0;
            }

            // The teleport phase runs first and skips the rest of the loop until ef22Effect is
            // finished and the unit is idle again.
            do {
               if (activeUnit instanceof ItemRecord
                       && teleporting == 1
                       && activeUnit.actionState == 93) {
                  frameStart = System.currentTimeMillis();
                  activeUnit.updateAnimation();
                  draw(graphics);
                  if (ef22Effect.isFinished()) {
                     if (activeUnit.actionState == 0) {
                        activeUnit.ready = false;
                        teleporting = 0;
                        map.dimmed = false;
                        caster.canMove = true;
                     }
                  } else {
                     ef22Effect.paint((activeUnit.gridX <<4) + (TileMap.tileWidth >> 1), (activeUnit.gridY << 4) + TileMap.tileHeight + (TileMap.tileHeight >> 1), graphics);
                     ef22Effect.tick(150);/*瞬移动画*/
                  }
                  canvas.drawFrame();
                  if (skill.speed == 3) {
                     sleepMillis(10);
                     continue;
                  }
                  frameDuration = System.currentTimeMillis() - frameStart;
                  if (frameDuration < 30) {
                     sleepMillis(30 - frameDuration);
                  }
                  continue;
               }
               frameStart = System.currentTimeMillis();
               // With an effect sprite, damage lands once per sprite frame whose frame id is 1.
               // preAnimFrame stops the same frame from hitting twice across passes, and
               // effectDone ends hits after the sprite finishes.
               if (effectDone == 0
                       && (hasEffect != 0 && skill.sprite.flags[skill.sprite.frame] == 1
                       && preAnimFrame != skill.sprite.frame
                       || hasEffect == 0)) {
                  hitCount++;
                  for (int i = 0; i < len; i++) {
                     if (targets[i] == null) {
                        continue;
                     }
                     // menuIndex + 1 exceeds the group length only on the last skill of the combo.
                     // Targets are flagged only by its hits, from the layer-th hit on.
                     if (hitCount >= skill.layer && menuIndex + 1 > groupTable[selectedIndex].length) {
                        targets[i].firstHit = true;
                     }
                     applySkillDamage(targets[i], skill);
                     targets[i].updateHudText();
                     if (targets[i].hp > 0) {
                        targets[i].showDamage = true;
                     }
                  }
                  if (skill.speed == 3) {
                     map.flashRed = true;
                     actionState = 3;
                     actionTimer = 4;
                  } else if (skill.speed == 2) {
                     map.screenShake = true;
                     actionState = 2;
                     actionTimer = 4;
                  }
                  preAnimFrame = skill.sprite.frame;
               }
               draw(graphics);
               if (activeUnit.team == 0 /*角色方*/) {
                  // While combo steps remain, entered keys animate and the prompt for the next key
                  // is drawn; past the last step exitFlag ends input.
                  if (menuIndex < groupTable[selectedIndex].length) {
                     int keyCount = actionTable[groupTable[selectedIndex][menuIndex] - 1].length;
                     for (int keyIndex = 0; keyIndex < keyCount && keyIndex < inputIndex; keyIndex++) {
                        // Entered keys play their press animation until arrowKeySprite's frame count is
                        // reached. keyProgress holds one frame per key, so rows are limited to 6
                        // keys.
                        if (correctKeyEntered && keyProgress[keyIndex] < arrowKeySprite.getFrameCount()) {
                           arrowKeySprite.setFrame(keyProgress[keyIndex]);
                           // (keyIndex + keyOffset) << 1 is the x entry of a pair in keyOffsets,
                           // and the next byte is its y. keyIndex + keyOffset must stay below 6.
                           arrowKeySprite.paint((activeUnit.gridX << 4) + keyOffsets[keyIndex + keyOffset << 1] + TileMap.halfTileWidth, (activeUnit.gridY << 4) + keyOffsets[(keyIndex + keyOffset << 1) + 1] - 8 + 53, graphics);
                           if (arrowKeySprite.tick(30)) {
                              keyProgress[keyIndex]++;
                           }
                        }
                     }
                     if (!exitFlag && prevState == 0) {
                        drawKeyPrompt(graphics, currentSkillId);
                     }
                  } else {
                     exitFlag = true;
                  }
               }
               // While the sprite plays, the hero becomes ready near its end; effectDone is set on
               // the last frame so no further hits land.
               if (hasEffect != 0 && skill.sprite.frame < skill.sprite.frameCount) {
                  if (skill.kind == 1) {
                     skill.sprite.paint(effectX, effectY, graphics);
                     skill.animate(90);
                     if (skill.sprite.frame == skill.sprite.frameCount){
                        effectDone = 1;
                        if (activeUnit instanceof ItemRecord) {
                           activeUnit.ready = true;
                        }
                     }
                  } else {
                     skill.animate(90);
                     if (skill.sprite.frame == skill.sprite.frameCount - 1){
                        if (activeUnit instanceof ItemRecord) {
                           activeUnit.ready = true;
                        }
                     } else if (skill.sprite.frame == skill.sprite.frameCount) {
                        activeEffect=null;
                        effectDone = 1;
                        caster.hitRecover=0;
                     }
                  }
               } else if (!allTargetsIdle(targets)) {
                  checkFrame = -1;
               } else {
                  checkFrame--;
                  map.flashRed = false;
                  map.flashWhite = false;

                  if (tutorialStage == 2 && prevState == 1) {
                     showDialog(0,"可惜！超时了！再来！",(byte)0);
                     tutorialStage= 1;
                  }
                  // With all keys entered, the next combo skill is cast if MP allows; MP is taken
                  // here and the restart clears the prompt state.
                  if (activeUnit.team == 0 && exitFlag) {
                     exitFlag = false;
                     nextComboSkill = null;
                     // menuIndex past the row length ends the combo; groupTable rows hold 1 to 4
                     // skills.
                     if (++menuIndex > groupTable[selectedIndex].length) {
                        menuIndex = 0;
                        comboOver = 1;
                     } else {
                        byte nextSkillId = groupTable[selectedIndex][menuIndex - 1];
                        nextComboSkill = null;
                        nextComboSkill = ItemData2.findSkill(nextSkillId);
                        if (nextComboSkill != null) {
                           if (activeUnit.mp >= nextComboSkill.mpCost) {
                              //MP足够时以下一招重新开始
                              activeUnit.mp -= nextComboSkill.mpCost;
                              activeUnit.updateHudText();
                              finished = false;
                              inputIndex = 0;
                              currentSkillId = nextSkillId;
                              map.dimmed = false;
                              skill = nextComboSkill;
                              continue skillLoop;
                           }
                           showConfirm("#r" + "MP#不足,连招失败!", (byte) 0, (byte) 1, true, true, false);
                        } else {
                           System.out.println("nextSkill = null");
                        }
                     }
                  }
                  boolean pastMaxSteps = false;
                  for (int i = 0; i < len; i++) {
                     if (targets[i].showDamage
                             && targets[i].curSteps > targets[i].maxSteps) {
                        pastMaxSteps = true;
                     }
                  }
                  if (!pastMaxSteps
                          && (comboOver != 0 || checkFrame <= 0)) {
                     menuIndex = 0;
                     finished = false;
                     inputIndex = 0;
                     for (int i = 0; i < len; i++) {
                        if (targets[i] == null) {
                           continue;
                        }
                        targets[i].showDamage = false; //受创结束
                     }
                     break;
                  }
               }
               Unit.runAllAnimations();
               canvas.drawFrame();
               if (skill.speed == 3) {
                  sleepMillis(10);
                  continue;
               }
               frameDuration = System.currentTimeMillis() - frameStart;
               if (frameDuration < 30) {
                  sleepMillis(30 - frameDuration);
               }
            } while (true);
         }
         break;
      }
      // After the cast each target at 0 hp or below is clamped to 0; an enemy is counted in
      // killCounts and killTallies, queued for removal and taken off enemyCount, while a fallen
      // hero lowers actionCount.
      int len = targets.length;
      for (int i = 0; i < len; i++) {
         if (targets[i] != null && targets[i].hp <= 0) {
            targets[i].hp=0;
            if (targets[i].team == 2 /*敌人方*/) {
               if (killCounts[0] > 0) {
                  // killCounts holds killCounts[0] records of 3 bytes from index 1, with types at
                  // 1, 4, 7 and so on. With 2 records the loop scans 1 to 5. Counts stop at 126,
                  // inside byte range.
                  int end = (killCounts[0] << 1) + killCounts[0];
                  for (int pos = 1; pos < end; pos++) {
                     if (pos % 3 == 1 && killCounts[pos] == targets[i].groupId) {
                        if (killCounts[pos + 1] < 126) {
                           killCounts[pos + 1]++;
                        }
                        break;
                     }
                  }
               }
               if (killTallies[0] > 0) {
                  // killTallies records are 2 bytes from index 1, with types at odd indices. The
                  // stored value is the largest barColors entry in the party, at least 1, narrowed
                  // to a byte.
                  int end = killTallies[0] << 1;
                  for (int pos = 1; pos < end; pos++) {
                     if (pos % 2 == 1 && killTallies[pos] == targets[i].groupId) {
                        if (killTallies[pos + 1] < 126) {
                           int highest = 1;
                           for (int member = 0; member < partySize; member++) {
                              if (highest <= barColors[member]) {
                                 highest = barColors[member];
                              }
                           }
                           killTallies[pos + 1] = (byte) highest;
                        }
                        break;
                     }
                  }
               }
               deadEnemies.addElement(targets[i]);
               enemyCount--;
            } else {
               actionCount--;
            }
         }
      }
      map.dimmed = false;
      int deadCount;
      // Dead enemies leave the unit list and the turn row, and updateGridTargets marks their cells
      // in enemyIds as empty.
      if ((deadCount = deadEnemies.size()) != 0) {
         byte[] deadIds = new byte[deadCount];
         for (int i = 0; i < deadCount; i++) {
             Unit dead = deadEnemies.elementAt(i);
             deadIds[i] = (byte) dead.unitId;
             Unit.removeUnit(dead);/*从单位列表移除*/
             updateGridTargets(0, 2);
         }
         removeIcons(deadIds);
      }
      deadEnemies.removeAllElements();
      skill.unloadSprite();
      // The caster dashes back to the cell where the turn began, and the unit on that cell is
      // marked ready.
      dashUnitTo(activeUnit, originX, originY, activeUnit instanceof ItemRecord);
      activeUnit.updateHudText();
      activeUnit = null;
      Unit.unitGrid[originY][originX].ready = true;
      selectedSlot = -1;
   }

   /**
    * 打乱数组中元素的顺序
    *
    * @param digitArray 当前数字数组
    */
   private static void shuffleBytes(byte[] digitArray) {
      // Swaps each position with a different random one drawn from 0 to 15 and folded once into
      // range, so the array needs at least 8 entries. With 9 keys a draw of 12 becomes 3.
      int total = digitArray.length;
      for (int i = 0; i < total; i++) {
         int swapIndex;
         do {
            if ((swapIndex = Math.abs(Unit.random.nextInt()) & 0xf) >= total) {
               swapIndex -= total;
            }
         } while (swapIndex == i);
         byte temp = digitArray[swapIndex];
         digitArray[swapIndex] = digitArray[i];
         digitArray[i] = temp;
      }
   }

   /**
    * Compares the pending key with actionTable[skillId][inputIndex]: a match advances inputIndex
    * and restarts the timer sprite, and a wrong key sets prevState to 1. exitFlag turns true once
    * every key is entered. While finished, it then draws the prompt and key icon for the next key.
    */
   private void drawKeyPrompt(Graphics g, int skillId) {
      if (!exitFlag) {
         boolean allEntered;
         if (activeUnit.team == 0
                 && GameDisplay.keyAction != 0/*有按键输入*/) {
            if (GameDisplay.keyAction == actionTable[skillId][inputIndex]) {
               GameDisplay.clearKeyAction();
               keyHintSprite.setFrame((byte) 0);
               correctKeyEntered = true;
               if (tutorialStage == 2) {
                  showDialog(0,"正确！接下来施展无赖拳两#r二#式",(byte)0);
                  showDialog(0,"更高级的拳法会有两三、四和五式，但同时输入难度会提升。追求精准的按键输入，施展更高层次的招式",(byte)0);
                  tutorialStage = 3;
               }
               if (++inputIndex >= actionTable[skillId].length) {
                  allEntered = true;
               } else {
                  allEntered = false;
               }
            } else {
               prevState = 1;
               if (tutorialStage == 2) {
                  showDialog(0,"输入错误！请注意屏幕提示的数字进行输入",(byte)0);
                  tutorialStage= 1;
               }
               allEntered = false;
            }
         } else {
            allEntered = false;
         }
         exitFlag = allEntered;
      }
      if (activeUnit.team == 0 /*角色方*/
              && finished) {
         int keyCount = actionTable[skillId].length;
         for (int keyIndex = 0; keyIndex < inputIndex + 1 && keyIndex < keyCount && prevState != 1; keyIndex++) {
            if (keyIndex == inputIndex) {
               switch (actionTable[skillId][keyIndex]) {
                  case 1:
                  case 50:
                     animCounter = 2;//对应的图片索引
                     break;
                  case 2:
                  case 56:
                     animCounter = 8;//对应的图片索引
                     break;
                  case 4:
                  case 52:
                     animCounter = 4;//对应的图片索引
                     break;
                  case 8:
                  case 54:
                     animCounter = 6;//对应的图片索引
                     break;
                  case 16:
                  case 53:
                     animCounter = 5;//对应的图片索引
                     break;
                  case 80:
                     animCounter = 1;//对应的图片索引
                     break;
                  case 81:
                     animCounter = 3;//对应的图片索引
                     break;
                  case 83:
                     animCounter = 7;//对应的图片索引
                     break;
                  case 84:
                     animCounter = 9;//对应的图片索引
                     break;
                  default:
                     break;
               }
               // keyHintSprite serves as the input timer. If it plays to the end before a right
               // key, prevState becomes 1 as a timeout.
               if (!keyHintSprite.isFinished()) {
                  keyHintSprite.paint((activeUnit.gridX << 4) + keyOffsets[keyIndex + keyOffset << 1] + TileMap.halfTileWidth, (activeUnit.gridY << 4) + keyOffsets[(keyIndex + keyOffset << 1) + 1] - 8 + 53, g);
                  keyHintSprite.tick(80);
               } else if (keyHintSprite.isFinished()) {
                  prevState = 1;
               }
               g.setClip(0, 0, screenWidth, screenHeight);
               GameDisplay.drawTransformedImage(keyIconImage, (animCounter - 1 << 4) + (animCounter - 1 << 3) + (animCounter - 1 << 1) /*(animCounter - 1) * 26*/, 0, 26, 30, -1, false, (activeUnit.gridX << 4) + keyOffsets[keyIndex + keyOffset << 1] + TileMap.halfTileWidth - (26 >> 1), (activeUnit.gridY << 4) + keyOffsets[(keyIndex + keyOffset << 1) + 1] - 3 - (30 >> 1), g);
            }
         }
      }

   }

   private void updateGridTargets(int unusedA, int unusedB) {
      //目标格上已无单位时，标记为-1
      for (int slot = 0; slot <= 2; slot++) {
         if (enemyIds[slot] != 0 && Unit.getUnitAt(battleSequence[slot][0], battleSequence[slot][1]) == null) {
            enemyIds[slot] = -1;
         }
      }
   }

   /**
    * Rolls one hit of skill from activeUnit on target and returns whether it landed. Base damage
    * grows 25% per skill level above 1, so value 40 at level 3 gives 60. Attack plus base is
    * scaled by attackBoost percent, doubled on a 1-in-5 crit, reduced by defense with a −9 to 9
    * jitter, divided by skill.layer and held at 1 or more.
    */
   private boolean applySkillDamage(Unit target, ItemData2 skill) {
      byte level = this.activeUnit.getSkillLevel(skill.typeId);
      int baseDamage = skill.value * (100 + (level - 1) * 25) / 100;
      int totalDamage;
      if (this.activeUnit.team == 2 && skill.typeId == 1) {
         totalDamage = this.activeUnit.getAttackPower() * (100 + this.activeUnit.attackBoost) / 100;
      } else {
         totalDamage = ((this.activeUnit.getAttackPower() + baseDamage) * (100 + this.activeUnit.attackBoost) / 100);
      }

      this.lastAttackCrit = false;
      if (Math.abs(Unit.random.nextInt() % 5) == 1) {
         this.lastAttackCrit = true;
         totalDamage += totalDamage;
      }

      short defense = target.getDefense();
      if (skill.layer <= 0) {
         skill.layer = 1;
      }

      int finalDamage;
      if ((finalDamage = (totalDamage - defense + Unit.random.nextInt() % 10) / skill.layer) <= 0) {
         finalDamage = 1;
      }

      // skill.tier is the hit chance: roll runs 1 to 100 and hits below tier, so tier 80 hits on
      // 79 of 100 rolls.
      byte threshold = skill.tier;
      int roll;
      boolean hit = (roll = Math.abs(Unit.random.nextInt()) % 100 + 1) < threshold;

      if (!hit) {
         target.takeHit(0, skill, false);
         return false;
      } else if (skill.effectType != 0) {
         if (target.blocked != 0) {
            target.takeHit(0, skill, false);
            return false;
         } else if (target.team == 2) {
            target.hp -= finalDamage;
            target.takeHit(finalDamage, skill, true);
            return true;
         } else {
            target.takeHit(0, skill, true);
            return true;
         }
      } else {
         target.hp -= finalDamage;
         target.takeHit(finalDamage, skill, true);
         return true;
      }
   }

   /**
    * Entry 36 appears only while saveHeader[5] is 0 and entry 41 only while saveHeader[6] is 0; 38
    * and 43 are always listed.
    */
   private void showValueAddedMenu() {
      Vector options = new Vector();
      if (saveHeader[5] == 0) {
         options.addElement(new Byte((byte)36));
      }

      options.addElement(new Byte((byte)38));
      options.addElement(new Byte((byte)43));
      if (saveHeader[6] == 0) {
         options.addElement(new Byte((byte)41));
      }

      byte[] arr = new byte[options.size()];

      for(int i = 0; i < arr.length; ++i) {
         arr[i] = (Byte)options.elementAt(i);
      }

      this.showCommandMenu(arr, "增值服务");
   }

   /**
    * Lists entry 44 alone, which handleCommand routes to task 25.
    */
   private void showExtraServiceMenu() {
      Vector options = new Vector();
      options.addElement(new Byte((byte)44));
      byte[] arr = new byte[options.size()];

      for(int i = 0; i < arr.length; ++i) {
         arr[i] = (Byte)options.elementAt(i);
      }

      this.showCommandMenu(arr, "增值服务");
   }

   /**
    * Per-frame entry from the canvas. In battle it checks for defeat or victory and runs the next
    * unit's turn; on the field key 25 opens the main panel, 64 the service menu, and other input
    * moves the leader and runs map events. It then draws and advances a pending startBattle.
    */
   public final void update(int keyCode) {
      // Keys 16 and 25 request a collection at most once every 2 s.
      if ((keyCode == 25 || keyCode == 16) && System.currentTimeMillis() - this.animTime > 2000L) {
         this.animTime = System.currentTimeMillis();
         System.gc();
      }

      if (autoBattle) {
         try {
            if (this.actionCount <= 0) {
               this.showDefeat();
               return;
            }

            if (this.enemyCount <= 0) {
               this.showVictory();
               return;
            }

            // A null activeUnit means the previous turn finished, and the unit in icon slot 0 acts
            // next. ItemRecord units run their own turn; all others are driven by the AI here. A
            // fallen hero (state 60) keeps its icon but not its turn.
            if (this.activeUnit == null) {
               Unit.updateAllUnits();
               this.activeUnit = Unit.getUnitById(this.iconIds[0]);
               if (this.activeUnit != null && this.activeUnit.actionState != 60) {
                  if (this.activeUnit instanceof ItemRecord) {
                     this.activeUnit.resetActionState();
                     this.runBattleTurn();
                  } else {
                     // AI 随机选择攻击目标与技能，逐帧播放特效，计算伤害
                     Random random = new Random();
                     byte[] targetIds = new byte[this.actionCount];
                     int targetCount = 0;

                     for(int i = 0; i < this.partySize; ++i) {
                        if (heroes[i].actionState != 60) {
                           targetIds[targetCount++] = (byte)heroes[i].unitId;
                        }
                     }

                     if (targetCount == 0) {
                        this.showDefeat();
                     } else {
                        int targetIndex = Math.abs(random.nextInt() % targetCount);
                        byte[] skillIds = this.activeUnit.skillIds;
                        int availableSkills = 0;
                        int s = 0;

                        for(int length = skillIds.length; s < length; ++s) {
                           if (skillIds[s] == 0) {
                              break;
                           }

                           ++availableSkills;
                        }

                        ItemData2 skill;
                        do {
                           int skillIndex = Math.abs(random.nextInt() % availableSkills);
                           skill = ItemData2.findSkill(this.activeUnit.skillIds[skillIndex]);
                        } while(skill.group == 1 && this.activeUnit.hp > this.activeUnit.maxHpStat / 3);

                        if (skill.group != 1) {
                           this.performSkill(Unit.getUnitById(targetIds[targetIndex]), skill, this.activeUnit.gridX, this.activeUnit.gridY);
                        } else {
                           // Group 1 skills affect the caster alone (kind 0) or every team 2 unit,
                           // each gaining skill.value hp after the sprite plays.
                           Unit[] units;
                           if (skill.kind == 0) {
                              units = new Unit[]{this.activeUnit};
                           } else {
                              units = new Unit[this.enemyCount];
                              int found = 0;
                              Unit unit = null;
                              Enumeration enumeration = Unit.unitsById.elements();

                              while(enumeration.hasMoreElements()) {
                                 if ((unit = (Unit)enumeration.nextElement()).team == 2) {
                                    units[found++] = unit;
                                 }
                              }
                           }

                           int i = 0;
                           skill.loadSprite();

                           while(skill.sprite.frame < skill.sprite.frameCount) {
                              this.frameStart = System.currentTimeMillis();
                              this.draw(this.graphics);
                              if (skill.kind == 1) {
                                 i = this.battleSequence[3][0] * TileMap.tileWidth + TileMap.halfTileWidth;
                                 int y = this.battleSequence[3][1] * TileMap.tileHeight - TileMap.tileHeight - TileMap.tileHeight;
                                 skill.sprite.paint(i, y, this.graphics);
                              } else {
                                 i = 0;

                                 for(int length = units.length; i < length; ++i) {
                                    int x = units[i].pixelX + TileMap.halfTileWidth;
                                    int y = units[i].pixelY - TileMap.tileHeight - TileMap.tileHeight;
                                    skill.sprite.paint(x, y, this.graphics);
                                 }
                              }

                              skill.animate(90);
                              this.canvas.drawFrame();
                              this.frameDuration = System.currentTimeMillis() - this.frameStart;
                              if (this.frameDuration < 20L) {
                                 sleepMillis(20L - this.frameDuration);
                              }
                           }

                           i = 0;

                           for(int length = units.length; i < length; ++i) {
                              // Null slots and units with status 60 get no hp change. skill.value is
                              // passed as is to changeHp.
                              if (units[i] != null && units[i].actionState != 60) {
                                 units[i].changeHp(skill.value);
                                 units[i].showGainText(skill.value, true);
                              }
                           }

                           this.activeUnit.resetActionState();
                           skill.sprite = null;
                           this.activeUnit.updateScreenPos();
                           this.activeUnit = null;
                        }
                     }
                  }
               }

               // After each turn the leading icon moves to the end of the row.
               if (autoBattle) {
                  playRemoveAnimation(true);
               }

               this.activeUnit = null;
            } else {
               // activeUnit still set means a hero turn is pending, so the skill menu runs for it.
               this.runBattleTurn();
            }
         } catch (Exception e) {
            e.printStackTrace();
            this.showConfirm(e.getMessage(), (byte)0, (byte)-1, true, true, true);
         }

         Unit.runAllAnimations();
      } else if (keyCode == 25) {
         this.battle = new Resources(this, this.canvas);
         this.canvas.showOverlay(this.battle);
      } else if (keyCode == 64) {
         if (this.active) {
            this.showValueAddedMenu();
         } else {
            GameDisplay.clearKeyAction();
         }
      } else {
         if (reloadRequested) {
            heroes[0].pendingText = null;
            Unit.targetFound = false;
            GameDisplay.clearKeyAction();
            effectQueue = null;
         }

         ItemRecord hero;
         if ((hero = heroes[0]).actionState == 10) {
            hero.followWithCamera();
         } else {
            hero.handleAction(keyCode);
         }

         Unit.runAllAnimations();
         MapScript.runEvents((byte)2);
      }

      this.draw(this.graphics);
      // startBattle is called with battleId on every update while loaded is set.
      if (loaded) {
         startBattle((short)this.battleId);
      }

   }

   /**
    * Paints the victory tally while battleStarted is 1, else the battle view (background, units in
    * grid order, turn icons, hp and mp texts, two-sided info bar), or on the field the scene and
    * map title. The chat log goes on top in every mode while dirty.
    */
   public final void draw(Graphics g) {
      if (autoBattle) {
         if (this.battleStarted == 1) {
            this.renderTitle(g);
         } else {
            this.map.drawBattleBackground(g);
            g.setClip(0, 0, screenWidth, screenHeight);

            // Units are drawn row by row, so units on lower rows overlap those above.
            for(int i = 0; i < TileMap.mapHeight; ++i) {
               for(int j = 0; j < TileMap.mapWidth; ++j) {
                  if (Unit.unitGrid[i][j] != null && Unit.unitGrid[i][j].visible) {
                     Unit.unitGrid[i][j].drawUnit(g);
                  }
               }
            }

            g.setClip(0, 0, screenWidth, screenHeight);

            if (!this.animating) {
               for(int i = 0; i < this.iconCount; ++i) {
                  if (i == 0) {
                     Widget.drawBevel(g, this.iconXs[this.iconCount - 1] + i * this.iconSize + (i << 3), this.bottomY, this.iconSize, 5543443, 9816401);
                  } else if (this.selectedSlot == this.iconIds[i]) {
                     if (this.pendingCommand < 10) {
                        Widget.drawBevel(g, this.iconXs[this.iconCount - 1] + i * this.iconSize + (i << 3), this.bottomY, this.iconSize, 9741705, 13492927);
                     } else if (this.pendingCommand < 20) {
                        Widget.drawBevel(g, this.iconXs[this.iconCount - 1] + i * this.iconSize + (i << 3), this.bottomY, this.iconSize, 14345427, 13492927);
                     }

                     ++this.pendingCommand;
                     if (this.pendingCommand == 20) {
                        this.pendingCommand = 0;
                     }
                  } else {
                     Widget.drawBevel(g, this.iconXs[this.iconCount - 1] + i * this.iconSize + (i << 3), this.bottomY, this.iconSize, 9741705, 13492927);
                  }

                  if (iconImages[i] != null) {
                     g.drawImage(iconImages[i], this.iconXs[this.iconCount - 1] + i * this.iconSize + (i << 3) + 1, this.bottomY + 1, 20);
                  }
               }
            }

            if (heroes[0].hpText != null && this.imgBack != null) {
               this.drawDigits(heroes[0].hpText, this.imgBack, heroes[0].hpTextX, this.map.barY - 13 - 1, 12, 13);
            }

            if (heroes[0].mpText != null && this.bImage != null) {
               this.drawDigits(heroes[0].mpText, this.bImage, heroes[0].mpTextX, this.map.barY - 13 - 1, 12, 13);
            }

            this.barLeftX = 1 + (screenWidth >> 1) - heroes[0].offsetX;
            this.barRightX = screenWidth - 1 - ((screenWidth >> 1) - heroes[0].offsetY);
            ++this.bannerOffsetLeft;
            if (screenWidth > 240) {
               ++this.bannerOffsetLeft;
            }

            // The left shine wraps to −39 once it reaches the centre, and the right one wraps to
            // 40 px past the right edge.
            if (this.bannerOffsetLeft >= screenWidth >> 1) {
               this.bannerOffsetLeft = -39;
            }

            g.setClip(0, this.map.barY, screenWidth >> 1, this.map.barHeight);
            g.drawImage(this.map.barImage, 0, this.map.barY, 20);
            g.drawImage(this.barFillLeft, this.barLeftX, this.map.barY + 4, 20);
            if (this.barLeftX < (screenWidth >> 1) - 60) {
               g.setColor(15538979);
               g.fillRect(this.barLeftX + 60, this.map.barY + 4 + 1, (screenWidth >> 1) - this.barLeftX - 60, 13);
            }

            // Clipping from barLeftX to the centre keeps the shine on the filled part of the bar.
            g.setClip(this.barLeftX, this.map.barY, (screenWidth >> 1) - this.barLeftX, this.map.barHeight);
            g.drawImage(this.barShine, this.bannerOffsetLeft, this.map.barY + 4 + 1, 20);
            --this.bannerOffsetRight;
            if (screenWidth > 240) {
               --this.bannerOffsetRight;
            }

            if (this.bannerOffsetRight <= screenWidth >> 1) {
               this.bannerOffsetRight = screenWidth - 1 + 40;
            }

            g.setClip(screenWidth >> 1, this.map.barY, screenWidth >> 1, this.map.barHeight);
            g.drawImage(this.map.barImage, screenWidth, this.map.barY, 24);
            g.drawImage(this.barFillRight, this.barRightX, this.map.barY + 4, 24);
            if (this.barRightX > (screenWidth >> 1) + 60) {
               g.setColor(11656702);
               g.fillRect(screenWidth >> 1, this.map.barY + 4, this.barRightX - (screenWidth >> 1) - 60, 15);
               g.setColor(21670);
               g.fillRect(screenWidth >> 1, this.map.barY + 4 + 1, this.barRightX - (screenWidth >> 1) - 60, 13);
            }

            g.setClip(screenWidth >> 1, this.map.barY, this.barRightX - (screenWidth >> 1), this.map.barHeight);
            g.drawImage(this.barShine, this.bannerOffsetRight, this.map.barY + 4 + 1, 24);
            g.setClip(0, 0, screenWidth, screenHeight);
            if (this.imgFrame != null) {
               g.drawImage(this.imgFrame, screenWidth >> 1, 0, 17);
            }
         }
      } else {
         TileMap.drawScene(g);
         this.map.animateTiles();
         // Black bands of TileMap.wipeHeight cover the top and bottom once a transition has
         // finished.
         if (TileMap.transitionDone && !TileMap.transitionActive) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, TileMap.wipeHeight);
            g.fillRect(0, screenHeight - TileMap.wipeHeight, screenWidth, TileMap.wipeHeight);
         }

         g.setClip(0, 0, GameDisplay.screenWidth, GameDisplay.screenHeight);
         Widget.drawPanel(GameDisplay.screenWidth - 3 - (GameDisplay.cjkCharWidth << 2), 3, GameDisplay.cjkCharWidth << 2, GameDisplay.fontHeight, 11896862, 15782576, 16382178, g, false);
         g.setColor(7929856);
         g.drawString(this.map.title, GameDisplay.screenWidth - 3 - (GameDisplay.cjkCharWidth << 1), 4, 17);
         if (Unit.targetFound) {
            Widget.drawButton(Unit.targetName, 7929856, 16777215, (screenWidth >> 1) - (GameDisplay.cjkCharWidth << 1) - (GameDisplay.cjkCharWidth >> 1), 8, (GameDisplay.cjkCharWidth << 2) + GameDisplay.cjkCharWidth, GameDisplay.fontHeight + 2, 7910400, 12176021, 16777215, 14414226, g);
         }
      }

      if (this.dirty) {
         g.setClip(0, 0, screenWidth, screenHeight);
         this.chatLog.paint(g);
         this.dirty = this.chatLog.messages.size() > 0;
      }

   }

   /**
    * Victory tally frame: each 30 ms tick moves one hp, one mp and one experience point to the
    * leader, levelling up when the threshold is passed; at level 80 experience is held at the
    * threshold. Then the three bars and the +n counts are drawn.
    */
   private void renderTitle(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(12176021);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.drawImage(this.winTopImage, MainMenuScreen.bgOffsetX, 0, 20);
      g.drawImage(this.winBottomImage, MainMenuScreen.bgOffsetX, screenHeight, 36);
      int waitMillis = 30;
      long currentTime = System.currentTimeMillis();
      boolean tick;
      if (currentTime - this.elapsed >= (long)waitMillis) {
         this.elapsed = currentTime;
         tick = true;
      } else {
         tick = false;
      }

      if (tick) {
         if (this.hpRewardShown < this.hpReward) {
            ++this.hpRewardShown;
            ++heroes[0].hp;
         }

         if (this.mpRewardShown < this.mpReward) {
            ++this.mpRewardShown;
            ++heroes[0].mp;
         }

         if (this.expRewardShown < this.expReward) {
            if (heroes[0].level >= 80) {
               heroes[0].experience = ItemRecord.calcExp(heroes[0].level);
            } else {
               ++heroes[0].experience;
               if (heroes[0].experience >= ItemRecord.calcExp(heroes[0].level)) {
                  tryLevelUp(heroes[0], true);
                  if (this.levelUpFlag == 0) {
                     this.levelUpFlag = 1;
                  }
               }
            }

            ++this.expRewardShown;
         }
      }

      // (v << 6) + (v << 4) is 80v, so each bar is value × 80 / max px wide, divided at 1024×
      // scale; 75 of 150 hp gives 40 px.
      int hpBarWidth = (((heroes[0].hp << 6) + (heroes[0].hp << 4) << 10) / heroes[0].maxHpStat) >> 10;
      int mpBarWidth = (((heroes[0].mp << 6) + (heroes[0].mp << 4) << 10) / heroes[0].maxMpStat) >> 10;
      int expMax = ItemRecord.calcExp(heroes[0].level);
      int expPrev = ItemRecord.calcExp(heroes[0].level - 1);
      int expGain = heroes[0].experience - expPrev;
      this.expBarWidth = ((expGain << 6) + (expGain << 4) << 10) / (expMax - expPrev) >> 10;
      g.drawImage(this.frames[0], Resources.panelX, Resources.panelY, 20);
      drawPanel(Resources.panelX + 25, Resources.panelY, 80, 12, hpBarWidth - 4, 15282957, 5457472, 16632461, 7821657, g);
      this.drawDigits("+" + this.hpRewardShown, this.bImage, Resources.panelX + 25 + 80 + 2, Resources.panelY - 1, 12, 13);
      g.drawImage(this.frames[1], Resources.panelX, Resources.panelY + 20, 20);
      drawPanel(Resources.panelX + 25, Resources.panelY + 20, 80, 12, mpBarWidth - 4, 1536750, 5457472, 11656702, 7821657, g);
      this.drawDigits("+" + this.mpRewardShown, this.bImage, Resources.panelX + 25 + 80 + 2, Resources.panelY + 20 - 1, 12, 13);
      g.drawImage(this.frames[2], Resources.panelX, Resources.panelY + 40, 20);
      drawPanel(Resources.panelX + 25, Resources.panelY + 40, 80, 12, this.expBarWidth - 4, 16225308, 5457472, 16774248, 7821657, g);
      this.drawDigits("+" + this.expRewardShown, this.bImage, Resources.panelX + 25 + 80 + 2, Resources.panelY + 40 - 1, 12, 13);
      if (this.levelUpFlag == 1 && this.effectPlayer != null) {
         this.effectPlayer.paint(heroes[0].pixelX + TileMap.halfTileWidth, heroes[0].pixelY - (TileMap.tileHeight << 1) - TileMap.halfTileHeight, g);
         if (this.effectPlayer.ready(50)) {
            this.effectPlayer.nextFrame();
         }
      }

      heroes[0].drawUnit(g);
   }

   /**
    * Draws a framed gauge: background and border at width, then a filled inner bar innerWidth
    * wide.
    */
   private static void drawPanel(int x, int y, int width, int height, int innerWidth, int innerColor, int borderColor, int innerBorderColor, int bgColor, Graphics g) {
      g.setColor(bgColor);
      g.fillRect(x, y, width - 1, height);
      g.setColor(borderColor);
      g.drawRect(x, y, width - 2, height - 1);
      g.setColor(innerColor);
      g.fillRect(x + 1, y + 1, innerWidth, height - 2);
      g.setColor(innerBorderColor);
      g.drawRect(x + 1, y + 1, innerWidth, height - 3);
   }

    /**
     * Loading screen: a tip picked at random every 500 ms and drawn bottom-up, plus, when max is
     * non-zero, a scrolling strip image, a progress bar and the message. In battle value is
     * divided by 16 instead of max; value 8 of max 16 on a 100-px bar fills 50 px.
     */
    final void drawMessageBar(int reserved, int value, int max, Image image, String message) {
        int i;

        if (linesStatus != 0 && System.currentTimeMillis() - lastRefresh >= 500L) {
            Random random = new Random();

            i = Math.abs(random.nextInt()) % tipTexts.length;
            Vector vector = new Vector();
            GameDisplay.wrapText(vector, tipTexts[i], screenWidth - 4);
            tipLines = new String[vector.size()];

            for (int j = 0, len = tipLines.length; j < len; j++) {
                tipLines[j] = (String) vector.elementAt(j);
            }
            linesStatus = 0;
            lastRefresh = System.currentTimeMillis();
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        i = screenHeight - GameDisplay.fontHeight - GameDisplay.fontHeight;
        graphics.setColor(16777215);
        i -= 4;
        for (int j = tipLines.length - 1; j >= 0; j--) {
            graphics.drawString(tipLines[j], 4, i, 36);
            i -= GameDisplay.fontHeight + 1;
        }
        if (max != 0) {
            if (TileMap.loadStep < screenWidth - TileMap.loadingWidth) {
                graphics.drawImage(image, TileMap.loadStep + TileMap.loadingWidth, TileMap.loadingY, 20);
            }
            graphics.drawImage(image, TileMap.loadStep, TileMap.loadingY, 20);
            if ((TileMap.loadStep -= 2) < -TileMap.loadingWidth) {
                TileMap.loadStep = 0;
            }
            if (autoBattle) {
            	i = value * (TileMap.labelRight - 4) << 7 >> 4 >> 7;
            } else {
            	i = (value * (TileMap.labelRight - 4) << 7) / max >> 7;
            }
            drawPanel(TileMap.labelX, TileMap.labelY, TileMap.labelRight, 11, i, 15538979, 7763574, 5395026, 0, graphics);
            GameDisplay.drawShadowedString(message, GameDisplay.screenWidth >> 1, 25, 16777215, 16436145, 17, graphics);
            canvas.drawFrame();
        }
    }

    /**
     * Loads the /num0 strip on first use and draws text with cells of a eleventh of its width.
     */
    final int drawNumber(String text, int x, int y, int unusedA, int unusedB) {
        if (background == null || imageLoaded != 0) {
            int glyphs = 11;
            int index = 0;

            if (background == null) {
                background = GameDisplay.loadImage("/num" + index);
            }
            digitWidth = background.getWidth() / glyphs;
            digitHeight = background.getHeight();
            imageLoaded = index;
        }
        return drawDigits(text, background, x, y, digitWidth, digitHeight);

    }

    /**
     * Draws text one cell at a time by clipping to the cell and shifting the strip left: digits
     * use cells 0 to 9, '/' and '-' cell 10 and '+' cell 11. Another character reuses the previous
     * offset. With 12-px cells, '7' draws the strip 84 px left. Returns the x after the last cell.
     */
    final int drawDigits(String text, Image image, int x, int y, int cellW, int cellH) {
        int idx = 0;
        int offset = 0;
        char ch;

        for (int length = text.length(); idx < length; idx++) {
            if ((ch = text.charAt(idx)) >= '0' && ch <= '9') {
                offset = (ch - 48) * cellW;
            } else if (ch == '/' || ch == '-') {
                offset = cellW * 10;
            } else if (ch == '+') {
                offset = cellW * 11;
            }
            graphics.setClip(x, y, cellW, cellH);
            graphics.drawImage(image, x - offset, y, 20);
            x += cellW;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        return x;
    }

    private void playIntro(Graphics graphics) {
        // wipeStage steps through 0 (reset fadeStep), 1 (closing wipe over the scene) and 3 (done).
        // It is reset to 0 afterwards so the next transition starts fresh. The caller is blocked
        // until the wipe finishes.
        while (wipeStage < 3) {
            draw(graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            switch (wipeStage) {
            case 0:
                fadeStep = 0;
                wipeStage = 1;
                break;
            case 1:
                if (drawWipe(graphics, screenWidth, screenHeight, 10, 6, 0, 10, true)) {
                    wipeStage = 3;
                    fadeStep = 0;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                break;
            case 2:
                wipeStage = 3;
            default:
                break;
            }
            fadeStep++;
            canvas.repaintAndWait();
            sleepMillis(5L);
        }
        fadeStep = 0;
        wipeStage = 0;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Reverse of playIntro: paints black once, then opens the wipe over the scene until drawWipe
     * reports done; fadeStep and wipeStage are reset afterwards.
     */
    private void playOutro(Graphics graphics, boolean unused) {
        while (wipeStage < 3) {
            switch (wipeStage) {
            case 0:
                fadeStep = 0;
                wipeStage = 1;
                break;
            case 1:
                draw(graphics);
                wipeStage = 2;
                fadeStep = 0;
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                break;
            case 2:
                draw(graphics);
                if (drawWipe(graphics, screenWidth, screenHeight, 10, 6, 0, 10, false)) {
                    wipeStage = 3;
                }
            default:
                break;
            }
            fadeStep++;
            canvas.repaintAndWait();
            sleepMillis(5L);
        }
        fadeStep = 0;
        wipeStage = 0;
    }

    // 将屏幕分成 6x10 的格子，按 fadeStep 逐格收缩或扩张黑块；完成时返回 true
    private static boolean drawWipe(Graphics graphics, int width, int height, int rowsCount, int colsCount, int padX, int padY, boolean closing) {
        graphics.setColor(0);
        int cellW = width / 6;
        int cellH = height / 10;
        // Each cell's box changes by a twentieth of the cell per step, at least 1 px. On a 240 ×
        // 320 screen cells are 40 × 32, so the closing wipe is done after 16 steps.
        int stepX = cellW / 20;
        int stepY = cellH / 20;

        if (stepX <= 0) {
            stepX = 1;
        }
        if (stepY <= 0) {
            stepY = 1;
        }
        int startX;
        int startY;
        int rectW, rectH;

        if (closing) {
            startX = (cellW >> 1) - fadeStep * stepX;
            startY = (cellH >> 1) - fadeStep * stepY;
            rectW = (fadeStep << 1) * stepX;
            rectH = (fadeStep << 1) * stepY;
            if (startX <= 0 && startY <= 0) {
                return true;
            }
        } else {
            startX = fadeStep * stepX;
            startY = fadeStep * stepY;
            rectW = cellW - (fadeStep << 1) * stepX;
            rectH = cellH - (fadeStep << 1) * stepY;
            if (rectW <= 0 && rectH <= 0) {
                return true;
            }
        }
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 6; col++) {
                graphics.fillRect(startX + col * cellW, startY + row * cellH, rectW, rectH);
            }
        }
        return false;
    }

    /**
     * True only while busy, when unitId stands idle at (x, y) and that cell is occupied.
     */
    final boolean isUnitAt(byte x, byte y, int unitId) {
        boolean matched = false;

        if (Unit.unitGrid[y][x] == null) {
            return false;
        }
        Unit unit = Unit.getUnitById(unitId);

        if (busy && unit.gridX == x && unit.gridY == y && unit.actionState == 0) {
            matched = true;
        }
        return matched;
    }

    /**
     * When unitId is the leader's target, a visible target turns to face the leader, with its
     * direction, frame, movement and state saved for endAction to restore. Facings map to their
     * opposites: 0 and 1, 2 and 3.
     */
    static boolean actOnUnit(byte unitId) {
        boolean acted = false;
        SkillUnit unit;
        if ((unit = (SkillUnit) Unit.getUnitById(unitId)) != null
        		&& heroes[0].targetUnit == unit) {
        	heroes[0].targetUnit = unit;
        	int dir = heroes[0].direction;

            if (unit.visible) {
                // 让目标转向面对主角
                int turn = 0;
                switch (dir) {
                case 0:
                    turn = 1;
                    break;
                case 1:
                    turn = 0;
                    break;
                case 2:
                    turn = 3;
                    break;
                case 3:
                    turn = 2;
                    break;
                default:
                	break;
                }
                unit.savedDirection = unit.direction;
                unit.savedFrame = unit.currentAnim.getFrame();
                unit.savedFrameIndex = unit.currentAnim.frame;
                unit.savedWaiting = unit.canMove;
                unit.savedActionState = unit.actionState;
                unit.setAnimState(turn);
                unit.canMove = false;
                unit.actionState = 0;
            }
            acted = true;
        }
        return acted;
    }

    /**
     * True when the player confirms, answer 0.
     */
    final boolean showMessage(String text) {
    	boolean shown = false;
        if (showConfirm(text, (byte) 0, (byte) 1, false, false, true) == 0) {
            shown = true;
        }
        return shown;
    }

    final boolean stateEquals(byte flag, byte value) {
    	boolean equal = false;
        // scriptFlags has 128 entries, and a negative flag throws.
        if (scriptFlags[flag] == value) {
            equal = true;
        }
        return equal;
    }

    final boolean containsId(byte heroId) {
    	boolean found = false;
        for (int i = 0; i < partySize; i++) {
            // Only the first partySize bytes of partyIds are searched.
            if (partyIds[i] == heroId) {
            	found = true;
                break;
            }
        }
        return found;
    }

    /**
     * A positive level is an hp threshold and a negative one a percentage of max hp: −25 with max
     * 200 gives a limit of 50. An unknown unit counts as matched.
     */
    static boolean isHpAtMost(byte unitId, byte level) {
        boolean matched = false;
        Unit unit;

        if ((unit = Unit.getUnitById(unitId)) == null) {
            return true;
        }
        if (level > 0) {
            if (unit.hp <= level) {
                matched = true;
            }
        } else {
            // 负数表示百分比
            byte percent = (byte) -level;
            int limit= percent * unit.maxHpStat * 10000 / 100 / 10000;
            if (unit.hp <= limit) {
                matched = true;
            }
        }
        return matched;
    }

    static boolean isFacing(byte unitId, byte dirValue) {
        Unit unit = Unit.getUnitById(unitId);

        if (unit.direction == dirValue) {
            return true;
        }
        return false;
    }

    /**
     * Same flag indexing as stateEquals.
     */
    final boolean isStateBelow(byte flag, byte value) {
    	boolean below = false;
        if (scriptFlags[flag] < value) {
        	below = true;
        }
        return below;
    }

    final boolean isStateAbove(byte flag, byte value) {
    	boolean above = false;
        if (scriptFlags[flag] > value) {
        	above = true;
        }
        return above;
    }

    /**
     * Script check for picking up something from the cell in front of the leader at (targetX,
     * targetY). The first time, the spot is recorded in mapTriggers, gold or items are given, flag
     * 1 swaps the tile and a message shows; a spot already recorded with flag 1 or 2 gives
     * nothing.
     */
    final boolean pickUp(byte targetX, byte targetY, byte tileFlag, byte itemType, short amount) {
        boolean result = false;
        int unitX = heroes[0].gridX;
        int unitY = heroes[0].gridY;
        int dir;

        // The cell in front follows the leader's facing; facing off the map edge returns at once.
        if ((dir = heroes[0].direction) == 0) {
            if (--unitY < 0) {
                return result;
            }
        } else if (dir == 1) {
            unitY++;
            if (unitY >= TileMap.mapHeight) {
                return result;
            }
        } else if (dir == 2) {
            if (--unitX < 0) {
                return result;
            }
        } else if (dir == 3) {
            unitX++;
            if (unitX >= TileMap.mapWidth) {
                return result;
            }
        }
        if (targetX == unitX && targetY == unitY) {
            // 编码：地图索引<<24 | x<<16 | y<<8 | 标志
            // Uses the layout described above. For example, mapIndex 2, x 5, y 7 and flag 1 give
            // 0x02050701.
            int code = mapIndex << 24 | Node.toUnsignedInt(targetX) << 16 | Node.toUnsignedInt(targetY) << 8;
            boolean skip = false;
            if (mapTriggers == null) {
                mapTriggers = new int[1];
                mapTriggers[0] = code | tileFlag;
            } else {
                int check1 = code | 1;
                int check2 = code | 2;
                int length = mapTriggers.length;

                for (int i = 0; i < length; i++) {
                    if (mapTriggers[i] == check1 || mapTriggers[i] == check2) {
                        skip = true;
                        break;
                    }
                }
                if (!skip) {
                    int[] grown = new int[mapTriggers.length + 1];
                    System.arraycopy(mapTriggers, 0, grown, 0, mapTriggers.length);
                    grown[grown.length - 1] = code | tileFlag;
                    mapTriggers = grown;
                }
            }
            if (!skip) {
                String prefix = "\u4f60\u83b7\u5f97";
                String suffix = "G\u91d1\u94b1";
                String text;

                // Type 0 adds gold to itemCounts[0]. Every other type is named from its template and
                // added through addResource.
                if (itemType == 0) {
                    itemCounts[0] += amount;
                    text = prefix + amount + suffix;
                } else {
                    EquipTemplate template = EquipTemplate.getTemplate(itemType);
                    addResource(itemType, amount);
                    text = prefix + template.name + amount + "\u4e2a";
                }
                if (tileFlag == 1) {
                    TileMap.setTile(targetX, targetY, map.lastTileIndex);
                }
                showConfirm(text, (byte) 0, (byte) -1, false, false, true);
                scrollToActor(heroes[0], 4);
                result = false;
            }
        }
        return result;
    }

    /**
     * True when the leader is idle and unitId is within one cell on each axis, diagonals included.
     * A match freezes the unit and either stores its spawn cell with flag 17 in onCompleteAction
     * (mark non-zero) or blocks its id in battleBuffer.
     */
    final boolean isAdjacentTo(byte unitId, byte mark) {
        boolean adjacent = false;
        Unit unit;
        if ((unit = Unit.getUnitById(unitId)) != null) {
            Unit hero = heroes[0];
            if (heroes[0].actionState == 0 && unit.gridX >= hero.gridX - 1
                    && unit.gridX <= hero.gridX + 1 && unit.gridY >= hero.gridY - 1
                    && unit.gridY <= hero.gridY + 1) {
            	adjacent = true;
                onCompleteAction = 0;
                if (mark != 0) {
                	onCompleteAction = mapIndex << 24;
                	onCompleteAction |= Node.toUnsignedInt(unit.spawnX) << 16;
                	onCompleteAction |= Node.toUnsignedInt(unit.spawnY) << 8;
                	onCompleteAction |= 17;
                } else {
                    // With mark 0 the id goes into battleBuffer[0], which addTarget also refuses to
                    // spawn.
                    battleBuffer[0] = unitId;
                }
                unit.canMove = false;
                unit.actionState = 0;
            }
        }
        return adjacent;
    }

    final boolean hasEnough(byte index, byte amount) {
    	boolean enough = false;
        // amount is a byte, so thresholds range only from -128 to 127.
        if (itemCounts[index] >= amount) {
        	enough = true;
        }
        return enough;
    }

    /**
     * True when unitId is the leader's current target; it then stores the flag 17 code of the
     * unit's spawn cell in onCompleteAction.
     */
    final boolean selectTarget(byte unitId) {
        boolean selected = false;
        SkillUnit unit;

        if ((unit = (SkillUnit) Unit.getUnitById(unitId)) != null) {
            if (heroes[0].targetUnit == unit) {
                selected = true;
                onCompleteAction = 0;
            	onCompleteAction = mapIndex << 24;
            	onCompleteAction |= Node.toUnsignedInt(unit.spawnX) << 16;
            	onCompleteAction |= Node.toUnsignedInt(unit.spawnY) << 8;
            	onCompleteAction |= 17;
            }
        }
        return selected;
    }

    /**
     * Takes amount only when enough is held; nothing changes otherwise.
     */
    final boolean spend(byte index, byte amount) {
        boolean success = false;
        if (itemCounts[index] >= amount) {
            success = true;
            itemCounts[index] -= amount;
        }
        return success;
    }

    final boolean hasItem(byte row, byte itemId) {
    	boolean found = false;
        // Each row of equippedIds holds 6 ids; with 12 bytes, row can only be 0 or 1.
        if (equippedIds[row * 6] != itemId && equippedIds[row * 6 + 1] != itemId
                && equippedIds[row * 6 + 2] != itemId && equippedIds[row * 6 + 3] != itemId
                && equippedIds[row * 6 + 4] != itemId && equippedIds[row * 6 + 5] != itemId) {
        } else {
            found = true;
        }
        return found;
    }

    final boolean hasPartySize(byte minSize) {
        boolean passed = false;
        if (partySize >= minSize) {
        	passed = true;
        }
        return passed;
    }

    /**
     * Code 10 passes only when task 31 completes or was already settled; other codes pass, and an
     * inactive screen passes everything.
     */
    final boolean canAdvance(byte code) {
        if (!active) {
            return true;
        }
        boolean passed = false;
        if (code == 10) {
            if (handleTask((byte) 31)) {
                passed = true;
            }
        } else {
            passed = true;
        }
        return passed;
    }

    /**
     * Unknown units never match.
     */
    static boolean unitHasSkill(byte unitId, byte skillId) {
        boolean matched = false;
        Unit unit;
        if ((unit = Unit.getUnitById(unitId)) == null) {
            return false;
        }
        byte[] skills = unit.skillIds;

        int length= skills.length;
        for (int i = 0; i < length; i++) {
            if (skills[i] == skillId) {
                matched = true;
                break;
            }
        }
        return matched;
    }

    /**
     * Returns true so the call can stand as a passing script condition.
     */
    final boolean setState(byte flag, byte value) {
    	scriptFlags[flag] = value;
        return true;
    }

    final boolean killCountReached(byte enemyType) {
        boolean reached = false;
        // 每条记录三个字节：id、当前值、目标值
        int count = (killCounts[0] << 1) + killCounts[0];
        for (int i = 1; i < count; i++) {
            if (i % 3 == 1 && killCounts[i] == enemyType) {
                if (killCounts[i + 1] >= killCounts[i + 2]) {
                    reached = true;
                }
                break;
            }
        }
        return reached;
    }

    final boolean hasCost(byte enemyType, byte maxRounds) {
        boolean allowed = false;
        int count = killTallies[0] << 1;
        // Pairs of (id, value) start at index 1. A pair whose value is 0 is passed over; the first
        // non-zero match passes when its value is at most maxRounds.
        for (int i = 1; i < count; i++) {
            if (i % 2 == 1 && killTallies[i] == enemyType && killTallies[i + 1] != 0) {
                if (killTallies[i + 1] <= maxRounds) {
                    allowed = true;
                }
                break;
            }
        }
        return allowed;
    }

    final void showConfirmText(String text) {
        showNotice(text);
    }

    /**
     * Moves the leader to another field map: the screen wipes, everything is released, the leader
     * is placed at (gridX, gridY) facing keyCode, and loadMap builds mapId.
     */
    final void startBattle(byte mapId, int gridX, int gridY, byte keyCode) {
        this.lastKey = keyCode;
        GameDisplay.clearKeyAction();
        playIntro(this.graphics);
        releaseAll();
        System.gc();
        sleepMillis(80L);
        heroes[0].gridX = gridX;
        heroes[0].gridY = gridY;
        heroes[0].setAnimState(this.lastKey);
        loadMap(mapId, false);
        closeDialog();
    }

    /**
     * Adds a Pursuer on the leader's team unless the id is already taken; kind −1 makes it
     * invisible.
     */
    static void addUnit(String name, int unitId, byte kind, byte gridX, byte gridY, byte level, byte speedTier) {

        if (Unit.getUnitById(unitId) != null) {
            return;
        }
        Unit unit = new Pursuer(name, unitId, kind, gridX, gridY, level, true);
		unit.team = heroes[0].team;
		unit.speedTier = speedTier;
        if (kind == -1) {
            unit.visible = false;
        } 
        Unit.addUnit(unit);
        System.gc();
    }

    /**
     * Adds a SkillUnit on team 2, or team 1 when speedTier is −2, and restores any buff icon saved
     * for its id in buffSlots: −1 loads bqa and −2 bqb.
     */
    final void addSkillUnit(String name, int unitId, byte kind, byte gridX, byte gridY, byte level, boolean flag, byte speedTier) {

        SkillUnit skill = new SkillUnit(name, unitId, kind, gridX, gridY, level, flag, true);
        skill.speedTier = speedTier;
        skill.team = 2;
        if (speedTier == -2) {
        	skill.team = 1;
        }
        if (kind == -1) {
        	skill.visible = false;
        }
        Unit.addUnit(skill);
        if (buffSlots[0] > 0) {
            int count = buffSlots[0] << 1;
            for (int i = 1; i < count; i++) {
                if (i % 2 == 1 && buffSlots[i] == skill.unitId) {
                    Sprite hitSprite = null;
                    if (buffSlots[i + 1] == -1) {
                        Sprite.load("bqa", null, false, (byte) 0);
                        hitSprite = Sprite.get("bqa_0", true);
                    } else if (buffSlots[i + 1] == -2) {
                        Sprite.load("bqb", null, false, (byte) 0);
                        hitSprite = Sprite.get("bqb_0", true);
                    }
                    skill.setBuffIcon(hitSprite);
                    break;
                }
            }
        }
        System.gc();
    }

    final void addTarget(String name, int unitId, byte kind, byte gridX, byte gridY, byte level, boolean flag, byte speedTier) {
        int cx;
        // 当前地图上已记录（标志 17）的位置不再生成单位
        if (mapTriggers != null && mapTriggers.length > 0) {
            int length = mapTriggers.length;
            int cy;
            for (int i = 0; i < length; i++) {
                if (mapTriggers[i] >>> 24 == mapIndex && (mapTriggers[i] & 255) == 17) {
                    // toSignedByte turns coordinates above 127 negative so they compare equal with
                    // the byte parameters.
                    cx = Node.toSignedByte(mapTriggers[i] >> 16 & 255);
                    cy = Node.toSignedByte(mapTriggers[i] >> 8 & 255);
                    if (cx == gridX && cy == gridY) {
                        return;
                    }
                }
            }
        }
        if (unitId == battleBuffer[0]) {
            return;
        }
        SkillUnit skill;
        (skill = new SkillUnit(name, unitId, kind, gridX, gridY, level, flag, true)).speedTier = speedTier;
        skill.team = 2;
        Unit.addUnit(skill);
        System.gc();
    }

    final void setEncounter(byte slot, byte battleId) {
        // encounterIds has 10 entries, so slot must be 0 to 9.
        encounterIds[slot] = battleId;
    }

    /**
     * Shows text in a bottom strip with unitId's name above it and, when its speedTier is 0 or
     * more, its hit animation at the right. It blocks until 16 or 25 is pressed with the last
     * lines visible. The unit's status icon is 3 while it speaks; an unknown unit shows nothing.
     */
    final void showDialog(int unitId, String text, byte kind) {
        Unit unit;
        if ((unit = Unit.getUnitById(unitId)) != null) {
            byte paddingXParag = 10;
            int stripHeight = Widget.itemHeight;
            int spacingX = 2;
            TextPopup popup;
            (popup = new TextPopup(canvas)).setListener(this);
            popup.setSize(screenWidth - 4, stripHeight);
            popup.setPosition(2, screenHeight - stripHeight - 2);
            popup.indent = paddingXParag;
            popup.setText(text, spacingX);
            Sprite hitSprite = null;
            if (unit.speedTier >= 0) {
                hitSprite = unit.createHitAnim(kind);
            }
            
            canvas.showOverlay(popup);
            setUnitIcon((byte) unitId, (byte) 3);
            int waited = 0;
            while (true) {
            	Unit.runAllAnimations();
                draw(graphics);
                popup.paint(graphics);

                int key;
                if ((key = GameDisplay.getKeyAction()) != 0) {
                    waited = 0;
                }
                if ((key == 16 || key == 25)
                        && popup.scrollOffset >= popup.lineCount - popup.visibleLines) {
                    unit.setStatusIcon(null);
                    canvas.closeOverlay();
                    break;
                }
                // waited makes onKey run only on frames that carry a key, plus the first frame.
                if (waited == 0) {
                    popup.onKey(key);
                    waited = 1;
                }
                Widget.drawButton(unit.unitName, 7929856, 16777215, popup.getPosX(),
                        popup.getPosY() - (GameDisplay.fontHeight + 2) - 3, (GameDisplay.cjkCharWidth << 2) + GameDisplay.cjkCharWidth, GameDisplay.fontHeight + 2,
                        7910400, 12176021, 16777215, 14414226, graphics);
                if (hitSprite != null) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    hitSprite.paint(screenWidth - 50, screenHeight - Widget.itemHeight + 4,
                            graphics);
                }
                canvas.repaintAndWait();
                sleepMillis(20L);
            }
        }
        System.gc();
        closeDialog();
    }

    final void endAction() {
        if (heroes[0].targetUnit != null) {
            SkillUnit skill;
            // Restores the state actOnUnit saved. targetUnit is cleared even when the target is not
            // animated.
            if ((skill = (SkillUnit) heroes[0].targetUnit).visible) {
                skill.setAnimState(skill.savedDirection);
                skill.currentAnim.setFrame(skill.savedFrame);
                skill.currentAnim.frame = (byte) skill.savedFrameIndex;
                skill.canMove = skill.savedWaiting;
                skill.actionState = skill.savedActionState;
            }
            heroes[0].targetUnit = null;
        }
        closeDialog();
    }

    /**
     * Creates the stock list on first use.
     */
    final void addShopItem(byte itemId) {
        if (shopStock == null) {
            shopStock = new Vector();
        }
        shopStock.addElement(new Byte(itemId));
    }

	/**
	 * Outside battle a tab menu picks buy (0) or sell (1), and a cancel opens no shop; in battle
	 * the shop opens on buy, centred through ListMenu's offsets. Buy entries come from shopStock
	 * and sell entries from every held item, with empty lists passed as null. shopStock is dropped
	 * afterwards, so each opening needs new addShopItem calls.
	 */
	final void openShop() {
		byte tabIndex = 0;
		if (!autoBattle) {
			String[] tabNames = new String[]{"购买", "卖出"};
			byte[] tabFlags = new byte[]{0, 1};
			ListMenu tabMenu = new ListMenu(ListMenu.menuWidth, tabNames.length + 1, "商店", tabNames, null, tabFlags, canvas, this, null);
			tabMenu.setSoftKeys((byte) 0, (byte) 1);
			tabIndex = tabMenu.waitForSelection(true, tabMenu, canvas, false);
		}

		EquipTemplate[] buyItems = new EquipTemplate[shopStock.size()];
		for (int i = 0, li = shopStock.size(); i < li; i++) {
			EquipTemplate template;
			if ((template = EquipTemplate.getTemplate(((Byte) shopStock.elementAt(i)).byteValue())) != null) {
				buyItems[i] = template;
			} else {
				System.out.println("------------\tbuyItems = null;");
				System.out.println(("编号i: ") + i);
			}
		}

		Vector myItemList = collectItems(null, (byte) -1);

		EquipTemplate[] sellItems = new EquipTemplate[myItemList.size()];
		myItemList.copyInto(sellItems);
		if (buyItems.length == 0) {
			buyItems = null;
			System.out.println("\tbuyItems = null;");
		}
		if (sellItems.length == 0) {
			sellItems = null;
			System.out.println("\tmyItems = null;");
		}
		if (!autoBattle) {
			if (tabIndex == 0) {
				shopMenu = new ShopMenu(Resources.panelX, Resources.panelY, Resources.panelWidth, Resources.panelHeight, this, canvas, buyItems, sellItems, false);
				shopMenu.setSoftKeys((byte) 0, (byte) 1);
				shopMenu.setListener(this);
				canvas.showOverlay(shopMenu);
			} else if (tabIndex == 1) {
				shopMenu = new ShopMenu(Resources.panelX, Resources.panelY, Resources.panelWidth, Resources.panelHeight, this, canvas, buyItems, sellItems, true);
				shopMenu.setSoftKeys((byte) 0, (byte) 1);
				shopMenu.setListener(this);
				canvas.showOverlay(shopMenu);
			}
		} else {
			if (canvas.getWidth() > ListMenu.menuWidth) {
				ListMenu.offsetX = canvas.getWidth() - ListMenu.menuWidth >> 1;
			}
			if (canvas.getHeight() > ListMenu.menuHeight) {
				ListMenu.offsetY = canvas.getHeight() - ListMenu.menuHeight >> 1;
			}
			shopMenu = new ShopMenu(Resources.panelX, Resources.panelY, Resources.panelWidth, Resources.panelHeight, this, canvas, buyItems, sellItems, false);
			shopMenu.setSoftKeys((byte) 0, (byte) 1);
			shopMenu.setListener(this);
			canvas.showOverlay(shopMenu);
		}

		shopStock.removeAllElements();
		shopStock = null;
	}

	/**
	 * 设置全局变量flg为新值v
	 */
	final void setFlag(byte index, byte value) {
		scriptFlags[index] = value;
	}

	/**
	 * Adds hero heroIdx to the party: from departedHeroes if it left earlier, else from its record
	 * in the current slot, else as a new level-1 hero. Its mode is reset to the default and
	 * partyIds gets the id.
	 */
	final void addHero(String message, byte heroIdx) {
		try {
			byte slot;
			// Index 0 always goes in front, and existing entries shift up one slot first. heroes
			// and partyIds therefore need room for partySize + 1 entries.
			if (heroIdx == 0) {
				slot = 0;
				for (int i = partySize; i > 0; i--) {
					heroes[i] = heroes[i - 1];
					partyIds[i] = partyIds[i - 1];
				}
			} else {
				slot = partySize;
			}
			DataInputStream stream = readSlotRecord(heroIdx);
			if (departedHeroes != null && departedHeroes.containsKey(new Byte(heroIdx))) {
				heroes[slot] = (ItemRecord) departedHeroes.remove(new Byte(heroIdx));
			} else if (stream == null) {
				// heroIdx indexes a four-name table, so new heroes must have ids 0 to 3.
				String[] heroNames = new String[]{"王越", "童渊", "杜文雁", "颜雨"};
				heroes[slot] = new ItemRecord(heroIdx, heroNames[heroIdx], heroIdx, createUnitStats(heroIdx, 1), false);
			} else {
				heroes[slot] = new ItemRecord(stream, false);
			}
			heroes[slot].currentMode = heroes[slot].defaultMode;
			partyIds[slot] = heroIdx;
			++partySize;
			if (message != "") {
				showConfirm(message, (byte) 0, (byte) -1, true, true, true);
			}
			if (stream != null) {
				stream.close();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return;
	}

	final void addHeroHp(byte heroIdx, short hpDelta) {
		matchedHero = null;
		// If several slots hold the id, the last one wins. With no match, the static matchedHero is
		// left null and nothing changes.
		for (int i = 0; i < partySize; ++i) {
			if (partyIds[i] != heroIdx) continue;
			matchedHero = heroes[i];
		}
		if (matchedHero != null) {
			matchedHero.changeHp(hpDelta);
		}
	}

	/**
	 * Same lookup as addHeroHp, last match winning, with a local result.
	 */
	final void addHeroMp(byte heroIdx, short mpDelta) {
		Unit hero = null;
		for (int i = 0; i < this.partySize; i = (int) ((byte) (i + 1))) {
			if (partyIds[i] != heroIdx) continue;
			hero = heroes[i];
		}
		if (hero != null) {
			hero.changeMp(mpDelta);
		}
	}

	/**
	 * Adds amount through changeExp to the member whose id is heroIdx; no match changes nothing.
	 */
	final void setHeroStat(byte heroIdx, short amount) {
		Unit hero = null;
		for (int i = 0; i < this.partySize; ++i) {
			if (partyIds[i] != heroIdx) continue;
			hero = heroes[i];
		}
		if (hero != null) {
			hero.changeExp(amount);
		}
	}

	/**
	 * Scripted move of unitId by steps cells in direction, stepSize px a frame; with a tileWidth
	 * of 16 and stepSize 4 each cell takes 4 frames. The unit enters the next cell on the first
	 * pixel step. With panCamera the camera scrolls while it fits and the unit's offset takes the
	 * rest. Hero-team units get the camera recentred afterwards.
	 */
	final void moveActor(byte unitId, boolean panCamera, byte direction, byte steps, byte stepSize) {
		Unit unit = Unit.getUnitById(unitId);
		int distMoved = 0;
		if (!unit.canMoveTo(direction)) {
			return;
		}
		unit.actionState = 94;
		do {
			distMoved += stepSize;
			if (direction == 0) {
				unit.pixelY -= stepSize;
				if (distMoved == stepSize) {
					Unit.moveUnit(unit, unit.gridX, unit.gridY - 1);
				}
				if (panCamera) {
					int newCameraY = cameraY - stepSize;
					if (!this.map.fitsY(newCameraY) || unit.offsetY > 0) {
						unit.offsetY -= stepSize;
					} else {
						TileMap.scrollTo(cameraX, newCameraY);
					}
				}
			} else if (direction == 1) {
				unit.pixelY += stepSize;
				if (distMoved == stepSize) {
					Unit.moveUnit(unit, unit.gridX, unit.gridY + 1);
				}
				if (panCamera) {
					int newCameraY = cameraY + stepSize;
					if (!this.map.fitsY(newCameraY) || unit.offsetY < 0) {
						unit.offsetY += stepSize;
					} else {
						TileMap.scrollTo(cameraX, newCameraY);
					}
				}
			} else if (direction == 2) {
				unit.pixelX -= stepSize;
				if (distMoved == stepSize) {
					Unit.moveUnit(unit, unit.gridX - 1, unit.gridY);
				}
				if (panCamera) {
					int newCameraX = cameraX - stepSize;
					if (!this.map.fitsX(newCameraX) || unit.offsetX > 0) {
						unit.offsetX -= stepSize;
					} else {
						TileMap.scrollTo(newCameraX, cameraY);
					}
				}
			} else if (direction == 3) {
				unit.pixelX += stepSize;
				if (distMoved == stepSize) {
					Unit.moveUnit(unit, unit.gridX + 1, unit.gridY);
				}
				if (panCamera) {
					int newCameraX = cameraX + stepSize;
					if (!this.map.fitsX(newCameraX) || unit.offsetX < 0) {
						unit.offsetX += stepSize;
					} else {
						TileMap.scrollTo(newCameraX, cameraY);
					}
				}
			}
			// A blocked next cell or the last step ends the move early.
			if (distMoved >= TileMap.tileWidth) {
				distMoved = 0;
				--steps;
				if (!unit.canMoveTo(direction) || steps <= 0) break;
			}
			Unit.runAllAnimations();
			this.draw(this.graphics);
			this.canvas.drawFrame();
			this.sleepMillis(30L);
		} while (true);
		if (unit.team == 0) {
			scrollToActor(heroes[0], 8);
		}
	}

	/**
	 * 战斗失败
	 */
	final void showDefeat() {
		TileMap.transitionActive = false;
		TileMap.transitionDone = false;
		TileMap.wipeHeight = 0;
		this.inBattle = true;
		Unit.forceIdle = false;
		this.pause(1000L);
		GameScreen2.playMusicFile("/3.mid", (byte) 1);
		showConfirm("战斗失败", (byte) 0, (byte) -1, true, true, true);
		this.draw(this.graphics);
		String[] dreamStr = new String[]{"角色全部阵亡，游戏结束。 "};
		// A battleId equal to exitCodeA, B or C swaps the message. Further down, it also clears
		// battle state instead of running task 27.
		if (this.battleId == this.exitCodeA || this.battleId == this.exitCodeB || this.battleId == this.exitCodeC) {
			dreamStr[0] = "战斗失败！";
		}
		Random random = new Random();
		// dreamStr has one entry, so index is always 0.
		int index = random.nextInt() % dreamStr.length;
		index = Math.abs(index);
		Vector dreamInfo = new Vector();
		GameDisplay.wrapText(dreamInfo, dreamStr[index], screenWidth - 8);
		String[] dreamText = new String[dreamInfo.size()];
		dreamInfo.copyInto(dreamText);
		this.canvas.setSoftKeyIcons((byte) 0, (byte) -1);
		int dreamLineIdx = 0;
		int dreamCharIdx = 0;
		byte dreamScrollSpeed = 10;
		int dreamHeaderY = (getViewHeight() - ((GameDisplay.fontHeight << 2) + 24 * (dreamText.length - 1)) >> 1) + GameDisplay.halfFontHeight;
		GameDisplay.clearKeyAction();
		int curtainHeight = 0;
		int lastLine = dreamText.length - 1;
		// Types the text a character every 50 ms under a growing curtain of lines; 16 or 25 shows
		// the rest at once, and a second press leaves.
		do {
			int lineY = dreamHeaderY;
			this.graphics.setColor(0);
			// A curtain of black lines every 2 px grows by dreamScrollSpeed per frame until it
			// passes getViewHeight() + 10.
			for (int clip = 0; clip < curtainHeight; clip += 2) {
				graphics.drawLine(0, clip, screenWidth, clip);
			}
			if (curtainHeight <= this.getViewHeight() + 10) {
				curtainHeight += dreamScrollSpeed;
			}
			this.graphics.setColor(0xFFFFFF);
			for (int line = 0; line <= dreamLineIdx; ++line) {
				if (line == dreamLineIdx) {
					this.graphics.setColor(0);
					this.graphics.fillRect(0, lineY, screenWidth, GameDisplay.fontHeight);
					this.graphics.setColor(0xFFFFFF);
					this.graphics.drawString(dreamText[line].substring(0, dreamCharIdx), screenWidth - GameDisplay.font.stringWidth(dreamText[line]) >> 1, lineY, 20);
				} else {
					this.graphics.setColor(0);
					this.graphics.fillRect(0, lineY, screenWidth, GameDisplay.fontHeight);
					this.graphics.setColor(0xFFFFFF);
					this.graphics.drawString(dreamText[line], screenWidth - GameDisplay.font.stringWidth(dreamText[line]) >> 1, lineY, 20);
				}
				lineY += 24;
			}
			int key = GameDisplay.getKeyAction();
			if (key != 25 && key != 16) {
				// 逐字显示文本
				if (dreamLineIdx < lastLine) {
					if (++dreamCharIdx >= dreamText[dreamLineIdx].length()) {
						++dreamLineIdx;
						dreamCharIdx = 0;
					}
				} else if (dreamCharIdx < dreamText[dreamLineIdx].length()) {
					++dreamCharIdx;
				}
				this.canvas.drawFrame();
				this.sleepMillis(50L);
				continue;
			}
			if (dreamLineIdx >= lastLine) break;
			dreamLineIdx = lastLine;
			dreamCharIdx = dreamText[dreamLineIdx].length();
			GameDisplay.clearKeyAction();
		} while (true);
		this.canvas.waitForOverlays();
		this.graphics.setColor(0);
		this.graphics.fillRect(0, 0, screenWidth, curtainHeight);
		for (int line = 0; line < dreamText.length; ++line) {
			dreamText[line] = null;
		}
		dreamInfo.removeAllElements();
		if (this.battleId == this.exitCodeA || this.battleId == this.exitCodeB || this.battleId == this.exitCodeC) {
			this.inBattle = false;
			if (this.activeUnit != null) {
				this.activeUnit.resetActionState();
				this.activeUnit = null;
			}
			ItemData2.clearTable();
			resetMap();
			if (this.battleId == this.exitCodeA) {
				boolean bl = handleTask((byte) 31);
				if (!bl) {
					autoBattle = false;
					this.midlet.switchScreen((byte) 1);
					System.gc();
				}
			}
		} else {
			// Other battles offer task 27 to revive and win; if it is not completed the game
			// returns to the main screen.
			boolean bl = handleTask((byte) 27);
			if (bl) {
				this.showVictory();
			} else {
				showConfirm("请重新读取进度", (byte) 0, (byte) -1, true, true, false);
				autoBattle = false;
				this.midlet.switchScreen((byte) 1);
				System.gc();
			}
		}
	}

	/**
	 * 最终胜利
	 */
	final void showVictory() {
		messageBuffer.delete(0, messageBuffer.length());
		GameScreen2.playMusicFile("/2.mid", (byte) 1);
		if (this.activeUnit != null) {
			this.activeUnit.resetActionState();
			this.activeUnit = null;
		}
		// maxRound is the largest barColors entry, at least 1.
		int maxRound = 1;
		for (int i = 0; i < this.partySize; ++i) {
			if (maxRound <= this.barColors[i]) {
				maxRound = this.barColors[i];
			}
		}
		// Fallen members come back with one more hp and state 0; the others have their effects
		// cleared.
		for (int n = 0; n < this.partySize; ++n) {
			if (heroes[n].actionState != 60) {
				heroes[n].clearEffect();
			} else {
				heroes[n].hp++;
				heroes[n].actionState = (byte) 0;
			}
		}
		// The round count is mentioned only for fights of 3 or more rounds.
		if (maxRound >= 3) {
			messageBuffer.append("经过#r" + Integer.toString(maxRound) + "#个回合激战后胜利！\n");
		}
		// Each share is battleExp × (saveHeader[5] + 1) / partySize, truncated. Example: 90 × 1 / 4
		// = 22.
		this.expReward = this.battleExp * (GameScreen2.saveHeader[5] + 1) / this.partySize;
		messageBuffer.append("获得金钱奖励" + Integer.toString(this.battleGold) + "G");
		itemCounts[0] += this.battleGold;
		if (killCounts[0] > 0) {
			ItemData.loadData();
			// [count, enemyId, killed, required, ...]
			int limit = (killCounts[0] << 1) + killCounts[0];
			for (int slot = 1; slot < limit; ++slot) {
				if (slot % 3 != 1) continue;
				String[] enemyInfo = ItemData.findRecord(killCounts[slot]);
				if (enemyInfo[0] != "") {
					if (killCounts[slot + 1] < killCounts[slot + 2]) {
						messageBuffer.append("\n已杀" + enemyInfo[0] + "数目" + "#r" + Integer.toString(killCounts[slot + 1])
								+ "/" + Integer.toString(killCounts[slot + 2]) + "#");
						continue;
					}
					messageBuffer.append("" + "\n已杀" + enemyInfo[0] + "数目" + "#r" + Integer.toString(killCounts[slot + 2])
							+ "/" + Integer.toString(killCounts[slot + 2]) + "#(已完成)");
				}
			}
			ItemData.unloadData();
		}
		String dropText = null;
		byte[] dropCounts = new byte[128];
		int carriedCount = this.carriedItems.size();
		for (int i = 0; i < carriedCount; ++i) {
			++dropCounts[((Byte) this.carriedItems.elementAt(i)).byteValue()];
		}
		// Each item type drops at most once, with a chance of rank × copies carried percent,
		// doubled when scriptFlags[121] is 1; rank 10 carried by two enemies drops on rolls 0 to
		// 19.
		for (int ii = 0, lk = dropCounts.length; ii < lk; ++ii) {
			if (dropCounts[ii] == 0) continue;
			EquipTemplate template = EquipTemplate.getTemplate((byte) ii);
			int roll = Math.abs(Unit.random.nextInt() % 100);
			int dropMultiplier = this.scriptFlags[121] == 1 ? 2 : 1;
			if (roll >= template.rank * dropCounts[ii] * dropMultiplier) continue;
			this.addResource((byte) ii, 1);
			if (dropText == null) {
				dropText = "\n获得" + template.name + "1个";
				continue;
			}
			dropText = dropText + "\n获得" + template.name + "1个";
		}
		if (dropText != null) {
			messageBuffer.append(dropText);
		}
		String rewardText = messageBuffer.toString();
		this.battleStarted = (byte) 1;
		if (this.winTopImage == null) {
			this.winTopImage = GameDisplay.loadImage("/win_top");
		}
		if (this.winBottomImage == null) {
			this.winBottomImage = GameDisplay.loadImage("/win_bottom");
		}
		this.frames = new Image[3];
		Sprite.load("ui4", null, false, (byte) 0);
		this.frames[0] = Sprite.get("ui_4_0", false).createFrameImage();
		this.frames[1] = Sprite.get("ui_4_3", false).createFrameImage();
		this.frames[2] = Sprite.get("ui_4_2", false).createFrameImage();
		Sprite.load("ui43", null, false, (byte) 0);
		this.effectPlayer = Sprite.get("ui_43", false);
		// hpGainRate is passed to both changeHp and changeMp, and their returns are the totals the
		// tally counts up.
		this.hpReward = heroes[0].changeHp(heroes[0].hpGainRate);
		this.mpReward = heroes[0].changeMp(heroes[0].hpGainRate);
		this.hpRewardShown = 0;
		this.mpRewardShown = 0;
		this.expRewardShown = 0;
		this.levelUpFlag = (byte) 0;
		// The leader is drawn four tiles higher for the tally screen.
		heroes[0].pixelY -= TileMap.tileHeight << 2;
		// 等待所有角色的 70 动作结束
		do {
			int anyBusy = 0;
			for (int ii = 0; ii < this.partySize; ++ii) {
				if (heroes[ii].actionState != 70) continue;
				anyBusy = 1;
				break;
			}
			if (anyBusy == 0) break;
			this.draw(this.graphics);
			this.canvas.drawFrame();
			this.sleepMillis(33L);
			Unit.runAllAnimations();
		} while (true);
		// The leader holds the last frame of animSets[7] during the tally.
		heroes[0].currentAnim = heroes[0].animSets[7];
		heroes[0].currentAnim.setFrame((byte) (heroes[0].currentAnim.getFrameCount() - 1));
		this.canvas.setSoftKeyIcons((byte) 0, (byte) -1);
		do {
			if (GameDisplay.keyAction == 25 || GameDisplay.keyAction == 16) {
				// 跳过动画，直接加上剩余的奖励
				heroes[0].hp += (short) (this.hpReward - this.hpRewardShown);
				this.hpRewardShown = this.hpReward;
				heroes[0].mp += (short) (this.mpReward - this.mpRewardShown);
				this.mpRewardShown = this.mpReward;
				heroes[0].experience += this.expReward - this.expRewardShown;
				this.expRewardShown = this.expReward;
				if (heroes[0].experience >= ItemRecord.calcExp((int) heroes[0].level)) {
					tryLevelUp(heroes[0], true);
					if (this.levelUpFlag == 0) {
						this.levelUpFlag = 1;
					}
				}
				GameDisplay.clearKeyAction();
				renderTitle(this.graphics);
				this.canvas.drawFrame();
				this.sleepMillis(33L);
				break;
			}
			if (this.hpRewardShown == this.hpReward && this.mpRewardShown == this.mpReward && this.expRewardShown == this.expReward)
				break;
			this.draw(this.graphics);
			this.canvas.drawFrame();
			this.sleepMillis(33L);
		} while (true);
		// Shows the reward text, then clears the skill table and returns to the field through
		// resetMap.
		ItemData2.showPlainTextAndWait(rewardText, 4, (byte) 0, (byte) -1, (byte) 3, this.canvas, true, Resources.panelWidth, ListMenu.menuHeight, Resources.panelX - Widget.padding - 4, Resources.panelY + 55, null, null, false, false, false, true, 0x790000, 0x790000);
		ItemData2.clearTable();
		resetMap();
		return;
	}

	/**
	 * Draws one frame, then blocks for tMillis.
	 */
	final void pause(long tMillis) {
		try {
			Unit.runAllAnimations();
			this.draw(this.graphics);
			this.canvas.drawFrame();
			Thread.sleep(tMillis);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Sets unitId's icon. iconId 0 or above loads sprite bq plus the id as a status icon and
	 * returns. −1 and −2 set buff icons bqa and bqb and record (unit id, icon) in buffSlots,
	 * replacing an older entry for the unit; −127 clears the buff icon and its entry.
	 */
	final void setUnitIcon(byte unitId, byte iconId) {
		int end;
		Unit unit;
		// -127 清除该单位的状态图标; an unknown unit id changes nothing.
		if ((unit = Unit.getUnitById(unitId)) != null && iconId != -127) {
			Sprite icon = null;
			if (unit != null && iconId >= 0) {
				messageBuffer.delete(0, messageBuffer.length());
				messageBuffer.append("bq");
				messageBuffer.append(Integer.toString(iconId));
				messageBuffer.append("_0");
				lastMessage = null;
				if ((icon = Sprite.get(lastMessage = messageBuffer.toString(), false)) == null) {
					messageBuffer.delete(0, messageBuffer.length());
					messageBuffer.append("bq");
					messageBuffer.append(Integer.toString(iconId));
					lastMessage = null;
					Sprite.load(lastMessage = messageBuffer.toString(), null, false, (byte) 0);
					messageBuffer.delete(0, messageBuffer.length());
					messageBuffer.append("bq");
					messageBuffer.append(Integer.toString(iconId));
					messageBuffer.append("_0");
					lastMessage = null;
					icon = Sprite.get(lastMessage = messageBuffer.toString(), false);
				}
				unit.setStatusIcon(icon);
				return;
			} else if (unit != null && iconId == -1) {
				Sprite.load("bqa", null, false, (byte) 0);
				icon = Sprite.get("bqa_0", true);

			} else if (unit != null && iconId == -2) {
				Sprite.load("bqb", null, false, (byte) 0);
				icon = Sprite.get("bqb_0", true);
			}
			unit.setBuffIcon(icon);
			if (this.buffSlots[0] > 0) {
				end = this.buffSlots[0] << 1;
				// Removing shifts later pairs down by two and zeroes the freed last pair; with 3
				// entries and a match at 3, bytes 5 and 6 move to 3 and 4.
				for (int ii = 1; ii < end; ++ii) {
					if (ii % 2 != 1 || this.buffSlots[ii] != unit.unitId) continue;
					if (this.buffSlots[0] > 1) {
						end = (this.buffSlots[0] << 1) - 1;
						for (int j = ii; j < end; ++j) {
							this.buffSlots[j] = this.buffSlots[j + 2];
						}
						this.buffSlots[this.buffSlots[0] << 1] = 0;
						this.buffSlots[(this.buffSlots[0] << 1) - 1] = 0;
					} else {
						this.buffSlots[this.buffSlots[0] << 1] = 0;
						this.buffSlots[(this.buffSlots[0] << 1) - 1] = 0;
					}
					--this.buffSlots[0];
					break;
				}
			}
			// New entries are appended, at most 30.
			if (this.buffSlots[0] < 30) {
				++this.buffSlots[0];
				this.buffSlots[2 * this.buffSlots[0] - 1] = (byte) unit.unitId;
				this.buffSlots[2 * this.buffSlots[0]] = iconId;
			}
			System.gc();
		} else if (unit != null) {
			unit.setBuffIcon(null);
			if (buffSlots[0] > 0) {
				end = buffSlots[0] << 1;

				for (int ii = 1; ii < end; ++ii) {
					if (ii % 2 == 1 && buffSlots[ii] == unit.unitId) {
						if (buffSlots[0] > 1) {
							int shiftEnd = (buffSlots[0] << 1) - 1;

							for (int j = ii; j < shiftEnd; ++j) {
								buffSlots[j] = buffSlots[j + 2];
							}

							buffSlots[buffSlots[0] << 1] = 0;
							buffSlots[(buffSlots[0] << 1) - 1] = 0;
						} else {
							buffSlots[buffSlots[0] << 1] = 0;
							buffSlots[(buffSlots[0] << 1) - 1] = 0;
						}

						--buffSlots[0];
						break;
					}
				}
			}
		}

	}

	static void setActorState(byte unitId, byte animStateIdx) {
		Unit unit;
		if ((unit = Unit.getUnitById(unitId)) != null) {
			unit.setAnimState(animStateIdx);
		}
	}

	static void animateActor(byte unitId, byte moveType, boolean direction, byte animMode) {
		Unit unit;
		unit = Unit.getUnitById(unitId);
		unit.playAnimOnce(moveType, (byte) 1, direction, animMode);
	}

	/**
	 * Command 4 opens the save menu.
	 */
	public final void sendMenuCommand() {
		handleCommand((byte)4);
	}

	/**
	 * Plays sprite prefix + packId, separator, spriteIndex at grid cell (x, y) repeats times,
	 * blocking; only prefixes ef, r and m are accepted. Unless existTemp, the unit on that cell
	 * has reloadRequested cleared during play and set again after. All sprites are cleared at the
	 * end.
	 */
	final void playAnimation(byte x, byte y, byte packId, byte spriteIndex, byte repeats, String prefix, boolean existTemp) {
		if (!prefix.equals("ef") && !prefix.equals("r") && !prefix.equals("m")) {
			return;
		}
		if (!existTemp && Unit.unitGrid[y][x] != null) {
			Unit.unitGrid[y][x].reloadRequested = false;
		}
		lastMessage = null;
		messageBuffer.delete(0, messageBuffer.length());
		messageBuffer.append(prefix).append(Integer.toString(packId));
		Sprite.load(lastMessage = messageBuffer.toString(), null, false, (byte)0);
		lastMessage = null;
		messageBuffer.delete(0, messageBuffer.length());
		messageBuffer.append(prefix).append(Integer.toString(packId)).append(Unit.nameSeparator).append(Integer.toString(spriteIndex));
		Sprite spr = Sprite.get(lastMessage = messageBuffer.toString(), false);
		while (repeats > 0) {
			Unit.runAllAnimations();
			draw(graphics);
			spr.paint(x * TileMap.tileWidth - cameraX + TileMap.halfTileWidth,
			         y * TileMap.tileHeight - cameraY + TileMap.tileHeight, graphics);
			spr.advance();
			if (spr.frame >= spr.getFrameCount() - 1) {
				spr.setFrame((byte)0);
				repeats--;
			}
			canvas.drawFrame();
			sleepMillis(50L);
		}
		Sprite.clearAll();
		System.gc();
		if (Unit.unitGrid[y][x] != null) {
			Unit.unitGrid[y][x].reloadRequested = true;
		}
	}

	/**
	 * textFinished is raised only while the paged text shows.
	 */
	public final void showText(String message) {
		GameDisplay.textFinished = true;
		canvas.showPagedText(message, 40L);
		GameDisplay.textFinished = false;
	}

	/**
	 * Walks unitId up to maxSteps cells in one direction, adding a step while the next cell is
	 * passable and empty; a blocked cell ends the path, since later passes test the same cell.
	 */
	final void slideUnit(byte unitId, boolean visible, byte direction, byte maxSteps, byte facing) {
		Unit unit = Unit.getUnitById(unitId);
		Vector vec = new Vector();
		byte x = (byte)unit.gridX, y = (byte)unit.gridY;
		int steps;
		switch (direction) {
			case 0:
				for (steps = 0; steps < maxSteps; ++steps) {
					if (Unit.terrainCost[y - 1][x] >= 0 && Unit.unitGrid[y - 1][x] == null) {
						vec.addElement(new byte[] {x, --y});
					}
				}
				break;
			case 1:
				for (steps = 0; steps < maxSteps; ++steps) {
					if (Unit.terrainCost[y + 1][x] >= 0 && Unit.unitGrid[y + 1][x] == null) {
						vec.addElement(new byte[] {x, ++y});
					}
				}
				break;
			case 2:
				for (steps = 0; steps < maxSteps; ++steps) {
					if (Unit.terrainCost[y][x - 1] >= 0 && Unit.unitGrid[y][x - 1] == null) {
						vec.addElement(new byte[] {--x, y});
					}
				}
				break;
			case 3:
				for (steps = 0; steps < maxSteps; ++steps) {
					if (Unit.terrainCost[y][x + 1] >= 0 && Unit.unitGrid[y][x + 1] == null) {
						vec.addElement(new byte[] {++x, y});
					}
				}
				break;
			default:
				break;
		}
		// facing is used only during the walk; the previous facing is restored
		// afterwards.
		int savedDirection = unit.direction;
		unit.direction = facing;
		moveAlongPath(unit, vec, visible);
		unit.direction = savedDirection;
	}

	/**
	 * Walks unitId along TileMap.findPath to (targetX, targetY), facing facing during the walk.
	 */
	final void walkUnitTo(byte unitId, boolean visible, byte targetX, byte targetY, byte facing) {
		Unit unit;
		Vector path = TileMap.findPath((unit = Unit.getUnitById(unitId)).gridX, unit.gridY, targetX, targetY, false);
		int savedDirection = unit.direction;
		unit.direction = facing;
		// moveProgress is reset so the walk starts from its first step.
		unit.moveProgress = 0;
		moveAlongPath(unit, path, visible);
		unit.direction = savedDirection;
		path.removeAllElements();
		System.gc();
	}

	static void clearUnit(byte unitId) {
		Unit.removeUnitById(unitId);
	}

	/**
	 * Asks the canvas for state 1.
	 */
	public final void returnToMainState() {
		canvas.requestState((byte)1);
	}

	public final void levelUpUnit(byte unitId, byte levels) {
		Unit unit;
		// The whole level-up is skipped when level + levels reaches 80; it is not cut down to fit.
		if ((unit = Unit.getUnitById(unitId)) != null && unit.level + levels < 80) {
			for (int i = 0; i < levels; i++) {
				// experience is filled from the counter before it is raised, then stats are
				// rebuilt for the new value.
				unit.experience = Unit.calcExp(unit.level);
				unit.level++;
				unit.applyStats(createUnitStats(unitId, unit.level));
			}
		}
	}

	final void startBattle(short battleId) {
		battleGold = 0;
		selectedSlot = -1;
		// The first call only picks the target and sets loaded; the battle is built on the next
		// call. With battleId -1 a random encounterIds slot from 0 to 9 is used, and an empty slot
		// returns with loaded still false.
		if (!loaded) {
			if (battleId == -1) {
				int slot = Math.abs(new Random().nextInt()) % encounterIds.length;
				if (encounterIds[slot] == 0) {
					return;
				}
				this.battleId = encounterIds[slot];
			}
			else {
				this.battleId = (byte)battleId;
			}
			loaded = true;
		}
		else {
			this.onFieldMap = false;
			savedHeroGridX = (byte)heroes[0].gridX;
			savedHeroGridY = (byte)heroes[0].gridY;
			savedHeroDirection = (byte)heroes[0].direction;
			canvas.resetSoftKeyIcons();
			playIntro(graphics);
			costIndex++;
			loaded = false;
			autoBattle = true;
			carriedItems = new Vector();
			map.release();
			map = null;
			Unit.clearAllUnits();
			Sprite.clearAll();
			ItemData2.clearTable();
			Sprite.cache.clear();
			Sprite.cache = null;
			sleepMillis(80L);
			byte[] mapInfo = findWarRecord(this.battleId);
			System.gc();
			sleepMillis(100L);
			// centerRow sits mid-screen in 16-px rows plus 4, or 5 below 250 px; a 320-px screen
			// gives ((20 − 6) >> 1) + 4 = 11.
			int centerRow = ((screenHeight >> 4) - 6 >> 1) + 2 + 1 + 1;
			if (screenHeight < 250) {
				centerRow++;
			}
			int columns;
			// margin is a quarter of the 16-px columns: 240 px gives 15 columns and margin 3, so
			// the party stands in column 12 and enemies from column 2.
			int margin = (columns = screenWidth >> 4) >> 2;
			int leftColumn = 2;
			if (screenWidth < 200) {
				leftColumn = 2;
				margin++;
			}
			else if (screenWidth > 300) {
				leftColumn = 4;
			}
			// spawn cells: rows 0-2 on the left for enemies, rows 3-5 on the right for the party
			this.battleSequence = new byte[][] {
			        {(byte)leftColumn, (byte)centerRow}, {(byte)(leftColumn + 1), (byte)(centerRow - 3)}, {(byte)(leftColumn + 1), (byte)(centerRow + 3)}, {(byte)(columns - margin), (byte)centerRow},
			        {(byte)(columns - margin - 1), (byte)(centerRow - 3)}, {(byte)(columns - margin - 1), (byte)(centerRow + 3)}
			};
			Unit.forceIdle = true;
			this.map = new TileMap(mapInfo[1], this);
			cameraX = 0;
			cameraY = 0;
			Unit.setGameMap(this.map);
			playMusicFile("/" + mapInfo[2] + ".mid", (byte)-1);
			System.gc();
			sleepMillis(100L);
			this.enemyCount = mapInfo[3];
			System.out.println("本次敌人数量：" + this.enemyCount);
			this.enemyIds = null;
			this.enemyIds = new byte[3];
			costIndex++;
			canEscape = mapInfo[4] == 1;
			// Heroes fill battleSequence rows 3, 4 and 5 in party order.
			byte[] partyRows = partySize == 0 ? new byte[] {
			        3
			}
			        : partySize == 1 ? new byte[] {
			                3, 4
			        }
			                : new byte[] {
			                        3, 4, 5
			                };
			LookupTable table = ItemData2.openDataFile();
			costIndex++;
			this.actionCount = partySize;
			this.barColors = null;
			this.barColors = new int[actionCount];
			byte iconIndex = 0;
			// The turn row holds every hero and enemy; iconIds starts all −1 so insertByInitiative
			// can find free slots.
			this.iconCount = (byte)(this.actionCount + this.enemyCount);
			iconImages = null;
			iconImages = new Image[this.iconCount];
			this.iconIds = null;
			this.iconIds = new byte[this.iconCount];
			ItemDef.fillBytesByDoubling(this.iconIds, (byte) -1);
			for (int i = 0; i < this.actionCount; i++) {
				heroes[i].loadAnimSetsForState();
				byte row = partyRows[i];
				heroes[i].gridX = this.battleSequence[row][0];
				heroes[i].gridY = this.battleSequence[row][1];
				heroes[i].updateScreenPos();
				heroes[i].returnToIdle();
				heroes[i].bonusStats = null;
				Unit.addUnit(heroes[i]);
				String spPath = "/sprite/r" + i;
				iconImages[iconIndex] = GameDisplay.loadImage(spPath);
				iconIndex++;
				insertByInitiative(heroes[i], this.iconIds, i);
				// Every unit starts with readyGauge 500; each later enemy starts 32 lower.
				heroes[i].readyGauge = 500;
				if (mapIndex == 12) {
					heroes[i].skillIds = new byte[] {
					        1, 3, 6, 10, 0
					};
				}
				ItemData2.loadSkills(heroes[i], table);
				heroes[i].updateHudText();
				System.gc();
				sleepMillis(2L);
				costIndex++;
			}
			costIndex++;
			this.keyIconImage = GameDisplay.loadImage("/warNum");
			// The info bar image is built once per map and reused while barImage is set; barHeight
			// is its height.
			if (this.map.barImage == null) {
				this.map.barHeight = 22;
				this.map.barY = 20;
				this.map.barImage = Image.createImage(screenWidth >> 1, this.map.barHeight);
				Graphics bar;
				(bar = this.map.barImage.getGraphics()).setColor(5457472);
				bar.fillRect(0, 0, screenWidth >> 1, this.map.barHeight);
				ItemDef.fillGradient(8550912, 13747712, 0, 2, screenWidth >> 2, 1, true, bar);
				ItemDef.fillGradient(13747712, 8550912, screenWidth >> 2, 2, screenWidth >> 1, 1, true, bar);
				ItemDef.fillGradient(8550912, 13747712, 0, this.map.barHeight - 2, screenWidth >> 2, 1, true, bar);
				ItemDef.fillGradient(13747712, 8550912, screenWidth >> 2, this.map.barHeight - 2, screenWidth >> 2, 1, true, bar);
				bar.setColor(12360089);
				bar.fillRect(1, 4, (screenWidth >> 1) - 2, this.map.barHeight - 7);
			}
			ItemData.loadData();
			for (int i = 0; i < this.enemyCount; i++) {
				int enemyType = mapInfo[i + 5];
				this.enemyIds[i] = 0;
				if (enemyType != 0) {
					String info[] = ItemData.findRecord(enemyType);
					byte typeId = (byte)enemyType;
					// first free unit id starting from the enemy type
					for (; Unit.getUnitById(enemyType) != null; enemyType++) {
					}
					this.enemyIds[i] = (byte)enemyType;
					ItemData enemy;
					(enemy = new ItemData((byte)enemyType, typeId,
					                      info, battleSequence[i][0], battleSequence[i][1], false)).loadAnimSetsForState();
					enemy.updateScreenPos();
					enemy.returnToIdle();
					Unit.addUnit(enemy);
					String spritePath = "/sprite/m" + enemy.spriteId;
					iconImages[iconIndex] = GameDisplay.loadImage(spritePath);
					iconIndex++;
					insertByInitiative(enemy, this.iconIds, i + this.actionCount);
					enemy.readyGauge = 500;
					enemy.readyGauge -= i << 5;
					ItemData2.loadSkills(enemy, table);
					// Enemy hp colour limits sit at one third and two thirds of max hp.
					enemy.hpRedLimit = enemy.maxHpStat / 3;
					enemy.hpYellowLimit = enemy.maxHpStat - enemy.hpRedLimit;
					this.battleExp += enemy.experience;
					this.battleGold += enemy.pointsValue;
					// Each enemy's drop list feeds carriedItems for showVictory's drop rolls.
					addRemovedIds(enemy.dropIds);
					enemy.dropIds = null;
					System.gc();
					sleepMillis(2L);
					costIndex++;
				}
			}
			ItemData.unloadData();
			costIndex++;
			table.table.clear();
			table.table = null;
			this.imgItem = GameDisplay.loadImage("/miss");
			bigLogo = GameDisplay.loadImage("/sprite/00");
			this.imgBack = GameDisplay.loadImage("/R");
			this.bImage = GameDisplay.loadImage("/B");
			this.imgRight = GameDisplay.loadImage("/Injure");
			this.criticalImage = GameDisplay.loadImage("/Critical");
			this.barFillLeft = GameDisplay.loadImage("/warHp");
			this.barFillRight = GameDisplay.loadImage("/warMp");
			this.barShine = GameDisplay.loadImage("/HighLightEffect");
			this.bannerOffsetLeft = -40;
			this.bannerOffsetRight = screenWidth + 40;
			if (mapIndex == 12) {
				this.imgFrame = GameDisplay.loadImage("/ui_31");
			}
			else {
				this.imgFrame = GameDisplay.loadImage("/ui_29");
			}
			this.logo = GameDisplay.loadImage("/ui_30");
			costIndex++;
			Sprite.sprites.remove("warinfo");
			Sprite.loaded.remove("warinfo");
			Sprite.clearAll();
			Sprite.load("ui50", null, false, (byte)0);
			this.keyHintSprite = Sprite.get("ui50_0", false);
			this.arrowKeySprite = Sprite.get("ui50_1", false);
			if (this.ef23Effect == null) {
				Sprite.load("ef23", null, false, (byte)0);
				this.ef23Effect = Sprite.get("ef23_0", false);
				this.ef23Effect.setFrame((byte)0);
			}
			if (this.ef22Effect == null) {
				Sprite.load("ef22", null, false, (byte)0);
				this.ef22Effect = Sprite.get("ef22_0", false);
				this.ef22Effect.setFrame((byte)0);
			}
			// costIndex counts loading steps and returns to 0 once everything is loaded.
			costIndex = 0;
			playOutro(graphics, false);
			System.gc();
		}
	}

	final void showNarration(String message) {
		showText(message);
	}

	/**
	 * Adds or removes effectId in effects. Fields 3 and 4 of its data row give a type and value:
	 * adding also registers them in killCounts through updateKillCount, and removing drops that
	 * type's entry. Adding fills the first 0 slot; removing shifts the rest left.
	 */
	final void updateEffect(boolean addOrRemove, byte effectId) {
		if (effectId <= 0) {
			return;
		}
		String effectInfo[] = ItemDef.openDataFile().get("" + effectId);
		byte modType = Byte.parseByte(effectInfo[3]);
		byte modValue = Byte.parseByte(effectInfo[4]);
		if (addOrRemove) {
			if (modType != 0 && modValue != 0) {
				updateKillCount(true, modType, modValue);
			}
			int length = effects.length;
			for (int i = 0; i < length; i++) {
				if (effects[i] == 0) {
					effects[i] = effectId;
					break;
				}
			}
		}
		else {
			int length = effects.length;
			for (int i = 0; i < length; i++) {
				if (effects[i] == effectId) {
					int last = effects.length - 1;
					for (int ri = i; ri < last; ri++) {
						effects[ri] = effects[ri + 1];
					}
					effects[effects.length - 1] = 0;
					updateKillCount(false, modType, (byte)0);
					break;
				}
			}
		}
	}

	/**
	 * The value byte of a new entry is not written here; removal shifts later pairs down and
	 * zeroes the freed pair.
	 */
	final void updateTally(boolean add, byte id) {
		if (id <= 0) {
			return;
		}
		if (add) {
			if (killTallies[0] < 30) {
				killTallies[0] = (byte)(killTallies[0] + 1);
				// killTallies[0] is the count; ids sit at odd indices, so with a count of 2 they are
				// at 1 and 3. At 30 entries new ids are dropped.
				killTallies[2 * killTallies[0] - 1] = id;
			}
		}
		else {
			int len = killTallies[0] << 1;
			for (int i = 1; i < len; i++) {
				if (i % 2 != 1 || id != killTallies[i]) {
					continue;
				}
				if (killTallies[0] > 1) {
					for (int last = (killTallies[0] << 1) - 1, ri = i; ri < last; ri++) {
						killTallies[ri] = killTallies[ri + 2];
					}
				}
				killTallies[killTallies[0] << 1] = 0;
				killTallies[(killTallies[0] << 1) - 1] = 0;
				killTallies[0] = (byte)(killTallies[0] - 1);
				break;
			}
		}
	}

	/**
	 * Removal shifts later triples down by three and zeroes the freed last triple.
	 */
	private void updateKillCount(boolean add, byte id, byte value) {
		if (id <= 0) {
			return;
		}
		if (add) {
			if (killCounts[0] < 30) {
				killCounts[0] = (byte)(killCounts[0] + 1);
				// killCounts[0] is the count and entries take three bytes: the id at 3n-2 and the
				// value at 3n, so entry 2 uses 4 and 6.
				killCounts[3 * killCounts[0] - 2] = id;
				killCounts[3 * killCounts[0]] = value;
			}
		}
		else {
			int len = (killCounts[0] << 1) + killCounts[0];
			for (int i = 1; i < len; i++) {
				if (i % 3 != 1 || id != killCounts[i]) {
					continue;
				}
				if (killCounts[0] > 1) {
					for (int last = (killCounts[0] << 1) + killCounts[0] - 2, ri = i; ri < last; ri++) {
						killCounts[ri] = killCounts[ri + 3];
					}
				}
				killCounts[(killCounts[0] << 1) + killCounts[0]] = 0;
				killCounts[(killCounts[0] << 1) + killCounts[0] - 2] = 0;
				killCounts[(killCounts[0] << 1) + killCounts[0] - 1] = 0;
				killCounts[0] = (byte)(killCounts[0] - 1);
				break;
			}
		}
	}

	/**
	 * blockMap is created at map size on first use; 0 marks a cell passable and −1 blocked.
	 */
	final void setMapFlag(boolean passable, byte x, byte y) {
		if (Unit.blockMap == null) {
			Unit.blockMap = new byte[TileMap.mapHeight][TileMap.mapWidth];
		}
		if (passable) {
			Unit.blockMap[y][x] = 0;
		}
		else {
			Unit.blockMap[y][x] = -1;
		}
	}

	/**
	 * Copies ids up to the first 0 into carriedItems.
	 */
	private void addRemovedIds(byte[] ids) {
		for (int i = 0, len = ids.length; i < len && ids[i] != 0; i++) {
			carriedItems.addElement(new Byte(ids[i]));
		}
	}

	public final void run() {}

	final EquipTemplate getEquipped(int unitId, int slot) {
		// equippedIds holds 12 entries read as unitId * 3 + slot, so slot runs 0 to 2 and unitId 0 to 3.
		return EquipTemplate.getTemplate(equippedIds[unitId * 3 + slot]);
	}

	final void onUnitCommand(byte heroId, byte amount) {
		// A negative amount hands its magnitude to applyCommand instead.
		if (amount < 0) {
			applyCommand(heroId, -amount);
			return;
		}
		if (heroId == 125) {
			// heroId 125 goes straight to the single hero; with a party, a cancelled choice (-1)
			// gives it to heroes[0].
			if (partySize <= 1) {
				heroes[0].changeExp(amount);
				return;
			}
			String names[] = getSlotNames();
			byte slotIds[] = getSlotIds();
			ListMenu menu;
			(menu = new ListMenu(screenWidth >> 1, partySize + 1, "把勇气分给", names, null, slotIds, canvas, null, null))
			        .setSoftKeys((byte)0, (byte)1);
			byte choice;
			if ((choice = menu.waitForSelection(true, menu, canvas, false)) == -1) {
				heroes[0].changeExp(amount);
				return;
			}
			for (int i = 0; i < partySize; i++) {
				if (heroes[i].unitId == choice) {
					heroes[i].changeExp(amount);
				}
			}
		}
		else {
			setHeroStat(heroId, amount);
		}
	}

	/**
	 * The negative-amount form of onUnitCommand: the amount (its magnitude) is taken away again,
	 * from heroes[0] for heroId 125, since no hero is chosen for a loss, and otherwise from the
	 * hero whose id is heroId, as setHeroStat does.
	 */
	private void applyCommand(byte heroId, int amount) {
		if (heroId == 125) {
			heroes[0].changeExp(-amount);
		} else {
			setHeroStat(heroId, (short) -amount);
		}
	}

	/**
	 * −999 halves money, going to 0 when the half is below 2, so 3 becomes 0 and 10 becomes 5; any
	 * other count is added. Money never ends negative.
	 */
	final void changeSupplies(int count) {
		if (count == -999) {
			this.itemCounts[0] = itemCounts[0] >> 1 < 2 ? 0 : itemCounts[0] >> 1;
		}
		else {
			this.itemCounts[0] += count;
		}
		if (this.itemCounts[0] < 0) {
			this.itemCounts[0] = 0;
		}
	}

	/**
	 * Sets the title the field view draws at the top right.
	 */
	final void setHint(String message) {
		this.map.title = message;
	}

	static void setUnitName(byte unitId, String name) {
		Unit unit;
		if ((unit = Unit.getUnitById(unitId)) != null) {
			unit.unitName = name;
		}
	}

	/**
	 * Removes unitId from the party, keeping its record in departedHeroes and packing the
	 * remaining slots from 0.
	 */
	final void removeUnit(byte unitId) {
		for (int i = 0; i < partySize; i++) {
			if (partyIds[i] == unitId) {
				heroes[i].animSets = null;
				heroes[i].currentAnim = null;
				if (departedHeroes == null) {
					departedHeroes = new Hashtable();
				}
				// The leaving hero stays in departedHeroes under its unit id after it leaves the
				// party.
				departedHeroes.put(new Byte(unitId), heroes[i]);
				String heroName = heroes[i].unitName;
				heroes[i] = null;
				partyIds[i] = -127;
				partySize--;
				// close the gap left in the party
				int ri = i;
				// partySize is already one lower, so partySize + 1 covers the old last slot; -127
				// marks an empty partyIds slot.
				for (int next = i + 1; next < partySize + 1 && heroes[next] != null; next++) {
					heroes[ri] = heroes[next];
					partyIds[ri] = partyIds[next];
					heroes[next] = null;
					partyIds[next] = -127;
					ri++;
				}
				showConfirm(heroName + "离开了队伍!", (byte)0, (byte) -1, true, true, true);
			}
		}
	}

	final void showChoiceDialog(byte slot, byte idBase, String helpText, String message) {
		int count = 1;
		Vector lines = new Vector();
		int last = 0, len = message.length();
		// '#' separates the options: "A#B#C" gives three options with ids idBase+1 to idBase+3, and the
		// one picked is stored in scriptFlags[slot].
		for (int i = 0; i < len; i++) {
			if (message.charAt(i) == '#') {
				count++;
				lines.addElement(message.substring(last, i));
				last = i + 1;
			}
		}
		if (count == 1) {
			lines.addElement(message);
		}
		else {
			lines.addElement(message.substring(last, message.length()));
		}
		String options[] = new String[count];
		byte ids[] = new byte[count];
		for (int i = 0; i < count; i++) {
			options[i] = (String)lines.elementAt(i);
			ids[i] = (byte)(idBase + 1 + i);
		}
		ListMenu menu;
		(menu = new ListMenu(screenWidth, count, null, options, null, ids, canvas, null, null)).setSoftKeys((byte)0, (byte)-1);
		menu.setPosition(ListMenu.offsetX, ListMenu.offsetY);
		menu.setSize(ListMenu.menuWidth, menu.getHeight());
		String helpTexts[] = new String[ids.length];
		for (int i = 0, n = ids.length; i < n; i++) {
			helpTexts[i] = helpText;
		}
		scriptFlags[slot] = ListMenu.showHelpAndWait(true, menu, helpTexts, canvas, this, 4);
	}

	final void checkMoney(short required, byte slot, byte base) {
		// scriptFlags[slot] becomes base + 2 when supplies reach required, else base + 1.
		if (this.itemCounts[0] >= required) {
			scriptFlags[slot] = (byte)(base + 2);
		}
		else {
			scriptFlags[slot] = (byte)(base + 1);
		}
	}

	/**
	 * Shows the end message and returns to the field map.
	 */
	final void endBattle() {
		showConfirm("战斗结束", (byte)0, (byte) -1, true, true, true);
		resetMap();
	}

	/**
	 * change 1 adds the skill and −1 removes it; units outside the party are ignored.
	 */
	final void changeSkill(byte unitId, byte skillId, byte change) {
		Unit unit = null;
		int i = 0;
		while (true) {
			if (i >= partySize) {
				break;
			}
			if (heroes[i].unitId == unitId) {
				unit = heroes[i];
				break;
			}
			i++;
		}
		if (unit == null) {
			return;
		}
		if (change == 1) {
			unit.addSkill(skillId);
		}
		else if (change == -1) {
			unit.removeSkill(skillId);
		}
	}

	/**
	 * scriptFlags[slot] becomes 1 to rangeMax, so 6 gives 1 to 6.
	 */
	final void rollRandom(byte slot, byte rangeMax) {
		scriptFlags[slot] = (byte)(Math.abs(new Random().nextInt() % rangeMax) + 1);
	}

	/**
	 * Turns a path to (targetX, targetY) into direction bytes on the unit's action queue, sets
	 * forcedMove, moveType as step and facing as forced direction, and adds the unit to
	 * eventQueue. The walk happens later while processTurns waits.
	 */
	final void queueMove(byte unitId, byte targetX, byte targetY, byte facing, byte moveType)
	{
		Unit unit=Unit.getUnitById(unitId);
		if(unit==null)return;
		Vector steps=TileMap.findPath(unit.gridX, unit.gridY, targetX, targetY, false);
		int stepCount=steps.size();
		int curX=unit.gridX;
		int curY=unit.gridY;
		unit.forcedMove=true;
		unit.moveStep=moveType;
		unit.forcedDirection=facing;
		int i=0;
		while(i<stepCount)
		{
			byte[] step=(byte[])steps.elementAt(i);
			if(step[0]!=curX||step[1]!=curY)
			{
				int dir=compareDirection((byte)curX, (byte)curY, step[0], step[1]);
				unit.actionQueue.enqueue(new Byte((byte)dir));
				curX=step[0];
				curY=step[1];
			}
			i++;
		}
		if(eventQueue==null)eventQueue=new Vector();
		eventQueue.addElement(unit);
	}

	/**
	 * Blocks, drawing frames with the camera on the first queued unit, until no queued unit still
	 * has forcedMove.
	 */
	final void processTurns()
	{
		boolean allIdle;
		running=true;
		while(true)
		{
			allIdle=true;
			if(eventQueue!=null)
			{
				int count=eventQueue.size();
				for(int i=0; i<count; i++)
				{
					Unit unit=(Unit)eventQueue.elementAt(i);
					if(unit.forcedMove){allIdle=false; break;}
				}
			}
			if(allIdle)break;
			sleepMillis(17L);
			((Unit)eventQueue.elementAt(0)).followWithCamera();
			Unit.runAllAnimations();
			draw(graphics);
			canvas.drawFrame();
		}
		// Each moved unit's moveType returns to the default in saveHeader[4]. The queue is dropped
		// so the next queueMove builds a new one; with no walk queued there is none to drop.
		if(eventQueue==null)eventQueue=new Vector();
		int count=eventQueue.size();
		for(int i=0; i<count; i++)
		{
			Unit unit=(Unit)eventQueue.elementAt(i);
			unit.moveStep=saveHeader[4];
		}
		eventQueue.removeAllElements();
		eventQueue=null;
		running=false;
	}

	/**
	 * Teleports unitId to the cell and refreshes its screen position.
	 */
	static void applyUnitOrder(byte unitId, byte targetX, byte targetY)
	{
		Unit unit=Unit.getUnitById(unitId);
		if(unit==null)return;
		Unit.moveUnit(unit, targetX, targetY);
		unit.updateScreenPos();
	}

	/**
	 * After a hide, refreshes graphics and raises waitingForConfirm.
	 */
	public final void onShow()
	{
		if(!locked) return;
		graphics=canvas.getGraphics();
		GameDisplay.waitingForConfirm=true;
		locked=false;
	}

	/**
	 * Pauses music once per hide.
	 */
	public final void onHide()
	{
		if(locked) return;
		MusicPlayer.pause();
		locked=true;
	}

	/**
	 * Music resumes only when sound is on.
	 */
	public final void resetState()
	{
		GameDisplay.waitingForConfirm=false;
		if((saveHeader[0]&1)!=0) MusicPlayer.resume();
	}

	/**
	 * Shows text in a black band at mid-screen: the band opens 1 px a frame, the text slides in
	 * from the right at 20 px, slows to 5 px in the middle third, holds centred for SETTLE_DELAY,
	 * then leaves left at full speed before the band closes.
	 */
	final void scrollMessage(String text)
	{
		int y=(screenHeight-GameDisplay.fontHeight)>>1;
		int textWidth=GameDisplay.getStringWidth(text);
		int step=SCROLL_SPEED;
		int half=screenWidth+textWidth>>1;
		// Rounds half of screen-plus-text width up to the next multiple of 20, adding a full 20
		// when it is already a multiple, so x starts a whole number of 20-px steps right of
		// center. Example: width 240 and text 100 give half 170, startOffset 180 and a start x of
		// 300.
		int startOffset=half+(20-half%20);
		int x;
		boolean expanding=true;
		int bandSize=0;
		x=startOffset+(screenWidth>>1);
		while(true)
		{
			TileMap.drawScene(graphics);
			graphics.setColor(0xFFFFFF);
			graphics.drawLine(0, (screenHeight>>1)-bandSize-1, screenWidth, (screenHeight>>1)-bandSize-1);
			graphics.drawLine(0, (screenHeight>>1)+bandSize+1, screenWidth, (screenHeight>>1)+bandSize+1);
			graphics.setColor(0x000000);
			graphics.fillRect(0, (screenHeight>>1)-bandSize, screenWidth, bandSize<<1);
			if(expanding&&bandSize<=(GameDisplay.fontHeight+4>>1)){bandSize++; canvas.drawFrame(); sleepMillis(20L); continue;}
			if(x>(-textWidth))
			{
				// Text wider than the screen plus 10 px makes no stop at the centre; it crosses
				// at full speed.
				if(textWidth<screenWidth+10)
				{
					if(x>screenWidth/3&&x<(screenWidth-(screenWidth/3)))
					{
						if(expanding)
						{
							step=5;
							if(x==(screenWidth>>1)-10)
							{
								GameDisplay.drawShadowedString(text, (screenWidth>>1)-(SCROLL_SPEED>>2), y, 0xFFFFFF, 0, 17, graphics);
								canvas.drawFrame();
								sleepMillis(30L);
								graphics.setClip(0, y-2, screenWidth, GameDisplay.fontHeight+4);
								graphics.setColor(0);
								graphics.fillRect(0, y-2, screenWidth, GameDisplay.fontHeight+4);
								x=screenWidth>>1;
								GameDisplay.drawShadowedString(text, x, y, 0xFFFFFF, 0, 17, graphics);
								canvas.drawFrame();
								sleepMillis(SETTLE_DELAY);
								expanding=false;
							}
						}
						else step=SCROLL_SPEED;
					}
					else if(x<screenWidth/3) step=SCROLL_SPEED;
				}
				else expanding=false;
				x-=step;
				GameDisplay.drawShadowedString(text, x, y, 0xFFFFFF, 0, 17, graphics);
			}
			else
			{
				if(bandSize<=0) break;
				bandSize--;
			}
			canvas.drawFrame();
			sleepMillis(SCROLL_SPEED);
		}
	}
	/**
	 * Runs the map transition; renderPanelFull also raises transitionActive and requests the full
	 * version.
	 */
	final void renderPanel()
	{
		map.runTransition(graphics, false, canvas);
	}

	final void renderPanelFull()
	{
		TileMap.transitionActive=true;
		map.runTransition(graphics, true, canvas);
	}

	/**
	 * Flashes count times: mode 0 shakes the scene ±2 px, 1 alternates white and black and 2 red
	 * and black with only units drawn; other modes become 0. count 3 gives 6 frames.
	 */
	final void flashScreen(byte mode, byte count)
	{
		if(mode<0||mode>2) mode=0;
		byte phase=(byte)(count<<1);
		while(phase>0)
		{
			graphics.setClip(0, 0, screenWidth, screenHeight);
			switch(mode)
			{
			case 0:
				TileMap.shaking=true;
				if(phase%2==0)TileMap.shakeOffset=-2;else TileMap.shakeOffset=2;
				TileMap.drawScene(graphics);
				break;
			case 1:
				if(phase%2==0){graphics.setColor(0x00FFFFFF);graphics.fillRect(0, 0, screenWidth, screenHeight);}
				else{graphics.setColor(0);graphics.fillRect(0, 0, screenWidth, screenHeight);}
				map.drawVisibleUnits(graphics);
				break;
			case 2:
				if(phase%2==0){graphics.setColor(0xFF0000);graphics.fillRect(0, 0, screenWidth, screenHeight);}
				else{graphics.setColor(0);graphics.fillRect(0, 0, screenWidth, screenHeight);}
				map.drawVisibleUnits(graphics);
				break;
			}
			phase--;
			canvas.drawFrame();
			sleepMillis(30L);
		}
		TileMap.shaking=false; TileMap.shakeOffset=0;
	}

	/**
	 * Centres the camera on tile (tileX, tileY) plus 12 px, clamped to the map; speed 0 jumps,
	 * otherwise it blocks while the camera moves.
	 */
	final void centerCamera(byte tileX, byte tileY, byte speed)
	{
		if(tileX>TileMap.mapWidth||tileY>TileMap.mapHeight) return;
		int x=tileX*TileMap.tileWidth-(screenWidth>>1)+(24>>1);
		int y=tileY*TileMap.tileHeight-(screenHeight>>1)+(24>>1);
		if(x<=0){x=0;}
		else if(x>TileMap.pixelWidth-screenWidth){x=TileMap.pixelWidth-screenWidth; if(x<0)x=0;}
		if(y<=0){y=0;}
		else if(y>TileMap.pixelHeight-screenHeight){y=TileMap.pixelHeight-screenHeight; if(y<0)y=0;}
		if(speed==0){TileMap.scrollTo(x, y); return;}
		TileMap.targetX=x; TileMap.targetY=y; TileMap.moveSpeed=speed;
		while(!TileMap.moveTowardTarget()){Unit.runAllAnimations(); draw(graphics); canvas.drawFrame();}
	}


	/**
	 * Mini-game before fighting targetId: within 6 s the player taps key 16 to push a marker from
	 * the centre to the right edge while it drifts left. Reaching the right edge wins, replacing
	 * the enemy with a SkillUnit named newUnitName with id newUnitId at its cell, and returns
	 * true. A timeout or the left edge returns false with both units set fighting.
	 */
	public final boolean runBattleSequence(int targetId, int newUnitId, String newUnitName)
	{
		Unit enemy=Unit.getUnitById(targetId);
		enemy.frozen=false;
		heroes[0].cachedImage=null;
		int enemyGridX=enemy.gridX;
		int enemyGridY=enemy.gridY;
		int heroSlot=heroes[0].variant;
		enemy.fighting=false;
		heroes[0].fighting=false;
		Image hpBarTrack=GameDisplay.loadImage("/warHp");
		Image mpBarTrack=GameDisplay.loadImage("/warMp");
		Image markerImage=GameDisplay.loadImage("/sprite/r0");
		int markerHalfWidth=markerImage.getWidth()>>1;
		messageBuffer.delete(0, messageBuffer.length());
		messageBuffer.append("ui");
		messageBuffer.append(Integer.toString(13));
		lastMessage=null;
		Sprite.load(lastMessage=messageBuffer.toString(), null, false, (byte)0);
		messageBuffer.delete(0, messageBuffer.length());
		messageBuffer.append("ui_");
		messageBuffer.append(Integer.toString(13));
		messageBuffer.append("_");
		messageBuffer.append(Integer.toString(0));
		lastMessage=null;
		Sprite hpBarIcon=Sprite.get(lastMessage=messageBuffer.toString(), false);
		int qteBarY=GameDisplay.screenHeight-10-15-10;
		messageBuffer.delete(0, messageBuffer.length());
		messageBuffer.append("ui");
		messageBuffer.append(Integer.toString(25));
		lastMessage=null;
		Sprite.load(lastMessage=messageBuffer.toString(), null, false, (byte)0);
		messageBuffer.delete(0, messageBuffer.length());
		messageBuffer.append("ui");
		messageBuffer.append(Integer.toString(25));
		messageBuffer.append("_");
		messageBuffer.append(Integer.toString(0));
		lastMessage=null;
		Image lossPiece0=Sprite.get(lastMessage=messageBuffer.toString(), false).createFrameImage();
		messageBuffer.delete(0, messageBuffer.length());
		messageBuffer.append("ui");
		messageBuffer.append(Integer.toString(25));
		messageBuffer.append("_");
		messageBuffer.append(Integer.toString(1));
		lastMessage=null;
		Image lossPiece1=Sprite.get(lastMessage=messageBuffer.toString(), false).createFrameImage();
		messageBuffer.delete(0, messageBuffer.length());
		messageBuffer.append("ui");
		messageBuffer.append(Integer.toString(25));
		messageBuffer.append("_");
		messageBuffer.append(Integer.toString(2));
		lastMessage=null;
		Image winPiece0=Sprite.get(lastMessage=messageBuffer.toString(), false).createFrameImage();
		messageBuffer.delete(0, messageBuffer.length());
		messageBuffer.append("ui");
		messageBuffer.append(Integer.toString(25));
		messageBuffer.append("_");
		messageBuffer.append(Integer.toString(3));
		lastMessage=null;
		Image winPiece1=Sprite.get(lastMessage=messageBuffer.toString(), false).createFrameImage();
		messageBuffer.delete(0, messageBuffer.length());
		messageBuffer.append("r");
		messageBuffer.append(Integer.toString(29));
		lastMessage=null;
		Sprite.load(lastMessage=messageBuffer.toString(), null, false, (byte)0);
		int mappedIdx=heroSlot;
		// Variants 2 and 3 both use sprite 2 of r29, variant 2 mirrored.
		if(heroSlot==3) mappedIdx=2;
		messageBuffer.delete(0, messageBuffer.length());
		messageBuffer.append("r");
		messageBuffer.append(Integer.toString(29));
		messageBuffer.append("_");
		messageBuffer.append(Integer.toString(mappedIdx));
		lastMessage=null;
		Sprite introSprite=Sprite.get(lastMessage=messageBuffer.toString(), false);
		introSprite.flipped=false;
		if(heroSlot==2) introSprite.flipped=true;
		int heroPixelX=heroes[0].gridX*TileMap.tileWidth-cameraX+TileMap.halfTileWidth;
		int heroPixelY=heroes[0].gridY*TileMap.tileHeight-cameraY+TileMap.tileHeight;
		int markerX=GameDisplay.screenWidth>>1;
		boolean won=false;
		GameDisplay.clearKeyAction();
		Unit.forceIdle=false;
		boolean running=true;
		int phase=0;
		canvas.setSoftKeyIcons((byte)(-1), (byte)(-1));
		boolean resultDone=false;
		// The pieces start a rounded-up half width off each side so 30-px steps meet exactly at
		// the centre.
		int pieceHalfW=GameDisplay.screenWidth+winPiece0.getWidth()>>1;
		int pieceSpacing=pieceHalfW+(30-pieceHalfW%30);
		int piece0X=(GameDisplay.screenWidth>>1)-pieceSpacing;
		int piece0Y=heroes[0].pixelY-cameraY>GameDisplay.screenHeight>>1?GameDisplay.screenHeight>>2:GameDisplay.screenHeight-(GameDisplay.screenHeight>>2);
		int piece1X=(GameDisplay.screenWidth>>1)+pieceSpacing;
		int piece1Y=piece0Y;
		int bandWidth=screenWidth>>2;
		int bandHeight=GameDisplay.screenHeight>>1;
		int[]bandPixels=new int[bandWidth*bandHeight];
		ItemDef.fillByDoubling(bandPixels, 0xFF000000);
		int[]bandTopOut=ItemDef.buildGradientPixels(bandPixels, 0, 0, bandWidth, bandHeight, false, true, true, true);
		Image bandTop=Image.createRGBImage(bandTopOut, bandWidth, bandHeight, true);
		int bandTopY=-bandHeight;
		long lastStepTime=0L;
		int holdCounter=-1;
		int impactDelay=0;
		boolean pushing=false;
		byte pushSpeed=0;
		long battleStartMs=System.currentTimeMillis();
		int timeoutSecondsStored=0;
		Image criticalImage=GameDisplay.loadImage("/Critical");
		System.gc();
		while(running)
		{
			if(phase==0)
			{
				// scriptFlags[120] tracks the tutorial. 0 shows it, 1 waits for the first key action
				// 16, 2 means the push game is live, and 3 is set once the result pieces have met.
				if(scriptFlags[120]==0)
				{
					heroes[0].fighting=true;
					enemy.fighting=true;
					showDialog(0,"拯救毒犯行动教程：按数字键5启动拯救行动,限时6秒钟",(byte)(0));
					showDialog(0,"连续按5键使图标移到屏幕右边,判断拯救成功,相反则失败,并接受毒犯的挑战",(byte)(0));
					scriptFlags[120]=1;
					enemy.fighting=false;
					heroes[0].fighting=false;
					battleStartMs=System.currentTimeMillis();
				}
				else if(scriptFlags[120]>1)
				{
					// Each press after the first loads pushSpeed with 7, pushing the marker
					// right by 6, 5, 4, 3, 2 and 1 px (21 in all) over the next frames. After that
					// the magnitude keeps falling to a floor of -5, so the marker drifts left
					// faster and faster until the next press.
					if(pushing&&--pushSpeed>0)
					{
						markerX+=pushSpeed;
						introSprite.tick(50);
					}
					else
					{
						introSprite.tick(260);
						pushing=false;
						if(--pushSpeed<(-5))pushSpeed=-5;
						markerX+=pushSpeed;
					}
				}
				// Whole seconds since the start; at 6 the game is lost.
				int elapsedSeconds=(int)(System.currentTimeMillis()-battleStartMs)/1000;
				if(elapsedSeconds>=6){won=false; phase=1;}
				if(GameDisplay.getKeyAction()==16)
				{
					if(scriptFlags[120]==1) scriptFlags[120]=2;
					else
					{
						pushSpeed=7;
						pushing=true;
						GameDisplay.clearKeyAction();
					}
				}
				hpBarIcon.tick(100);
				Unit.runAllAnimations();
				draw(graphics);
				introSprite.paint(heroPixelX,heroPixelY,graphics);
				hpBarIcon.paint(GameDisplay.screenWidth>>1,qteBarY,graphics);
				graphics.setClip(0,0,screenWidth,screenHeight);
				if(6-elapsedSeconds>=0){drawDigits(Integer.toString(6-elapsedSeconds), criticalImage, (GameDisplay.screenWidth>>1)-7, qteBarY-17-35, 15, 17);}
				GameDisplay.drawTransformedImage(hpBarTrack, 0, 1, 60, 14, -1, false, 0, GameDisplay.screenHeight-10-13, graphics);
				GameDisplay.drawTransformedImage(mpBarTrack, 60, 1, 60, 14, -1, false, GameDisplay.screenWidth-60, GameDisplay.screenHeight-10-13, graphics);
				// The bar is red from 60 px to the marker and blue from the marker to 60 px before
				// the right edge.
				if(markerX<GameDisplay.screenWidth>>1)
				{
					if(markerX>60){graphics.setColor(0x00ED1B23);graphics.fillRect(60, GameDisplay.screenHeight-10-14, Math.abs(markerX-60), 14);}
					graphics.setColor(0x000054A6);graphics.fillRect(markerX, GameDisplay.screenHeight-10-14, Math.abs(GameDisplay.screenWidth-60-markerX), 14);
				}
				else if(markerX>GameDisplay.screenWidth>>1)
				{
					if(markerX<GameDisplay.screenWidth-60){graphics.setColor(0x000054A6);graphics.fillRect(markerX, GameDisplay.screenHeight-10-14, Math.abs(GameDisplay.screenWidth-60-markerX), 14);}
					graphics.setColor(0x00ED1B23);graphics.fillRect(60, GameDisplay.screenHeight-10-14, Math.abs(markerX-60), 14);
				}
				else
				{
					graphics.setColor(0x00ED1B23);graphics.fillRect(60, GameDisplay.screenHeight-10-14, Math.abs(markerX-60), 14);
					graphics.setColor(0x000054A6);graphics.fillRect(markerX, GameDisplay.screenHeight-10-14, Math.abs(GameDisplay.screenWidth-60-markerX), 14);
				}
				graphics.setColor(0x00B1DDFE);
				graphics.drawLine(0, GameDisplay.screenHeight-10-14, GameDisplay.screenWidth, GameDisplay.screenHeight-10-14);
				graphics.drawLine(0, GameDisplay.screenHeight-10, GameDisplay.screenWidth, GameDisplay.screenHeight-10);
				graphics.drawImage(markerImage,markerX,GameDisplay.screenHeight-10-8, Graphics.HCENTER|Graphics.VCENTER);
				if(markerX<=markerHalfWidth){won=false; phase=1;}
				else if(markerX>=GameDisplay.screenWidth-markerHalfWidth){won=true; phase=1; heroes[0].fighting=true; heroPixelX=enemyGridX*TileMap.tileWidth-cameraX+TileMap.halfTileWidth; heroPixelY=enemyGridY*TileMap.tileHeight-cameraY+TileMap.tileHeight; bandTopY=0;}
				if(phase==1)
				{
					// On a result the intro sprite is swapped for index 8 + m when won or 4 + m
					// when lost, m coming from the hero's variant.
					switch(heroSlot)
					{
						case 3: mappedIdx=2; break;
						case 0: mappedIdx=1; break;
						case 2: mappedIdx=2; break;
						case 1: mappedIdx=0; break;
						default: mappedIdx=heroSlot; break;
					}
					messageBuffer.delete(0, messageBuffer.length());
					messageBuffer.append("r");
					messageBuffer.append(Integer.toString(29));
					messageBuffer.append("_");
					messageBuffer.append(Integer.toString((won?8:4)+mappedIdx));
					lastMessage=null;
					introSprite=Sprite.get(lastMessage=messageBuffer.toString(),false);
					introSprite.frame=0;
					introSprite.flipped=false;
					if(heroSlot==2) introSprite.flipped=true;
				}
			}
			else
			{
				if(!resultDone&&introSprite.tick(180)){resultDone=true; introSprite.frame=(byte)(introSprite.frameCount-1);}
				Unit.runAllAnimations();
				draw(graphics);
				introSprite.paint(heroPixelX,heroPixelY,graphics);
				if(enemyGridY<heroes[0].gridY&&heroes[0].fighting){heroes[0].drawUnit(graphics);}
				if(won){graphics.drawImage(winPiece0,piece0X,piece0Y,Graphics.HCENTER|Graphics.BOTTOM);graphics.drawImage(winPiece1,piece1X,piece1Y,Graphics.HCENTER|Graphics.TOP);}
				else
				{
					for(int i=0; i<4; i++){graphics.drawImage(bandTop, i*(screenWidth>>2), bandTopY, Graphics.TOP|Graphics.LEFT);}
					graphics.drawImage(lossPiece0,piece0X,piece0Y,Graphics.HCENTER|Graphics.BOTTOM);
					graphics.drawImage(lossPiece1,piece1X,piece1Y,Graphics.HCENTER|Graphics.TOP);
				}
				// At −1 the pieces slide in 30 px a frame and, on a loss, the dark band drops in;
				// once met, a win flashes red for 10 steps, and 3 s after the last move it becomes
				// 0. At 0 the pieces slide back out until both leave the screen.
				switch(holdCounter)
				{
				case -1:
					if(piece0X==GameDisplay.screenWidth>>1&&piece1X==GameDisplay.screenWidth>>1&&bandTopY==0)
					{
						if(scriptFlags[120]==2) scriptFlags[120]=3;
						if(!won||flashRed(graphics,0xFF0000,impactDelay++,10,3))
						{
							if(System.currentTimeMillis()-lastStepTime >= 3000L) holdCounter=0;
						}
					}
					else
					{
						piece0X+=30;
						if(piece0X>=(GameDisplay.screenWidth>>1)) piece0X=GameDisplay.screenWidth>>1;
						piece1X-=30;
						if(piece1X<=(GameDisplay.screenWidth>>1)) piece1X=GameDisplay.screenWidth>>1;
						lastStepTime=System.currentTimeMillis();
						if(!won)
						{
							bandTopY+=10;
							if(bandTopY>=0) bandTopY=0;
						}
					}
					break;
				case 0:
					if(piece0X>=GameDisplay.screenWidth+(winPiece0.getWidth()>>1)&&piece1X<=-(winPiece0.getWidth()>>1)){ running=false;break;}
					piece0X+=30;
					piece1X-=30;
					break;
				}
			}
			canvas.drawFrame();
			sleepMillis(50L);
		}
		System.gc();
		canvas.setSoftKeyIcons((byte)3, (byte)(-1));
		// On a win the mappedIdx from the result mapping becomes the new unit's level argument.
		if(won){ clearUnit((byte)(targetId)); addSkillUnit(newUnitName, newUnitId, (byte)30, (byte)(enemyGridX), (byte)(enemyGridY), (byte)(mappedIdx), true, (byte)(-1)); return true;}
		heroes[0].fighting=true;
		enemy.fighting=true;
		return false;
	}
	/**
	 * Fills red on steps 0, 3, 6 and 9 and returns true from step 10.
	 */
	private static boolean flashRed(Graphics graphics, int color, int step, int max, int interval)
	{
		if(step>=10) return true;
		if(step%3==0){graphics.setColor(0xFF0000);graphics.fillRect(0,0,screenWidth,screenHeight);}
		return false;
	}

	/**
	 * Moves unit to the target cell in shrinking steps, then snaps it there and returns it to
	 * animSets[0]; heroes use animSets[4] or [5] by toLeft. A 32-px distance moves 16, 8 and 4
	 * before the snap.
	 */
	private void dashUnitTo(Unit unit, int targetX, int targetY, boolean toLeft)
	{
		if(unit.gridX==targetX&&unit.gridY==targetY) return;
		int fromX=unit.gridX<<4;
		int fromY=unit.gridY<<4;
		int toX=targetX<<4;
		int toY=targetY<<4;
		int dx=Math.abs(fromX-toX);
		int dy=Math.abs(fromY-toY);
		// dy carries the sign of the vertical move; the sign of dx comes from toLeft.
		if(fromY>toY) dy=-dy;
		unit.actionState=90;
		if(unit.team==0)
		{
			if(toLeft) unit.currentAnim=unit.animSets[4];
			else unit.currentAnim=unit.animSets[5];
		}
		// three shrinking steps: half, quarter and eighth of the distance
		for(int i=1; i<4; i++)
		{
			if(toLeft){unit.pixelX-=dx>>i; unit.pixelY+=dy>>i;}
			else{unit.pixelX+=dx>>i; unit.pixelY+=dy>>i;}
			Unit.runAllAnimations();
			draw(graphics);
			canvas.drawFrame();
			sleepMillis(30L);
		}
		Unit.moveUnit(unit, targetX, targetY);
		unit.updateScreenPos();
		unit.actionState=0;
		unit.currentAnim=unit.animSets[0];
		unit.currentAnim.setFrame((byte)0);
	}

	// keeps the order sorted by initiative, moving the unit's icon along with its id
	private static void insertByInitiative(Unit unit, byte[] order, int iconIndex)
	{
		// Equal speeds keep arrival order; when the row is full, the last entry drops off as the
		// others shift.
		int length=order.length;
		for(int i=0; i<length; i++)
		{
			if(order[i]==-1){order[i]=(byte)unit.unitId; return;}
			if(unit.speed>Unit.getUnitById(order[i]).speed)
			{
				Image icon=iconImages[iconIndex];
				for(int j=length-1; j>i; j--)
				{
					order[j]=order[j-1];
					iconImages[j]=iconImages[j-1];
				}
				order[i]=(byte)unit.unitId;
				iconImages[i]=icon;
				return;
			}
		}
	}
	

	/**
	 * Plays the end-of-turn icon animation, then rotates iconIds and iconImages left by one so the
	 * next actor sits in slot 0. Nothing happens with one icon or none.
	 */
	private void playRemoveAnimation(boolean playing) {
		if (iconCount <= 1) {
			return;
		}
		
		animating = true;
		int startY = GameDisplay.screenHeight - iconSize - 2
		    - 2;
		byte slideOffset = 0;
		byte offset = 0;
		// 1: first icon rises, 2: the others slide left, 3: first icon drops into the last slot
		int phase = 1;
		byte idx = 0;
		
		while (playing) {
			draw(graphics);
			Unit.runAllAnimations();
			for (int i = 0; i < iconCount; i++) {
				graphics.setClip(0, startY - 2, screenWidth, iconSize + 4);
				// 绘制图标背景
				if (i == 0) {
					Widget.drawBevel(graphics,
					    iconXs[iconCount - 1] + i * iconSize + (i << 3),
					    startY,
					    iconSize,
					    0x549513,
					    0x95E611);
					graphics.setClip(0, startY, screenWidth, iconSize + 4);
					if (phase != 3) {
						graphics.drawImage(iconImages[i],
						    iconXs[iconCount - 1] + idx * iconSize + (idx << 3) + 1,
						    startY + 1 - offset,
						    20);
					}
				} else {
					Widget.drawBevel(graphics,
					    iconXs[iconCount - 1] + i * iconSize + (i << 3),
					    startY,
					    iconSize,
					    0x94A189,
					    0xCDE47F);
					graphics.setClip(0, startY, screenWidth, iconSize + 4);
					graphics.drawImage(iconImages[i],
					    iconXs[iconCount - 1] + i * iconSize - slideOffset
					        + (i << 3) + 1,
					    startY + 1,
					    20);
				}
			}
			switch (phase) {
				case 1: {
					offset += 4;
					if (offset > iconSize) {
						phase = 2;
					}
					break;
				}
				case 2: {
					slideOffset += 4;
					if (slideOffset >= iconSize + 8) {
						slideOffset = (byte) (iconSize + 8);
						phase = 3;
						idx = (byte) (iconCount - 1);
					}
					break;
				}
				case 3: {
					offset -= 2;
					graphics.drawImage(iconImages[0],
					    iconXs[iconCount - 1] + idx * iconSize + (idx << 3) + 1,
					    startY + 1 - offset,
					    20);
					if (offset <= 0) {
						offset = 0;
						playing = false;
					}
					break;
				}
				default:
					break;
			}
			canvas.drawFrame();
			sleepMillis(30L);
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}

		// rotate the first icon to the end of the row
		byte firstId = iconIds[0];
		Image firstIcon = iconImages[0];
		for (int i = 1; i < iconCount; i++) {
			if (iconIds[i] != -1) {
				iconIds[i - 1] = iconIds[i];
				iconImages[i - 1] = iconImages[i];
			}
		}
		iconIds[iconCount - 1] = firstId;
		iconImages[iconCount - 1] = firstIcon;
		animating = false;
	}

	/**
	 * Removes the icons of the given ids (never slot 0) by shifting later icons left, lowering
	 * iconCount once per id given, then scrolls the old row down off screen and the new one back
	 * up.
	 */
	private void removeIcons(byte[] ids) {
		animating = true;
		byte prevCount = iconCount;
		Image[] oldIcons = new Image[iconImages.length];
		System.arraycopy(iconImages, 0, oldIcons, 0, iconImages.length);
		int
				idCount,
				j,
				scrollPos,
				posY;
		idCount = ids.length;
		for (int i = 0; i < idCount; i++) {
			for (j = 1; j < iconCount; j++) {
				if (iconIds[j] != -1 && ids[i] == iconIds[j]) {
					for (int k = j; k < iconCount - 1; k++) {
						iconIds[k] = iconIds[k + 1];
						iconImages[k] = iconImages[k + 1];
					}
					iconIds[iconCount - 1] = -1;
				}
			}
			if (--iconCount < 0) {
				iconCount = 0;
			}
		}
		// scroll the old row down out of view, then the new row back up
		scrollPos = 1;
		posY = GameDisplay.screenHeight - iconSize - 2
		    - 2;
		while (true) {
			draw(graphics);
			Unit.runAllAnimations();
			for (j = 0; j < prevCount; j++) {
				if (j == 0) {
					Widget.drawBevel(graphics,
					    iconXs[prevCount - 1] + j * iconSize + (j << 3),
					    posY,
					    iconSize,
					    0x549513,
					    0x95E611);
				} else {
					Widget.drawBevel(graphics,
					    iconXs[prevCount - 1] + j * iconSize + (j << 3),
					    posY,
					    iconSize,
					    0x94A189,
					    0xCDE47F);
				}
				graphics.drawImage(oldIcons[j],
				    iconXs[prevCount - 1] + j * iconSize + (j << 3) + 1,
				    posY + 1,
				    20);
			}
			if (scrollPos != 0) {
				posY += 4;
				if (posY > GameDisplay.screenHeight) {
					scrollPos = 0;
					prevCount = iconCount;
					int oldLength;
					for (j = 0, oldLength = oldIcons.length; j < oldLength; j++) {
						oldIcons[j] = null;
					}
					oldIcons = iconImages;
				}
			} else {
				posY -= 4;
				if (posY <= GameDisplay.screenHeight
				    - iconSize - 2
				    - 2) {
					break;
				}
			}
			canvas.drawFrame();
			sleepMillis(30L);
		}
		animating = false;
	}

	/**
	 * Queues an existing unit as a follower; an unknown id is ignored.
	 */
	public final void addUnitById(int unitId) {
		Unit unit;
		if ((unit = Unit.getUnitById(unitId)) == null) {
			return;
		}
		addUnit(unit);
	}

	/**
	 * Appends unit to followers, growing the array by one, and makes it follow the previous
	 * follower or, for the first, the leader.
	 */
	private void addUnit(Unit unit) {
		System.out.println("添加adc之前的adcNum: " + followerCount);
		if (followerCount == 0) {
			followers = new Unit[followerCount + 1];
			if (heroes != null && heroes[0] != null) {
				unit.targetId = heroes[0].unitId;
			}
		} else {
			unit.targetId = followers[followerCount - 1].unitId;
			Unit[] grown = new Unit[followerCount + 1];
			System.arraycopy(followers,
			    0,
			    grown,
			    0,
			    followerCount);
			followers = null;
			followers = grown;
		}
		unit.inQueue = true;
		followers[followerCount++] = unit;
	}
	
	/**
	 * Releases each follower's resources and empties the queue; every followers entry must be
	 * non-null.
	 */
	private void clearQueue() {
		int i;
		if (followers != null) {
			for (i = 0; i < followers.length; i++) {
				followers[i].releaseResources();
				followers[i] = null;
			}
			followers = null;
		}
		followerCount = 0;
	}
	
	/**
	 * Places followers on the cells behind and beside the leader, falling back to the leader's own
	 * cell off the grid, and registers them. slots holds three cells, so at most three followers
	 * are placed this way.
	 */
	private void layoutQueue(boolean flag) {
		if (followers == null) {
			return;
		}
		// grid cells around the hero, chosen by the hero's facing direction
		byte[][] slots = null;
		switch (heroes[0].direction) {
			case 0:
				slots = new byte[][] {{
						(byte) heroes[0].gridX,
						(byte) (heroes[0].gridY + 1)},
						{(byte) (heroes[0].gridX - 1),
								(byte) heroes[0].gridY},
						{(byte) (heroes[0].gridX + 1),
								(byte) heroes[0].gridY}};
				break;
			case 1:
				slots = new byte[][] {{
						(byte) heroes[0].gridX,
						(byte) (heroes[0].gridY - 1)},
						{(byte) (heroes[0].gridX - 1),
								(byte) heroes[0].gridY},
						{(byte) (heroes[0].gridX + 1),
								(byte) heroes[0].gridY}};
				break;
			case 2:
				slots = new byte[][] {{
						(byte) (heroes[0].gridX + 1),
						(byte) heroes[0].gridY},
						{(byte) heroes[0].gridX,
								(byte) (heroes[0].gridY - 1)},
						{(byte) heroes[0].gridX,
								(byte) (heroes[0].gridY + 1)}};
				break;
			case 3:
				slots = new byte[][] {{
						(byte) (heroes[0].gridX - 1),
						(byte) heroes[0].gridY},
						{(byte) heroes[0].gridX,
								(byte) (heroes[0].gridY - 1)},
						{(byte) heroes[0].gridX,
								(byte) (heroes[0].gridY + 1)}};
				break;
			default:
				break;
		}
		for (int i = 0; i < followerCount; i++) {
			byte x = slots[i][0];
			byte y = slots[i][1];
			if (x >= 0
			    && x < Unit.gridWidth
			    && y >= 0 && y < Unit.gridHeight) {
				followers[i].gridX = x;
				followers[i].gridY = y;
			} else {
				followers[i].gridX = heroes[0].gridX;
				followers[i].gridY = heroes[0].gridY;
			}
			followers[i].updateScreenPos();
			followers[i].initAnimSets(true);
			followers[i].setAnimState(heroes[0].direction);
			followers[i].actionState = 0;
			followers[i].moveProgress = 0;
			Unit.addUnit(followers[i]);
			if (i == 0) {
				followers[i].targetId = heroes[0].unitId;
			}
		}
	}

	/**
	 * Drops unitId from followers, passing its targetId to the follower behind it so the chain
	 * stays linked; an unknown id is ignored.
	 */
	public final void removeUnitById(int unitId) {
		Unit unit;
		if ((unit = Unit.getUnitById(unitId)) == null) {
			return;
		}
		int i = 0;
		while (followers[i].unitId != unitId) {
			if (i < followerCount) {
				i++;
			}
		}
		System.out.println("leaveAdc_index: " + i);
		System.out.println("adcNum: " + followerCount);
		unit.inQueue = false;
		if (i < followerCount) {
			Unit[] remaining = new Unit[followerCount - 1];
			for (int j = 0; j < i; j++) {
				remaining[j] = followers[j];
			}
			for (int j = i; j < followerCount - 1; j++) {
				remaining[j] = followers[j + 1];
			}
			int targetId = followers[i].targetId;
			if (remaining.length != 0 && i < remaining.length) {
				remaining[i].targetId = targetId;
			}
			unit.targetId = -1;
			followers = null;
			followers = remaining;
		}
		if (--followerCount <= 0) {
			followerCount = 0;
			followers = null;
		}
	}
}
