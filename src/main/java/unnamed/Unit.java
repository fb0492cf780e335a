/*
 * Keeps the units of one tile map in a static registry and grid, and drives each unit's movement,
 * stats, hit reactions, status effects and drawing. setGameMap must run first, because it builds
 * unitsById and unitGrid; each grid cell holds the first unit standing there, with any others
 * linked behind it through nextInCell. addUnit, removeUnit and moveUnit keep the table, the
 * unitIds list and those chains in step, and setGameCanvas supplies the canvas that many methods
 * read. runAllAnimations calls updateAnimation on each registered unit, which dispatches on
 * actionState, while updateAllUnits fills ready gauges and applies poison ticks, and drawUnit
 * paints a unit and the units chained behind it. Subclasses supply readFromStream, and
 * writeToStream and readState share one field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Unit {
   /**
    * Number of one-shot plays still owed. playAnimOnce sets it to 1, states 80 and 94 decrement it
    * on the last frame, and state 0 restarts state 80 while it stays above zero.
    */
   private byte moveCount;
   /**
    * Set when a one-shot animation reaches its last frame and cleared by setAnimState. State 0
    * runs the idle frame timer only while returning is set and this flag is clear.
    */
   private boolean hasMoved;
   /**
    * Sheet frame loaded by playAnimOnce; setAnimState drops the reference.
    */
   private Sprite animSet;
   private static byte[] damageOffsets;
   /**
    * Clamped by changeExp to 1..5000 and saved as a short right after experience.
    */
   short pointsValue;
   /**
    * Milliseconds left on the current status effect. updateAllUnits takes 1000 off once per
    * elapsed second while an effect sprite is shown, and finishAction overwrites it with the
    * effect's duration.
    */
   private long effectTimeLeft = 20000L;
   /**
    * Pixels per movement tick, read from GameScreen2.saveHeader when the unit is built. stepMove
    * and followWithCamera both move by it.
    */
   int moveStep = GameScreen2.saveHeader[4];
   /**
    * Registered units, keyed by the Byte that GameScreen2.byteCache holds for their id. It is null
    * until setGameMap runs and again after clearAllUnits.
    */
   static Hashtable unitsById;
   /**
    * Capacity of unitIds. Slot 0 holds the count, so at most 39 ids fit.
    */
   private static byte maxUnitCount;
   /**
    * Slot 0 holds the number of registered units, and slots 1..count hold their ids in the order
    * they were added. runAllAnimations and updateAllUnits walk the units in that order.
    */
   static Byte[] unitIds;
   private static GameScreen2 gameCanvas;
   /**
    * After setGameMap this is the same array as TileMap.tileGrid. canMoveTo treats a negative cell
    * as impassable.
    */
   static byte[][] terrainCost;
   static int gridWidth;
   static int gridHeight;
   /**
    * Indexed [y][x]. Each cell holds the first unit standing there, and any others follow it
    * through nextInCell.
    */
   static Unit[][] unitGrid;
   private static TileMap gameMap;
   String unitName;
   /**
    * -1 means no target, and getTargetUnit then returns null without a lookup.
    */
   public int targetId = -1;
   int unitId;
   int gridX;
   /**
    * Start cell, set by both constructors and by readState. chooseRandomMove keeps wandering
    * within 5 cells of it.
    */
   int spawnX;
   int gridY;
   int spawnY;
   /**
    * Pixels covered in the current step. stepMove resets it once it reaches tileWidth.
    */
   int moveProgress;
   /**
    * Selects the branch of updateAnimation. finishAction and the poison tick set 60 when hp
    * reaches 0, and at 60 changeHp and changeMp refuse to act. updateAllUnits sets 20 once the
    * ready gauge is full.
    */
   byte actionState;
   /**
    * 0 moves up (y-1), 1 down (y+1), 2 left (x-1) and 3 right (x+1). Right-facing frames reuse
    * slot 2 flipped. When a value above 3 is set, drawUnit resets it to 0 once its animation
    * reaches the last frame.
    */
   int direction;
   /**
    * Team 0 gets the HUD, equipment bonuses and turn-before-move control. Team 1 units are what
    * the act key and updateFacedTarget pick as targets. canMoveTo, startSkillAnim and drawUnit
    * also branch on teams 2 and 3.
    */
   byte team;
   /**
    * Next unit sharing this grid cell; null at the end of the chain.
    */
   Unit nextInCell = null;
   /**
    * Holds Byte entries: a direction 0..3 for each step, or -1 followed by a wait length in ticks.
    */
   Queue actionQueue = null;
   /**
    * Signed distance of the unit from the screen centre. When the camera cannot follow,
    * followWithCamera shifts this offset instead of scrolling, and computeScreenOffset recomputes
    * it.
    */
   int offsetX;
   int offsetY;
   /**
    * Animation slots whose meaning depends on the loader. initAnimSets puts walk frames for
    * directions 0..2 in slots 0..2 and facing frames in slots 3..5. Other code reads slot 1 on a
    * hit, slot 3 on a team 0 death and slot 7 for the attack.
    */
   Sprite[] animSets = null;
   /**
    * The sprite drawn and advanced now. While it is null, setAnimState and returnToIdle leave the
    * animation alone.
    */
   Sprite currentAnim = null;
   /**
    * -1 skips sprite loading in both constructors, and -2 leaves all animation slots empty. Sprite
    * 30 is painted with paintOffset and without the shake offset.
    */
   byte spriteId;
   /**
    * A -2 head never blocks team 0 and is skipped as an act-key target, and -2 units wander only
    * in direction 3. A team 1 head with -3 lets team 0 step onto its cell. drawUnit stops walking
    * the chain at a -2 unit.
    */
   byte blockType;
   /**
    * A team 1 unit runs its queued and random moves only while this is set.
    */
   boolean canMove = true;
   byte rank;
   byte level;
   short maxHpStat;
   short hp;
   short maxMpStat;
   short mp;
   short baseAttack;
   short baseDefense;
   short evade;
   short luck;
   short strength;
   short agility;
   short speed;
   private short skill;
   int experience;
   byte[] skillIds;
   byte[] skillLevelList;
   byte[] learnedFlags;
   byte groupId;
   static byte[][] blockMap;
   private Sprite statusIcon = null;
   private Sprite effectAnim = null;
   private Sprite buffIcon = null;
   private long lastAnimTime;
   private long lastBuffTime;
   byte effectType;
   boolean visible = true;
   int pixelX;
   int pixelY;
   /**
    * Counted up by readyRate in updateAllUnits and held at 1001 until resetActionState zeroes it.
    */
   short readyGauge;
   /**
    * Text of the form hp/max, rebuilt by updateHudText only when hp changes. mpText is built the
    * same way.
    */
   String hpText;
   String mpText;
   int hpTextX;
   int mpTextX;
   /**
    * When set, setAnimState and returnToIdle simply show slot 0 and leave direction unchanged.
    */
   static boolean forceIdle;
   /**
    * Variant number passed to Sprite.load. reloadAnimSets drops the cached sheet when this differs
    * from lastVariant.
    */
   byte variant = 0;
   private byte lastVariant = 0;
   /**
    * Poison damage per ready cycle. finishAction replaces it with the non-zero value of a type 1
    * effect.
    */
   private short damagePerTick = 10;
   static final byte[][] baseStatTable;
   /**
    * drawUnit switches the enemy bar to a second colour pair below hpYellowLimit and to a third
    * below hpRedLimit.
    */
   int hpRedLimit;
   int hpYellowLimit;
   private static int barColorA;
   private static int barColorB;
   /**
    * Width of the enemy hp bar, 30 px at full hp.
    */
   int barFillWidth;
   boolean showBar;
   /**
    * Drawn behind the fill and shrunk by 2 px per frame until it meets barFillWidth, so lost hp
    * shows as a shrinking strip.
    */
   int barTrailWidth;
   boolean selected;
   private static String spritePrefix;
   static String nameSeparator;
   Unit targetUnit = null;
   /**
    * Set by updateFacedTarget when the faced cell's head unit is on team 1; targetName then holds
    * that unit's name.
    */
   static boolean targetFound;
   static String targetName;
   /**
    * Pixel widths of the HUD bars, half the screen width at full value.
    */
   short hpBarWidth;
   short mpBarWidth;
   private short lastHp;
   private short lastMp;
   /**
    * Set by updateHudFlags when regeneration actually changed hp; mpChanged does the same for mp.
    */
   boolean hpChanged;
   boolean mpChanged;
   short hpGainRate = 5;
   short mpGainRate = 5;
   /**
    * Copied from speed whenever it is 0, and set back to 0 after a poison tick.
    */
   private short readyRate = 0;
   /**
    * Idle calls left before state 0 reads the next queue entry.
    */
   int waitTicks;
   /**
    * Set once the unit has switched to a facing idle pose. While it is clear, the idle branch of
    * state 0 calls returnToIdle again.
    */
   boolean returning;
   /**
    * Queued steps of a forced move skip canMoveTo. When the queue empties, the unit turns to
    * forcedDirection.
    */
   boolean forcedMove;
   int forcedDirection;
   /**
    * Set to 1 by takeHit when damage lands. If a non-team-0 unit then dies in finishAction, it
    * keeps its current frame set instead of switching to slot 0.
    */
   byte hitRecover;
   static Random random;
   /**
    * Walk frame stored when a step ends and restored by startMoveTo, so the walk cycle carries on
    * across steps.
    */
   byte savedFrame;
   /**
    * Clock for the 260 ms rate of tickAnimTimer, separate from lastFrameTime.
    */
   private long lastTickTime;
   private long lastFrameTime;
   private boolean dying = false;
   /**
    * Status effect carried by the last hit. finishAction applies it, and clearEffect drops it.
    */
   ItemData2 pendingEffect;
   /**
    * When set, the next takeHit on a non-team-0 unit calls startJump instead of startBounce and
    * clears this flag.
    */
   boolean firstHit = false;
   boolean showDamage;
   private int gainTextOffset;
   private int damageTimer;
   private int failTextOffset;
   /**
    * Five floating damage numbers. 0 marks a free slot, and any other value is that number's
    * current rise step into damageOffsets.
    */
   private byte[] hitSlotUsed = new byte[5];
   /**
    * Damage shown by each slot. takeHit writes a value only into a slot whose stored damage is 0.
    */
   private int[] hitDamage = new int[5];
   /**
    * Text of the form +N from showGainText; the empty string means none.
    */
   private String gainText = "";
   private boolean anyDigitShown;
   boolean showingText;
   boolean showingFail;
   private Image digitImage = null;
   private int damageX;
   private int damageY;
   boolean playingHitEffect;
   /**
    * Scratch reference shared by runAllAnimations and updateAllUnits.
    */
   private static Unit tempUnit;
   /**
    * Equals 6 * tileHeight, which is 96 at 16. startBounce compares bounceHeight against a
    * quarter of it.
    */
   private int bounceRange = (TileMap.tileHeight << 2) + (TileMap.tileHeight << 1);
   /**
    * Reset to -1 each time a bounce lands; startBounce then takes the given step as the speed.
    */
   private int bounceSpeed = -1;
   private boolean bounceRising;
   private boolean lastBounce;
   private int bounceHeight;
   /**
    * Phase 0 slides left to x 0, phase 1 rises, phase 2 falls, and phase 3 has landed and handed
    * over to a bounce.
    */
   private byte jumpPhase;
   private int jumpHeight;
   private int jumpTargetX;
   private byte jumpStep;
   private int jumpOffset;
   byte speedTier;
   byte actionPhase;
   int attackBoost;
   byte blocked;
   int curSteps;
   int maxSteps;
   boolean fighting;
   boolean frozen;
   boolean inQueue;
   boolean ready;
   boolean reloadRequested;
   static Image stateIcon;

   static {
      // Rise in pixels for each step of a floating damage number, indexed by the hitSlotUsed
      // value. Index 0 is never drawn because 0 marks a free slot. Steps 1..26 climb to 56 px and
      // then level off, and a slot is freed after it draws the last index.
      damageOffsets = new byte[]{0, 28, 35, 41, 46, 50, 53, 53, 53, 55, 55, 55, 56, 56, 56, 56, 56, 56, 56, 56, 56, 56, 56, 56,
            56, 56, 56};
      unitsById = null;
      maxUnitCount = 40;
      unitIds = new Byte[maxUnitCount];
      gameCanvas = null;
      unitGrid = null;
      gameMap = null;
      baseStatTable = new byte[][]{{28, 16, 12, 16}, {30, 25, 15, 20}, {30, 22, 20, 25}, {25, 25, 30, 22}};
      spritePrefix = "r";
      nameSeparator = "_";
      random = new Random();
   }

   /**
    * Reads state through the subclass's readFromStream, then loads sprites when the stream gave a
    * spriteId other than -1. readFromStream runs inside this constructor, before any subclass
    * field initializers, so it must not depend on them.
    */
   protected Unit(DataInputStream stream, byte unitType, boolean loadSprites) throws IOException {
      this.actionQueue = new Queue();
      this.direction = 1;
      this.team = 0;
      this.readFromStream(stream);
      if (this.spriteId != -1) {
         this.initAnimSets(loadSprites);
      }

   }

   /**
    * Places the unit at cell (x, y), which also becomes its spawn point for wandering.
    */
   protected Unit(int id, String name, byte sprite, byte x, byte y, byte dir, byte team, boolean loadSprites) {
      this.actionQueue = new Queue();
      this.unitId = id;
      this.unitName = name;
      this.spriteId = sprite;
      this.gridX = x;
      this.gridY = y;
      this.direction = dir;
      this.team = team;
      this.spawnX = x;
      this.spawnY = y;
      if (sprite != -1) {
         this.initAnimSets(loadSprites);
      }

   }

   /**
    * Must at least fill spriteId, because the stream constructor decides whether to load sprites
    * from it as soon as this returns.
    */
   abstract void readFromStream(DataInputStream stream) throws IOException;

   /**
    * Also restarts lastAnimTime. drawUnit uses that clock to pace the icon's frames, and
    * updateAllUnits uses it to count down effectTimeLeft.
    */
   final void setStatusIcon(Sprite icon) {
      this.statusIcon = icon;
      this.lastAnimTime = System.currentTimeMillis();
   }

   /**
    * drawUnit advances the buff icon one frame every 80 ms, measured from lastBuffTime.
    */
   final void setBuffIcon(Sprite icon) {
      this.buffIcon = icon;
      this.lastBuffTime = System.currentTimeMillis();
   }

   /**
    * Loads sheet r<spriteId> and fills slots 0..5 from frames 4, 5, 6, 0, 1, 2 in that order,
    * leaving slots 6 and 7 null. spriteId -2 leaves every slot empty. Skipped when an animation is
    * already set. Team 0 uses variant 2 when mapIndex is 12 outside MainMenuScreen.busy.
    */
   final void initAnimSets(boolean load) {
      // Runs only when loading is requested and no animation is set yet; selectAnim at the end
      // runs in every case.
      if (load && this.currentAnim == null) {
         this.animSets = null;
         this.animSets = new Sprite[8];
         if (this.spriteId != -2) {
            this.variant = 0;
            // gameCanvas is checked for null here, unlike in reloadAnimSets.
            if (!MainMenuScreen.busy && this.team == 0 && gameCanvas != null && gameCanvas.mapIndex == 12) {
               this.variant = 2;
            }

            // messageBuffer and lastMessage are shared statics, so each name is rebuilt from
            // scratch right before use.
            GameScreen2.messageBuffer.delete(0, GameScreen2.messageBuffer.length());
            GameScreen2.messageBuffer.append(spritePrefix);
            GameScreen2.messageBuffer.append(Integer.toString(this.spriteId));
            GameScreen2.lastMessage = null;
            // Loads the whole sheet first. The Sprite.get calls below then fetch its frames by
            // names built as prefix, spriteId, separator and frame number.
            Sprite.load(GameScreen2.lastMessage = GameScreen2.messageBuffer.toString(), null, true, this.variant);
            GameScreen2.messageBuffer.delete(0, GameScreen2.messageBuffer.length());
            GameScreen2.messageBuffer.append(spritePrefix);
            GameScreen2.messageBuffer.append(Integer.toString(this.spriteId));
            GameScreen2.messageBuffer.append(nameSeparator);
            GameScreen2.messageBuffer.append(Integer.toString(0));
            GameScreen2.lastMessage = null;
            GameScreen2.lastMessage = GameScreen2.messageBuffer.toString();
            this.animSets[3] = Sprite.get(GameScreen2.lastMessage, true);
            GameScreen2.messageBuffer.delete(0, GameScreen2.messageBuffer.length());
            GameScreen2.messageBuffer.append(spritePrefix);
            GameScreen2.messageBuffer.append(Integer.toString(this.spriteId));
            GameScreen2.messageBuffer.append(nameSeparator);
            GameScreen2.messageBuffer.append(Integer.toString(1));
            GameScreen2.lastMessage = null;
            GameScreen2.lastMessage = GameScreen2.messageBuffer.toString();
            this.animSets[4] = Sprite.get(GameScreen2.lastMessage, true);
            GameScreen2.messageBuffer.delete(0, GameScreen2.messageBuffer.length());
            GameScreen2.messageBuffer.append(spritePrefix);
            GameScreen2.messageBuffer.append(Integer.toString(this.spriteId));
            GameScreen2.messageBuffer.append(nameSeparator);
            GameScreen2.messageBuffer.append(Integer.toString(2));
            GameScreen2.lastMessage = null;
            GameScreen2.lastMessage = GameScreen2.messageBuffer.toString();
            this.animSets[5] = Sprite.get(GameScreen2.lastMessage, true);
            GameScreen2.messageBuffer.delete(0, GameScreen2.messageBuffer.length());
            GameScreen2.messageBuffer.append(spritePrefix);
            GameScreen2.messageBuffer.append(Integer.toString(this.spriteId));
            GameScreen2.messageBuffer.append(nameSeparator);
            GameScreen2.messageBuffer.append(Integer.toString(4));
            GameScreen2.lastMessage = null;
            GameScreen2.lastMessage = GameScreen2.messageBuffer.toString();
            this.animSets[0] = Sprite.get(GameScreen2.lastMessage, true);
            GameScreen2.messageBuffer.delete(0, GameScreen2.messageBuffer.length());
            GameScreen2.messageBuffer.append(spritePrefix);
            GameScreen2.messageBuffer.append(Integer.toString(this.spriteId));
            GameScreen2.messageBuffer.append(nameSeparator);
            GameScreen2.messageBuffer.append(Integer.toString(5));
            GameScreen2.lastMessage = null;
            GameScreen2.lastMessage = GameScreen2.messageBuffer.toString();
            this.animSets[1] = Sprite.get(GameScreen2.lastMessage, true);
            GameScreen2.messageBuffer.delete(0, GameScreen2.messageBuffer.length());
            GameScreen2.messageBuffer.append(spritePrefix);
            GameScreen2.messageBuffer.append(Integer.toString(this.spriteId));
            GameScreen2.messageBuffer.append(nameSeparator);
            GameScreen2.messageBuffer.append(Integer.toString(6));
            GameScreen2.lastMessage = null;
            GameScreen2.lastMessage = GameScreen2.messageBuffer.toString();
            this.animSets[2] = Sprite.get(GameScreen2.lastMessage, true);
         }
      }

      // Besides choosing the sprite, selectAnim puts the unit in state 0 and clears nextInCell.
      this.selectAnim();
   }

   /**
    * Rebuilds the same slots as initAnimSets but without its guards, so it always reloads and
    * needs gameCanvas to be set.
    */
   final void reloadAnimSets() {
      this.animSets = null;
      this.animSets = new Sprite[8];
      if (this.spriteId != -2) {
         this.variant = 0;
         if (this.team == 0 && gameCanvas.mapIndex == 12) {
            this.variant = 2;
         }

         if (this.lastVariant != this.variant) {
            Sprite.loaded.remove(spritePrefix + this.spriteId);
            Sprite.sheets.remove(spritePrefix + this.spriteId);
         }

         Sprite.load(spritePrefix + this.spriteId, null, true, this.variant);
         GameScreen2.messageBuffer.delete(0, GameScreen2.messageBuffer.length());
         GameScreen2.messageBuffer.append(spritePrefix);
         GameScreen2.messageBuffer.append(Integer.toString(this.spriteId));
         GameScreen2.messageBuffer.append(nameSeparator);
         GameScreen2.messageBuffer.append(Integer.toString(0));
         GameScreen2.lastMessage = null;
         GameScreen2.lastMessage = GameScreen2.messageBuffer.toString();
         this.animSets[3] = Sprite.get(GameScreen2.lastMessage, true);
         GameScreen2.messageBuffer.delete(0, GameScreen2.messageBuffer.length());
         GameScreen2.messageBuffer.append(spritePrefix);
         GameScreen2.messageBuffer.append(Integer.toString(this.spriteId));
         GameScreen2.messageBuffer.append(nameSeparator);
         GameScreen2.messageBuffer.append(Integer.toString(1));
         GameScreen2.lastMessage = null;
         GameScreen2.lastMessage = GameScreen2.messageBuffer.toString();
         this.animSets[4] = Sprite.get(GameScreen2.lastMessage, true);
         GameScreen2.messageBuffer.delete(0, GameScreen2.messageBuffer.length());
         GameScreen2.messageBuffer.append(spritePrefix);
         GameScreen2.messageBuffer.append(Integer.toString(this.spriteId));
         GameScreen2.messageBuffer.append(nameSeparator);
         GameScreen2.messageBuffer.append(Integer.toString(2));
         GameScreen2.lastMessage = null;
         GameScreen2.lastMessage = GameScreen2.messageBuffer.toString();
         this.animSets[5] = Sprite.get(GameScreen2.lastMessage, true);
         GameScreen2.messageBuffer.delete(0, GameScreen2.messageBuffer.length());
         GameScreen2.messageBuffer.append(spritePrefix);
         GameScreen2.messageBuffer.append(Integer.toString(this.spriteId));
         GameScreen2.messageBuffer.append(nameSeparator);
         GameScreen2.messageBuffer.append(Integer.toString(4));
         GameScreen2.lastMessage = null;
         GameScreen2.lastMessage = GameScreen2.messageBuffer.toString();
         this.animSets[0] = Sprite.get(GameScreen2.lastMessage, true);
         GameScreen2.messageBuffer.delete(0, GameScreen2.messageBuffer.length());
         GameScreen2.messageBuffer.append(spritePrefix);
         GameScreen2.messageBuffer.append(Integer.toString(this.spriteId));
         GameScreen2.messageBuffer.append(nameSeparator);
         GameScreen2.messageBuffer.append(Integer.toString(5));
         GameScreen2.lastMessage = null;
         GameScreen2.lastMessage = GameScreen2.messageBuffer.toString();
         this.animSets[1] = Sprite.get(GameScreen2.lastMessage, true);
         GameScreen2.messageBuffer.delete(0, GameScreen2.messageBuffer.length());
         GameScreen2.messageBuffer.append(spritePrefix);
         GameScreen2.messageBuffer.append(Integer.toString(this.spriteId));
         GameScreen2.messageBuffer.append(nameSeparator);
         GameScreen2.messageBuffer.append(Integer.toString(6));
         GameScreen2.lastMessage = null;
         GameScreen2.lastMessage = GameScreen2.messageBuffer.toString();
         this.animSets[2] = Sprite.get(GameScreen2.lastMessage, true);
      }

      this.selectAnim();
      // Remembered so the next reload can tell whether the cached sheet is still in the right
      // variant.
      this.lastVariant = this.variant;
   }

   /**
    * Replaces animSets without touching currentAnim. Team 0 gets eight frames, wr<spriteId>_0 to
    * _7, in its own variant, while every other team gets five, m<spriteId>_0 to _4, in variant 0.
    * Afterwards Sprite.cache is replaced by an empty table.
    */
   final void loadAnimSetsForState() {
      if (this.team == 0) {
         String prefix = "wr";
         GameScreen2.messageBuffer.delete(0, GameScreen2.messageBuffer.length());
         GameScreen2.messageBuffer.append(prefix);
         GameScreen2.messageBuffer.append(Integer.toString(this.spriteId));
         GameScreen2.lastMessage = null;
         Sprite.load(GameScreen2.lastMessage = GameScreen2.messageBuffer.toString(), null, false, this.variant);
         this.animSets = new Sprite[8];
         int count = this.animSets.length;

         for(int index = 0; index < count; ++index) {
            GameScreen2.messageBuffer.delete(0, GameScreen2.messageBuffer.length());
            GameScreen2.messageBuffer.append(prefix);
            GameScreen2.messageBuffer.append(Integer.toString(this.spriteId));
            GameScreen2.messageBuffer.append(nameSeparator);
            GameScreen2.messageBuffer.append(Integer.toString(index));
            GameScreen2.lastMessage = null;
            GameScreen2.lastMessage = GameScreen2.messageBuffer.toString();
            this.animSets[index] = Sprite.get(GameScreen2.lastMessage, true);
         }
      } else {
         String prefix = "m";
         GameScreen2.messageBuffer.delete(0, GameScreen2.messageBuffer.length());
         GameScreen2.messageBuffer.append(prefix);
         GameScreen2.messageBuffer.append(Integer.toString(this.spriteId));
         GameScreen2.lastMessage = null;
         Sprite.load(GameScreen2.lastMessage = GameScreen2.messageBuffer.toString(), null, false, (byte)0);
         this.animSets = new Sprite[5];
         int count = this.animSets.length;

         for(int index = 0; index < count; ++index) {
            GameScreen2.messageBuffer.delete(0, GameScreen2.messageBuffer.length());
            GameScreen2.messageBuffer.append(prefix);
            GameScreen2.messageBuffer.append(Integer.toString(this.spriteId));
            GameScreen2.messageBuffer.append(nameSeparator);
            GameScreen2.messageBuffer.append(Integer.toString(index));
            GameScreen2.lastMessage = null;
            GameScreen2.lastMessage = GameScreen2.messageBuffer.toString();
            this.animSets[index] = Sprite.get(GameScreen2.lastMessage, true);
         }
      }

      resetSpriteCache();
   }

   /**
    * Only for level up to 80, and stats[0] is not read. maxHp is stats[2]*8, maxMpStat (also
    * the mp cap) is stats[3]*6, and evade is stats[3]*3. For {_, 10, 5, 4, 7}: maxHp 40,
    * maxMpStat and mp 24, evade 12, luck 4. hp and mp start full.
    */
   final void applyStats(byte[] stats) {
      if (this.level <= 80) {
         this.strength = (short)stats[1];
         this.agility = (short)stats[2];
         this.skill = (short)stats[3];
         this.speed = (short)stats[4];
         this.maxHpStat = (short)(stats[2] << 3);
         this.hp = this.getMaxHp();
         this.maxMpStat = (short)(stats[3] * 6);
         this.mp = this.maxMpStat;
         this.baseAttack = this.strength;
         this.baseDefense = this.agility;
         this.evade = (short)(stats[3] * 3);
         this.luck = (short)stats[3];
      }
   }

   /**
    * Returns 4L² + 16L. Level 3 gives (12 + 8) * 3 + 24 = 84, level 10 gives 480 + 80 = 560, and a
    * level of 0 or below gives 0.
    */
   static int calcExp(int level) {
      if (level <= 0) {
         return 0;
      }
      return ((level << 2) + 8) * level + (level << 1 << 2);
   }

   /**
    * Swaps Sprite.cache for a new empty table, clearing the old one first when it exists.
    */
   private static void resetSpriteCache() {
      if (Sprite.cache != null) {
         Sprite.cache.clear();
         Sprite.cache = null;
      }

      Sprite.cache = new Hashtable();
   }

   /**
    * Picks the walk frame for the current direction, lets setAnimState swap in the facing frame,
    * rewinds to frame 0 and places the sprite on its cell. Whether or not sprites exist, it ends
    * in state 0 with nextInCell cleared, which cuts off any units that were chained behind this
    * one.
    */
   private void selectAnim() {
      if (this.animSets != null) {
         resetSpriteCache();
         if (this.direction == 3) {
            this.currentAnim = this.animSets[2];
            this.currentAnim.flipped = true;
         } else {
            this.currentAnim = this.animSets[this.direction];
            this.currentAnim.flipped = false;
         }

         this.setAnimState(this.direction);
         this.currentAnim.setFrame((byte)0);
      }

      if (this.currentAnim != null) {
         this.updateScreenPos();
      }

      this.actionState = 0;
      this.nextInCell = null;
   }

   /**
    * Fills the first empty (0) slot with skillId and gives that slot level 1 if its level is 0. An
    * id of 0 or below, an id already present or a full list changes nothing. The scan stops at the
    * first empty slot, so ids after a gap are not checked for duplicates.
    */
   final void addSkill(byte skillId) {
      if (skillId > 0) {
         int count = this.skillIds.length;

         for(int index = 0; index < count; ++index) {
            if (this.skillIds[index] == skillId) {
               return;
            }

            if (this.skillIds[index] == 0) {
               this.skillIds[index] = skillId;
               if (this.skillLevelList[index] == 0) {
                  this.skillLevelList[index] = 1;
               }

               return;
            }
         }

      }
   }

   /**
    * Removes the first match by shifting later ids left and zeroing the last slot, which keeps ids
    * packed at the front as countSkills expects. Only skillIds moves; skillLevelList keeps its
    * entries at their old positions. Without a match nothing changes.
    */
   final void removeSkill(byte skillId) {
      int count = this.skillIds.length;

      for(int index = 0; index < count; ++index) {
         if (this.skillIds[index] == skillId) {
            int last = this.skillIds.length - 1;

            for(int shift = index; shift < last; ++shift) {
               this.skillIds[shift] = this.skillIds[shift + 1];
            }

            this.skillIds[this.skillIds.length - 1] = 0;
            return;
         }
      }

   }

   /**
    * Returns the entry of skillLevelList at the index where skillId sits in skillIds, or -1 when
    * the id is absent.
    */
   final byte getSkillLevel(byte skillId) {
      int count = this.skillIds.length;

      for(int index = 0; index < count; ++index) {
         if (this.skillIds[index] == skillId) {
            return this.skillLevelList[index];
         }
      }

      return -1;
   }

   /**
    * Builds from bqr<id>. Team 0 in mapIndex 12 uses set 4 instead of the unit id.
    */
   final Sprite createHitAnim(byte frame) {
      int setId = this.unitId;
      if (this.team == 0 && gameCanvas.mapIndex == 12) {
         setId = 4;
      }

      String prefix = "bqr";
      GameScreen2.messageBuffer.delete(0, GameScreen2.messageBuffer.length());
      GameScreen2.messageBuffer.append(prefix);
      GameScreen2.messageBuffer.append(Integer.toString(setId));
      GameScreen2.lastMessage = null;
      Sprite.load(GameScreen2.lastMessage = GameScreen2.messageBuffer.toString(), null, true, (byte)0);
      GameScreen2.messageBuffer.delete(0, GameScreen2.messageBuffer.length());
      GameScreen2.messageBuffer.append(prefix);
      GameScreen2.messageBuffer.append(Integer.toString(setId));
      GameScreen2.messageBuffer.append(nameSeparator);
      GameScreen2.messageBuffer.append(Integer.toString(frame));
      GameScreen2.lastMessage = null;
      // Loads the whole sheet, then fetches frame bqr<setId>_<frame>.
      return Sprite.get(GameScreen2.lastMessage = GameScreen2.messageBuffer.toString(), false);
   }

   /**
    * pixelX is the middle of the cell and pixelY its top edge. drawUnit adds tileHeight when
    * painting, so sprites stand on the cell's bottom edge. For 16 px tiles the fast path gives the
    * same result as the general one.
    */
   final void updateScreenPos() {
      // fast path for 16x16 tiles
      if (TileMap.tileWidth == 16 && TileMap.tileHeight == 16) {
         this.pixelX = (this.gridX << 4) + (TileMap.tileWidth >> 1);
         this.pixelY = this.gridY << 4;
         return;
      }

      // Tile's left edge plus half a tile: gridX 3 at tileWidth 20 gives 70.
      this.pixelX = this.gridX * TileMap.tileWidth + (TileMap.tileWidth >> 1);
      this.pixelY = this.gridY * TileMap.tileHeight;
   }

   /**
    * Walks to the end of the chain recursively and links unit there, so units in one cell keep
    * their arrival order.
    */
   private void appendToCell(Unit unit) {
      if (this.nextInCell != null) {
         this.nextInCell.appendToCell(unit);
         return;
      }

      this.nextInCell = unit;
   }

   /**
    * Returns the chain starting at current with target unlinked; target's own nextInCell is left
    * as it was. target must be in the chain, since the recursion follows current.nextInCell until
    * it meets target.
    */
   private Unit removeFromChain(Unit current, Unit target) {
      if (current != target) {
         current.nextInCell = this.removeFromChain(current.nextInCell, target);
         return current;
      }

      return target.nextInCell;
   }

   /**
    * Starts a new ready cycle, which releases the 1001 hold in updateAllUnits.
    */
   final void resetActionState() {
      this.readyGauge = 0;
      this.actionState = 0;
   }

   /**
    * Key codes 1, 2, 4 and 8 stand for directions 0..3, and 16 acts on the faced cell. Team 0
    * first turns to a new direction and moves only on a later press while already facing it; other
    * teams step at once when the cell is free. After every direction key the faced target is
    * refreshed.
    */
   final void handleAction(int key) {
      if (key == 1) {
         if (this.team != 0 && this.canMoveTo(0) || this.direction == 0 && this.canMoveTo(0)) {
            this.startMoveTo(0);
            this.followWithCamera();
         } else {
            this.setAnimState(0);
         }

         this.updateFacedTarget();
      } else if (key == 2) {
         if (this.team != 0 && this.canMoveTo(1) || this.direction == 1 && this.canMoveTo(1)) {
            this.startMoveTo(1);
            this.followWithCamera();
         } else {
            this.setAnimState(1);
         }

         this.updateFacedTarget();
      } else if (key == 4) {
         if (this.team != 0 && this.canMoveTo(2) || this.direction == 2 && this.canMoveTo(2)) {
            this.startMoveTo(2);
            this.followWithCamera();
         } else {
            this.setAnimState(2);
         }

         this.updateFacedTarget();
      } else if (key == 8) {
         if (this.team != 0 && this.canMoveTo(3) || this.direction == 3 && this.canMoveTo(3)) {
            this.startMoveTo(3);
            this.followWithCamera();
         } else {
            this.setAnimState(3);
         }

         this.updateFacedTarget();
      } else if (key == 16) {
         // The act key looks one cell ahead. A cell off the map leaves cell null and runs the
         // events just as an empty cell does.
         int x = this.gridX;
         int y = this.gridY;
         Unit cell = null;
         switch(this.direction) {
         case 0:
            if (--y >= 0) {
               cell = unitGrid[y][x];
            }
            break;
         case 1:
            ++y;
            if (y != TileMap.mapHeight) {
               cell = unitGrid[y][x];
            }
            break;
         case 2:
            if (--x >= 0) {
               cell = unitGrid[y][x];
            }
            break;
         case 3:
            ++x;
            if (x != TileMap.mapWidth) {
               cell = unitGrid[y][x];
            }
            break;
         default:
            break;
         }

         if (cell != null) {
            Unit enemy;
            // first enemy in the facing cell's chain
            for(enemy = null; cell != null && enemy == null; cell = cell.nextInCell) {
               enemy = cell.team == 1 && cell.blockType != -2 ? cell : null;
            }

            // An occupied cell without a team 1 unit other than -2 ones runs no events.
            if (enemy != null) {
               this.targetUnit = enemy;
               MapScript.runEvents((byte)1);
            }
         } else {
            MapScript.runEvents((byte)1);
         }

         GameDisplay.clearKeyAction();
      }

   }

   /**
    * Unlike the act key, this checks only the head unit of the faced cell. Skipped once
    * GameScreen2.disposed is set.
    */
   private void updateFacedTarget() {
      if (!GameScreen2.disposed) {
         int x = this.gridX;
         int y = this.gridY;
         Unit cell = null;
         targetFound = false;
         this.targetUnit = null;
         switch(this.direction) {
         case 0:
            if (--y >= 0) {
               cell = unitGrid[y][x];
            }
            break;
         case 1:
            ++y;
            if (y != TileMap.mapHeight) {
               cell = unitGrid[y][x];
            }
            break;
         case 2:
            if (--x >= 0) {
               cell = unitGrid[y][x];
            }
            break;
         case 3:
            ++x;
            if (x != TileMap.mapWidth) {
               cell = unitGrid[y][x];
            }
            break;
         default:
            break;
         }

         if (cell != null && cell.team == 1) {
            this.targetUnit = cell;
            targetFound = true;
            GameDisplay.playUiResource(targetName = this.targetUnit.unitName);
         }
      }

   }

   /**
    * Moving up or left, the camera scrolls by moveStep only when the new camera position fits the
    * map and the unit is not already below or right of the centre; otherwise offsetY or offsetX
    * absorbs the step. Down and right mirror this. With offsetY 8 and a step up of 4, for example,
    * the camera holds still and offsetY drops to 4.
    */
   final void followWithCamera() {
      int savedStep = this.moveStep;
      int target;
      if (this.direction == 0) {
         target = GameScreen2.cameraY - this.moveStep;
         if (gameMap.fitsY(target) && this.offsetY <= 0) {
            TileMap.scrollTo(GameScreen2.cameraX, target);
         } else {
            this.offsetY -= this.moveStep;
         }
      } else if (this.direction == 1) {
         target = GameScreen2.cameraY + this.moveStep;
         if (gameMap.fitsY(target) && this.offsetY >= 0) {
            TileMap.scrollTo(GameScreen2.cameraX, target);
         } else {
            this.offsetY += this.moveStep;
         }
      } else if (this.direction == 2) {
         target = GameScreen2.cameraX - this.moveStep;
         if (gameMap.fitsX(target) && this.offsetX <= 0) {
            TileMap.scrollTo(target, GameScreen2.cameraY);
         } else {
            this.offsetX -= this.moveStep;
         }
      } else if (this.direction == 3) {
         target = GameScreen2.cameraX + this.moveStep;
         if (gameMap.fitsX(target) && this.offsetX >= 0) {
            TileMap.scrollTo(target, GameScreen2.cameraY);
         } else {
            this.offsetX += this.moveStep;
         }
      }

      this.moveStep = savedStep;
   }

   /**
    * Player units only. Bars scale to half the screen: screenWidth 240 with hp 30 of 40 gives 90
    * px, since the <<10 and >>10 cancel. maxHp and maxMpStat must be non-zero.
    */
   final void updateHudText() {
      if (this.team == 0) {
         short maxHp = this.getMaxHp();
         short maxMp = this.maxMpStat;
         if (this.hp < 0) {
            this.hp = 0;
         }

         // Text and bar are rebuilt only when the value differs from the one seen on the previous
         // call.
         if (this.hp != this.lastHp) {
            GameScreen2.messageBuffer.delete(0, GameScreen2.messageBuffer.length());
            GameScreen2.messageBuffer.append(Integer.toString(this.hp));
            GameScreen2.messageBuffer.append("/");
            GameScreen2.messageBuffer.append(Integer.toString(maxHp));
            this.hpText = null;
            this.hpText = GameScreen2.messageBuffer.toString();
            this.hpTextX = 2;
            this.hpBarWidth = (short)(((GameScreen2.screenWidth >> 1) * this.hp << 10) / maxHp >> 10);
         }

         if (this.mp != this.lastMp) {
            GameScreen2.messageBuffer.delete(0, GameScreen2.messageBuffer.length());
            GameScreen2.messageBuffer.append(Integer.toString(this.mp));
            GameScreen2.messageBuffer.append("/");
            GameScreen2.messageBuffer.append(Integer.toString(maxMp));
            this.mpText = null;
            this.mpText = GameScreen2.messageBuffer.toString();
            // Right-aligns the text with a 2 px margin, at 12 px per character. The text 5/24 is
            // 48 px wide, so at screenWidth 240 it starts at x 190.
            this.mpTextX = GameScreen2.screenWidth - ((this.mpText.length() << 3) + (this.mpText.length() << 2)) - 2;
            this.mpBarWidth = (short)(((GameScreen2.screenWidth >> 1) * this.mp << 10) / maxMp >> 10);
         }

         this.lastHp = this.hp;
         this.lastMp = this.mp;
      }

   }

   /**
    * Adds 5 hp and 5 mp per call, plus the hpGain and mpGain of the slot-0 item from getEquipped.
    */
   final void updateHudFlags() {
      this.hpChanged = false;
      this.mpChanged = false;
      if (this.team == 0) {
         this.hpGainRate = 5;
         this.mpGainRate = 5;
         EquipTemplate equipped;
         if ((equipped = gameCanvas.getEquipped(this.unitId, 0)) != null) {
            this.hpGainRate += equipped.getHpGain();
            this.mpGainRate += equipped.getMpGain();
         }

         // changeHp returns how far hp really moved, so the flag stays clear at full hp or while
         // state 60 is set.
         if (this.changeHp(this.hpGainRate) != 0) {
            this.hpChanged = true;
         }

         if (this.changeMp(this.mpGainRate) != 0) {
            this.mpChanged = true;
         }

         this.updateHudText();
      }

   }

   final short getMaxHp() {
      return this.maxHpStat;
   }

   /**
    * Returns maxMpStat, which is also the mp cap.
    */
   final short getMaxMp() {
      return this.maxMpStat;
   }

   /**
    * Team 0 adds the total attack of the item in equipment slot 1; other teams use baseAttack
    * alone. The sum is narrowed to a short.
    */
   final short getAttackPower() {
      short base = this.baseAttack;
      short bonus = 0;
      EquipTemplate equipped;
      if (this.team == 0 && (equipped = gameCanvas.getEquipped(this.unitId, 1)) != null) {
         bonus = equipped.getTotalAttack();
      }

      return (short)(base + bonus);
   }

   /**
    * Team 0 adds the defense of the slot-0 item, the same slot that updateHudFlags reads for
    * regeneration.
    */
   final short getDefense() {
      short base = this.baseDefense;
      short bonus = 0;
      EquipTemplate equipped;
      if (this.team == 0 && (equipped = gameCanvas.getEquipped(this.unitId, 0)) != null) {
         bonus = equipped.getDefense();
      }

      return (short)(base + bonus);
   }

   final short getSpeed() {
      return this.speed;
   }

   /**
    * Runs one tick of whatever actionState selects. Most branches advance frames on their own
    * timers and, when their animation or motion completes, hand back to state 0 or call
    * finishAction. State 0 is where queued and random moves begin.
    */
   void updateAnimation() {
      // State 93 plays at 120 ms per frame until the sprite reports that it has finished, then
      // shows the idle pose.
      if (this.actionState == 93) {
         this.advanceAnimFrameTimed(120);
         if (this.currentAnim.isFinished()) {
            this.returnToIdle();
         }
      } else if (this.actionState == 92) {
         // State 92 is the jump, stepped every 30 ms.
         long now;
         boolean due;
         if ((now = System.currentTimeMillis()) - this.lastFrameTime >= 30L) {
            this.lastFrameTime = now;
            due = true;
         } else {
            due = false;
         }

         if (due) {
            switch(this.jumpPhase) {
            case 0:
               // Phase 0 slides left 16 px per tick until the sprite reaches x 0.
               this.pixelX -= 16;
               if (this.pixelX <= 0) {
                  this.pixelX = 0;
                  this.jumpPhase = 1;
                  return;
               }
               break;
            case 1:
               // Each rising tick moves jumpStep right and jumpHeight up, then the height shrinks
               // by 1. Starting from 12, the climb totals 12 + 11 + … + 1 = 78 px in jumpOffset.
               // The unit turns to falling once x reaches half of jumpTargetX, drifting right at
               // zero height if the climb has already run out.
               this.pixelX += this.jumpStep;
               this.pixelY -= this.jumpHeight;
               this.jumpOffset += this.jumpHeight;
               if (this.pixelX >= this.jumpTargetX >> 1) {
                  this.jumpPhase = 2;
                  return;
               }

               if (--this.jumpHeight <= 0) {
                  this.jumpHeight = 0;
                  return;
               }
               break;
            case 2:
               // While falling, x keeps moving toward jumpTargetX and the fall speed grows by 1
               // per tick. The speed is trimmed so the drop ends exactly where jumpOffset reaches
               // 0, and landing starts a final bounce of step 3.
               if (this.pixelX < this.jumpTargetX) {
                  this.pixelX += this.jumpStep;
               }

               this.pixelY += this.jumpHeight;
               this.jumpOffset -= this.jumpHeight;
               if (this.jumpOffset > 0) {
                  if (this.jumpOffset - this.jumpHeight - 1 >= 0) {
                     ++this.jumpHeight;
                     return;
                  }

                  this.jumpHeight = this.jumpOffset;
                  return;
               }

               this.jumpPhase = 3;
               this.jumpHeight = 0;
               this.jumpOffset = 0;
               this.startBounce(3, true);
               break;
            default:
               break;
            }
         }
      } else if (this.actionState == 91) {
         // Bounce. While rising, the unit moves up by bounceSpeed and adds it to bounceHeight as
         // bounceSpeed counts down to 0. While falling, the speed grows by 1 px per tick and the
         // last step is cut so the fall equals the rise. startBounce(9) rises 9+8+…+1 = 45 px and
         // falls 0+1+…+8, then 9, also 45 px.
         if (this.bounceRising) {
            this.bounceHeight += this.bounceSpeed;
            this.pixelY -= this.bounceSpeed;
            if (--this.bounceSpeed < 0) {
               this.bounceSpeed = 0;
               this.bounceRising = false;
            }
         } else {
            this.pixelY += this.bounceSpeed;
            this.bounceHeight -= this.bounceSpeed;
            // Back at the start height. Without lastBounce a second bounce of step 3 (6 px)
            // follows, and only that second bounce calls finishAction.
            if (this.bounceHeight <= 0) {
               this.bounceSpeed = -1;
               if (!this.lastBounce) {
                  this.startBounce(3, true);
                  return;
               }

               this.finishAction();
               this.bounceHeight = 0;
               return;
            }

            if (this.bounceHeight - this.bounceSpeed - 1 >= 0) {
               ++this.bounceSpeed;
               return;
            }

            this.bounceSpeed = this.bounceHeight;
         }
      } else if (this.actionState == 10) {
         // State 10 is a step in progress.
         this.stepMove();
      } else if (this.actionState == 80) {
         // States 80 and 94 play a one-shot animation at 90 ms per frame. On its last frame the
         // unit returns to state 0 with one play fewer owed.
         this.advanceAnimFrameTimed(90);
         if (this.currentAnim.frame == (byte)(this.currentAnim.frameCount - 1)) {
            this.hasMoved = true;
            this.returning = true;
            this.actionState = 0;
            --this.moveCount;
         }
      } else if (this.actionState == 94) {
         this.advanceAnimFrameTimed(90);
         if (this.currentAnim.frame == (byte)(this.currentAnim.frameCount - 1)) {
            this.hasMoved = true;
            this.returning = true;
            this.actionState = 0;
            --this.moveCount;
         }
      } else if (this.actionState == 0) {
         // A play still owed restarts state 80 from frame 0.
         if (this.moveCount > 0) {
            this.actionState = 80;
            this.currentAnim.frame = 0;
            return;
         }

         // Only forced moves, team 1 units that may move and team 3 units run the queue; any other
         // unit just settles into its idle pose.
         if (!this.forcedMove && (this.team != 1 || !this.canMove) && this.team != 3) {
            if (!this.returning) {
               this.returnToIdle();
            }
         } else if (this.waitTicks > 0) {
            --this.waitTicks;
         } else if (this.actionQueue.isEmpty()) {
            // When the queue runs dry, a forced move ends facing forcedDirection; otherwise a new
            // random move is queued.
            if (this.forcedMove) {
               this.forcedMove = false;
               this.setAnimState(this.forcedDirection);
               this.returnToIdle();
            } else {
               this.returnToIdle();
               this.chooseRandomMove();
            }
         } else {
            byte step;
            // -1 in the queue is followed by a wait length
            if ((step = ((Byte)this.actionQueue.dequeue()).byteValue()) != -1) {
               // The entry is consumed even when the cell is blocked, so a blocked step is dropped
               // rather than retried.
               if (this.forcedMove || this.canMoveTo(step)) {
                  this.startMoveTo(step);
                  this.stepMove();
               }
            } else {
               this.waitTicks = ((Byte)this.actionQueue.dequeue()).byteValue();
            }
         }

         // The idle pose animates every 260 ms until a one-shot play has completed.
         if (this.returning && !this.hasMoved) {
            this.tickAnimTimer();
         }
      } else if (this.actionState == 30) {
         // State 30 plays a skill animation at 90 ms per frame. Since advanceAnimFrame does not
         // wrap, the animation ends when frame reaches frameCount. Team 0 then holds slot 2 under
         // any non-zero effect other than 3 and 4, and slot 0 otherwise, looping in state 40.
         this.advanceAnimFrame();
         if (this.currentAnim.frame == this.currentAnim.frameCount) {
            if (this.team == 0 && (this.effectType == 2 || this.effectType == 1)) {
               this.currentAnim = this.animSets[2];
            } else if (this.team == 0 && (this.effectType == 3 || this.effectType == 4)) {
               this.currentAnim = this.animSets[0];
            } else if (this.team == 0 && this.effectType != 0) {
               this.currentAnim = this.animSets[2];
            } else {
               this.currentAnim = this.animSets[0];
            }

            this.currentAnim.setFrame((byte)0);
            this.actionState = 40;
         }
      } else if (this.actionState == 40) {
         this.tickAnimTimer();
      } else if (this.actionState == 50) {
         // State 50 is the team 0 recoil. Frames 1 and 2 push 1 px each one way and frames 3 and 4
         // pull back, with the sign set by team, so x ends where it began. The recoil ends through
         // finishAction.
         if (this.advanceAnimFrameTimed(90)) {
            switch(this.currentAnim.frame) {
            case 1:
            case 2:
               if (this.team != 0) {
                  --this.pixelX;
               } else {
                  ++this.pixelX;
               }
               break;
            case 3:
            case 4:
               if (this.team == 0) {
                  --this.pixelX;
               } else {
                  ++this.pixelX;
               }
               break;
            default:
               break;
            }
         }

         if (this.currentAnim.frame == this.currentAnim.frameCount) {
            this.finishAction();
         }
      } else if (this.actionState == 70) {
         // State 70 plays the attack animation to its end, then returns to slot 0 and state 0.
         this.advanceAnimFrame();
         if (this.currentAnim.frame == this.currentAnim.frameCount) {
            this.currentAnim = this.animSets[0];
            this.actionState = 0;
            this.currentAnim.setFrame((byte)0);
         }
      } else if ((this.actionState == 1 || this.actionState == 2 || this.actionState == 3 || this.actionState == 4) && this.effectTimeLeft <= 0L) {
         this.clearEffect();
      }

   }

   /**
    * Does nothing while gameCanvas.running is set. A -2 unit calls GameScreen2.applyUnitOrder with
    * spawnY until the cell five columns to its right lies inside the grid and within gridWidth of
    * spawnX, then five steps in direction 3 are queued.
    */
   final void chooseRandomMove() {
      if (gameCanvas.running) {
         return;
      }

      if (this.blockType == -2) {
         int targetX;
         while(Math.abs((targetX = this.gridX + 5) - this.spawnX) > gridWidth || targetX <= 0 || targetX >= gridWidth) {
            GameScreen2.applyUnitOrder((byte)this.unitId, (byte)0, (byte)this.spawnY);
         }

         for(int index = 0; index < 5; ++index) {
            this.actionQueue.enqueue(new Byte((byte)3));
         }

         return;
      }

      int roll;
      // roll is 0..9. A 9 queues a wait of 100 ticks, and any other roll is used as the first
      // direction tried.
      if ((roll = Math.abs(random.nextInt() % 10)) >= 9) {
         this.actionQueue.enqueue(new Byte((byte)-1));
         this.actionQueue.enqueue(new Byte((byte)100));
         return;
      }

      byte dir = (byte)roll;

      while(true) {
         int x = this.gridX;
         int y = this.gridY;
         if (dir == 0) {
            --y;
         } else if (dir == 1) {
            ++y;
         } else if (dir == 2) {
            --x;
         } else if (dir == 3) {
            ++x;
         }

         // The first cell in that direction must stay within 5 cells of spawn, or a new direction
         // from 0..3 is drawn.
         if (Math.abs(x - this.spawnX) <= 5 && Math.abs(y - this.spawnY) <= 5) {
            // A step count of 0..4 is redrawn until the end cell lies within 5 cells of spawn and
            // inside the grid, away from row and column 0. A count of 0 queues nothing.
            int steps = Math.abs(random.nextInt() % 5);

            while(true) {
               int endX = this.gridX;
               int endY = this.gridY;
               if (dir == 0) {
                  endY -= steps;
               } else if (dir == 1) {
                  endY += steps;
               } else if (dir == 2) {
                  endX -= steps;
               } else if (dir == 3) {
                  endX += steps;
               }

               if (Math.abs(endX - this.spawnX) <= 5 && Math.abs(endY - this.spawnY) <= 5 && endX > 0 && endX < gridWidth && endY > 0 && endY < gridHeight) {
                  for(int index = 0; index < steps; ++index) {
                     this.actionQueue.enqueue(new Byte(dir));
                  }

                  return;
               }

               steps = Math.abs(random.nextInt() % 5);
            }
         }

         dir = (byte)Math.abs(random.nextInt() % 4);
      }
   }

   /**
    * Checks the cell one step in dir against the grid edge first. After that it looks only at the
    * head unit of that cell, never at the units chained behind it.
    */
   final boolean canMoveTo(int dir) {
      int x = this.gridX;
      int y = this.gridY;
      if (dir == 0) {
         if (--y < 0) {
            return false;
         }
      } else if (dir == 1) {
         ++y;
         if (y >= gridHeight) {
            return false;
         }
      } else if (dir == 2) {
         if (--x < 0) {
            return false;
         }
      } else if (dir == 3) {
         ++x;
         if (x >= gridWidth) {
            return false;
         }
      }

      // Team 0 may always enter a cell headed by a team 3 unit, or by a team 1 unit with blockType
      // -3. Otherwise blockMap, negative terrain and any head other than a -2 unit block it.
      if (this.team == 0) {
         if (unitGrid[y][x] != null) {
            if (unitGrid[y][x].team == 3) {
               return true;
            }

            if (unitGrid[y][x].team == 1 && unitGrid[y][x].blockType == -3) {
               return true;
            }
         }

         if (blockMap != null) {
            if (blockMap[y][x] < 0) {
               return false;
            }

            if (unitGrid[y][x] != null && this.team != unitGrid[y][x].team && unitGrid[y][x].blockType != -2) {
               return false;
            }
         }

         if (terrainCost[y][x] < 0) {
            return false;
         }

         if (unitGrid[y][x] != null && unitGrid[y][x].blockType != -2) {
            return false;
         }

         return true;
      } else if (this.blockType == -2) {
         if (blockMap != null && blockMap[y][x] < 0) {
            return false;
         } else {
            return unitGrid[y][x] == null || unitGrid[y][x].blockType != -2;
         }
      } else {
         // Every other unit needs an empty cell with non-negative terrain and, when a blockMap
         // exists, a non-negative block entry.
         if (blockMap != null) {
            if (blockMap[y][x] < 0) {
               return false;
            }

            if (unitGrid[y][x] != null && this.team != unitGrid[y][x].team) {
               return false;
            }
         }

         if (terrainCost[y][x] < 0) {
            return false;
         } else {
            return unitGrid[y][x] == null;
         }
      }
   }

   /**
    * Among this class's loaders, only the eight-slot team 0 load in loadAnimSetsForState fills
    * slot 7. The animation then runs in state 70.
    */
   final void startAttackAnim() {
      this.currentAnim = this.animSets[7];
      this.actionState = 70;
   }

   /**
    * Ignored while a step is already running. Otherwise it turns to dir, picks the walk slot (slot
    * 2 flipped for direction 3) and resumes the walk from savedFrame; stepMove does the actual
    * movement.
    */
   final void startMoveTo(int dir) {
      if (this.actionState != 10) {
         this.actionState = 10;
         if (this.direction != dir) {
            this.setAnimState(dir);
         }

         if (this.direction == 3) {
            this.currentAnim = this.animSets[2];
            this.currentAnim.flipped = true;
         } else {
            this.currentAnim = this.animSets[this.direction];
            this.currentAnim.flipped = false;
         }

         this.returning = false;
         this.currentAnim.frame = this.savedFrame;
      }

   }

   /**
    * Adds amount, clamps hp to 1..max and returns the real change. hp 38 of 40 plus 5 gives 40 and
    * returns 2, while hp 5 minus 20 gives 1 and returns -4, so this never takes hp to 0. A unit in
    * state 60 is left untouched and gets 0.
    */
   final int changeHp(int amount) {
      if (this.actionState == 60) {
         return 0;
      } else {
         short before = this.hp;
         this.hp = (short)(this.hp + amount);
         short max = this.getMaxHp();
         if (this.hp > max) {
            this.hp = max;
         }

         if (this.hp <= 0) {
            this.hp = 1;
         }

         return this.hp - before;
      }
   }

   /**
    * mp is capped at maxMpStat but has no lower clamp.
    */
   final int changeMp(int amount) {
      // mp 20 of 24 plus 5 stores 24 and returns 4.
      if (this.actionState == 60) {
         return 0;
      } else {
         short before = this.mp;
         this.mp = (short)(this.mp + amount);
         short max = this.maxMpStat;
         if (this.mp > max) {
            this.mp = max;
         }

         return this.mp - before;
      }
   }

   /**
    * Same clamp pattern on pointsValue, with range 1..5000: 4990 plus 20 stores 5000 and returns
    * 10.
    */
   final int changeExp(int amount) {
      short before = this.pointsValue;
      this.pointsValue = (short)(this.pointsValue + amount);
      if (this.pointsValue > 5000) {
         this.pointsValue = 5000;
      }

      if (this.pointsValue <= 0) {
         this.pointsValue = 1;
      }

      return this.pointsValue - before;
   }

   /**
    * One movement tick. The grid cell is claimed on the first tick of a step (moveProgress equals
    * moveStep), so other units see the target tile as occupied while the sprite is still sliding.
    * The step ends once moveProgress reaches tileWidth: with width 16 and step 4 that takes 4
    * ticks. The sprite lands exactly on the tile only when moveStep divides the width.
    */
   final void stepMove() {
      this.moveProgress += this.moveStep;
      if (this.direction == 0) {
         this.pixelY -= this.moveStep;
         if (this.moveProgress == this.moveStep) {
            moveUnit(this, this.gridX, this.gridY - 1);
         }
      } else if (this.direction == 1) {
         this.pixelY += this.moveStep;
         if (this.moveProgress == this.moveStep) {
            moveUnit(this, this.gridX, this.gridY + 1);
         }
      } else if (this.direction == 2) {
         this.pixelX -= this.moveStep;
         if (this.moveProgress == this.moveStep) {
            moveUnit(this, this.gridX - 1, this.gridY);
         }
      } else if (this.direction == 3) {
         this.pixelX += this.moveStep;
         if (this.moveProgress == this.moveStep) {
            moveUnit(this, this.gridX + 1, this.gridY);
         }
      }

      long now;
      // lastFrameTime is shared by every frame timer in this class.
      if ((now = System.currentTimeMillis()) - this.lastFrameTime >= 90L) {
         this.lastFrameTime = now;
         this.currentAnim.advance();
      }

      // Wraps the walk cycle back to frame 0.
      if (this.currentAnim.frame >= this.currentAnim.frameCount) {
         this.currentAnim.frame = 0;
      }

      if (this.moveProgress >= TileMap.tileWidth) {
         // An ItemRecord that finishes a step sets gameCanvas.busy.
         if (this instanceof ItemRecord) {
            gameCanvas.busy = true;
         }

         this.actionState = 0;
         this.moveProgress = 0;
         // Stored so the next startMoveTo resumes the walk from this frame.
         this.savedFrame = this.currentAnim.frame;
      }

   }

   /**
    * Steps the frame at most once per 90 ms without wrapping, so callers detect the end as frame
    * == frameCount.
    */
   private void advanceAnimFrame() {
      long now;
      if ((now = System.currentTimeMillis()) - this.lastFrameTime >= 90L) {
         this.lastFrameTime = now;
         ++this.currentAnim.frame;
      }

   }

   /**
    * Same as advanceAnimFrame but with a given interval, returning whether the frame moved on this
    * call.
    */
   private boolean advanceAnimFrameTimed(int interval) {
      long now;
      if ((now = System.currentTimeMillis()) - this.lastFrameTime >= (long)interval) {
         this.lastFrameTime = now;
         ++this.currentAnim.frame;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Uses the sprite's own nextFrame every 260 ms, on a clock separate from the frame timers.
    */
   final void tickAnimTimer() {
      long now;
      if ((now = System.currentTimeMillis()) - this.lastTickTime >= 260L) {
         this.lastTickTime = now;
         this.currentAnim.nextFrame();
      }

   }

   /**
    * Records dir and, when an animation is already shown, switches from frame 0 to the facing
    * frame in slot dir+3 (slot 5 flipped for direction 3), falling back to the walk slot. The
    * one-shot frame set and hasMoved are cleared. With forceIdle set it only shows slot 0.
    */
   final void setAnimState(int dir) {
      if (forceIdle) {
         this.currentAnim = this.animSets[0];
      } else {
         this.hasMoved = false;
         this.animSet = null;
         this.direction = dir;
         if (this.currentAnim != null) {
            if (this.direction == 3) {
               if (this.animSets[this.direction + 2] != null) {
                  this.currentAnim = this.animSets[this.direction + 2];
                  this.currentAnim.flipped = true;
                  this.currentAnim.setFrame((byte)0);
               } else {
                  this.currentAnim = this.animSets[2];
                  this.currentAnim.flipped = true;
                  this.currentAnim.setFrame((byte)0);
               }
            } else if (this.animSets[this.direction + 3] != null) {
               this.currentAnim = this.animSets[this.direction + 3];
               this.currentAnim.flipped = false;
               this.currentAnim.setFrame((byte)0);
            } else {
               this.currentAnim = this.animSets[this.direction];
               this.currentAnim.flipped = false;
               this.currentAnim.setFrame((byte)0);
            }

         }
      }
   }

   /**
    * Team 0 uses slot 1 for skill type 5 and slot 2 for type 2, team 2 uses slots 4 and 3, and
    * everything else uses slot 0. State 30 then plays the animation once.
    */
   final void startSkillAnim(byte skillType) {
      if (this.team == 0 && skillType == 5) {
         this.currentAnim = this.animSets[1];
      } else if (this.team == 0 && skillType == 2) {
         this.currentAnim = this.animSets[2];
      } else if (this.team == 2 && skillType == 5) {
         this.currentAnim = this.animSets[4];
      } else if (this.team == 2 && skillType == 2) {
         this.currentAnim = this.animSets[3];
      } else {
         this.currentAnim = this.animSets[0];
      }

      this.currentAnim.setFrame((byte)0);
      this.actionState = 30;
   }

   /**
    * Prepares the text +amount drawn with gameCanvas.imgBack or gameCanvas.bImage. drawUnit shows
    * it only while no damage number is rising.
    */
   final void showGainText(int amount, boolean useBackDigits) {
      this.damageTimer = 0;
      this.gainTextOffset = 0;
      this.failTextOffset = 0;
      GameScreen2.messageBuffer.delete(0, GameScreen2.messageBuffer.length());
      GameScreen2.messageBuffer.append("+");
      GameScreen2.messageBuffer.append(Integer.toString(amount));
      this.gainText = null;
      this.gainText = GameScreen2.messageBuffer.toString();
      this.digitImage = null;
      if (useBackDigits) {
         this.digitImage = gameCanvas.imgBack;
      } else {
         this.digitImage = gameCanvas.bImage;
      }

      this.showingText = true;
   }

   /**
    * Starts the hit reaction. Team 0 recoils in state 50; other teams jump on a flagged first hit
    * and otherwise bounce from step 9 with a follow-up bounce. Every path ends in finishAction. A
    * miss still reacts but shows the fail text instead of a number. effect must be non-null on a
    * hit, since its type is read.
    */
   final void takeHit(int damage, ItemData2 effect, boolean hit) {
      if (this.team == 0) {
         this.currentAnim = this.animSets[1];
         this.actionState = 50;
      } else {
         this.currentAnim = this.animSets[1];
         if (this.firstHit) {
            this.startJump(12, 2);
            this.firstHit = false;
         } else {
            this.startBounce(9, false);
         }
      }

      this.currentAnim.setFrame((byte)0);
      if (hit) {
         if (damage != 0) {
            this.damageTimer = 0;
            this.gainTextOffset = 0;
            this.failTextOffset = 0;
            int count = this.hitSlotUsed.length;

            // Damage takes the first free number slot at step 1. With all five in use, the number
            // is not shown.
            for(int slot = 0; slot < count; ++slot) {
               if (this.hitSlotUsed[slot] == 0) {
                  this.hitSlotUsed[slot] = 1;
                  if (this.hitDamage[slot] == 0) {
                     this.hitDamage[slot] = damage;
                  }
                  break;
               }
            }

            this.digitImage = null;
            // The digit image follows the canvas's critical flag for the last attack.
            this.digitImage = gameCanvas.lastAttackCrit ? gameCanvas.criticalImage : gameCanvas.imgRight;
            this.showingText = true;
            this.hitRecover = 1;
            this.playingHitEffect = true;
            if (gameCanvas.ef23Effect != null) {
               gameCanvas.ef23Effect.setFrame((byte)0);
            }
         }

         if (effect.effectType != 0) {
            this.pendingEffect = effect;
         }
      } else {
         this.currentAnim = this.animSets[1];
         this.showingFail = true;
         this.gainTextOffset = 0;
         this.currentAnim.setFrame((byte)0);
      }

   }

   /**
    * Ends a hit reaction. At hp 0 or less the effect is cleared and the unit enters state 60: team
    * 0 shows slot 3, and other teams show slot 0 unless hitRecover is set. Otherwise team 0 shows
    * slot 2 under effect 1 or 2, all other cases show slot 0, and the unit returns to state 0.
    */
   final void finishAction() {
      if (this.hp <= 0) {
         if (this.effectType != 0) {
            this.clearEffect();
         }

         this.hp = 0;
         this.readyGauge = 0;
         this.updateHudText();
         this.actionState = 60;
         if (this.team == 0) {
            this.currentAnim = this.animSets[3];
         } else if (this.hitRecover == 0) {
            this.currentAnim = this.animSets[0];
         }

         this.currentAnim.setFrame((byte)0);
      } else {
         if (this.team == 0 && (this.effectType == 2 || this.effectType == 1)) {
            this.currentAnim = this.animSets[2];
         } else if (this.team == 0 && (this.effectType == 3 || this.effectType == 4)) {
            this.currentAnim = this.animSets[0];
         } else if (this.team == 0 && this.effectType != 0) {
            this.currentAnim = this.animSets[0];
         } else {
            this.currentAnim = this.animSets[0];
         }

         this.currentAnim.setFrame((byte)0);
         this.actionState = 0;
      }

      // A pending effect starts only if the unit is still alive, no effect is active and the
      // pending effect's type is not 60.
      if (this.pendingEffect != null && this.pendingEffect.effectType != 0 && this.actionState != 60) {
         byte newEffect = this.pendingEffect.effectType;
         if (this.effectType == 0 && newEffect != 60) {
            this.effectType = newEffect;
            // Temporary table that Sprite.load fills with the effect sheet's frames; it is read
            // once and then cleared.
            Hashtable loaded = new Hashtable();
            if (this.effectType == 1) {
               Sprite.load("ef100", loaded, false, (byte)0);
               this.effectAnim = (Sprite)loaded.get("ef100_0");
               if (this.team == 0) {
                  this.currentAnim = this.animSets[2];
                  this.currentAnim.setFrame((byte)0);
               }

               // A value of 0 keeps the previous per-tick damage, which starts at 10.
               if (this.pendingEffect.value != 0) {
                  this.damagePerTick = this.pendingEffect.value;
               }
            } else if (this.effectType == 2) {
               Sprite.load("ef101", loaded, false, (byte)0);
               this.effectAnim = (Sprite)loaded.get("ef101_0");
               if (this.team == 0) {
                  this.currentAnim = this.animSets[2];
                  this.currentAnim.setFrame((byte)0);
               }
            } else {
               // Other effect types draw the effect's own sprite.
               this.pendingEffect.loadSprite();
               this.effectAnim = this.pendingEffect.sprite;
            }

            loaded.clear();
            // Restarting this clock makes the effect timer count from now.
            this.lastAnimTime = System.currentTimeMillis();
            // updateAllUnits subtracts 1000 from effectTimeLeft each second, so duration is in
            // milliseconds.
            this.effectTimeLeft = this.pendingEffect.duration;
         }
      }

   }

   final void resetToIdle() {
      this.currentAnim = this.animSets[0];
      this.currentAnim.setFrame((byte)0);
      this.actionState = 0;
   }

   /**
    * Drops the active effect, and the pending effect together with its sprite reference. Team 0
    * goes back to slot 0 at frame 0. actionState is left unchanged.
    */
   final void clearEffect() {
      this.effectType = 0;
      this.effectAnim = null;
      if (this.pendingEffect != null) {
         this.pendingEffect.sprite = null;
         this.pendingEffect = null;
      }

      if (this.team == 0) {
         this.currentAnim = this.animSets[0];
         this.currentAnim.setFrame((byte)0);
      }

   }

   /**
    * Works like setAnimState but keeps direction: it rewinds the current sprite, then shows the
    * facing frame in slot dir+3 when present (slot 5 flipped for direction 3) and the walk slot
    * otherwise. returning is set only when a facing frame exists or forceIdle is on, so a unit
    * without facing frames gets this call again on every idle tick.
    */
   final void returnToIdle() {
      if (forceIdle) {
         this.currentAnim = this.animSets[0];
         this.returning = true;
         this.actionState = 0;
      } else if (this.currentAnim != null) {
         this.currentAnim.setFrame((byte)0);
         if (this.direction == 3) {
            if (this.animSets[this.direction + 2] != null) {
               this.currentAnim = this.animSets[this.direction + 2];
               this.currentAnim.flipped = true;
               this.returning = true;
            } else {
               this.currentAnim = this.animSets[2];
               this.currentAnim.flipped = true;
            }
         } else if (this.animSets[this.direction + 3] != null) {
            this.currentAnim = this.animSets[this.direction + 3];
            this.currentAnim.flipped = false;
            this.returning = true;
         } else {
            this.currentAnim = this.animSets[this.direction];
            this.currentAnim.flipped = false;
         }

      }
   }

   /**
    * Writes the fields in the order readState reads them. learnedFlags is written only for team 0,
    * and every list is written at its current length.
    */
   final void writeToStream(DataOutputStream stream) throws IOException {
      stream.writeByte(this.unitId);
      stream.writeByte(this.spriteId);
      stream.writeUTF(this.unitName);
      stream.writeByte(this.level);
      stream.writeByte(this.rank);
      stream.writeShort(this.maxHpStat);
      stream.writeShort(this.hp);
      stream.writeShort(this.maxMpStat);
      stream.writeShort(this.mp);
      stream.writeShort(this.baseAttack);
      stream.writeShort(this.baseDefense);
      stream.writeShort(this.evade);
      stream.writeShort(this.luck);
      stream.writeShort(this.strength);
      stream.writeShort(this.agility);
      stream.writeShort(this.speed);
      stream.writeShort(this.skill);
      stream.writeInt(this.experience);
      stream.writeShort(this.pointsValue);
      stream.writeByte(this.variant);
      stream.writeByte(this.gridX);
      stream.writeByte(this.gridY);
      stream.writeByte(this.direction);
      stream.writeByte(this.blockType);
      int count = this.skillIds.length;

      int index;
      for(index = 0; index < count; ++index) {
         stream.writeByte(this.skillIds[index]);
      }

      if (this.team == 0) {
         count = this.learnedFlags.length;

         for(index = 0; index < count; ++index) {
            stream.writeByte(this.learnedFlags[index]);
         }
      }

      count = this.skillLevelList.length;

      for(index = 0; index < count; ++index) {
         stream.writeByte(this.skillLevelList[index]);
      }

   }

   /**
    * team must be set beforehand, because it decides the array sizes. Team 0 gets 5 skill ids, 14
    * learned flags and 4 levels, team 2 gets 3 ids and 3 levels, and other teams keep the arrays
    * they already have. Spawn is set to the loaded cell.
    */
   final void readState(DataInputStream stream) throws IOException {
      this.unitId = stream.readByte();
      this.spriteId = stream.readByte();
      this.unitName = stream.readUTF();
      this.level = stream.readByte();
      this.rank = stream.readByte();
      this.maxHpStat = stream.readShort();
      this.hp = stream.readShort();
      this.maxMpStat = stream.readShort();
      this.mp = stream.readShort();
      this.baseAttack = stream.readShort();
      this.baseDefense = stream.readShort();
      this.evade = stream.readShort();
      this.luck = stream.readShort();
      this.strength = stream.readShort();
      this.agility = stream.readShort();
      this.speed = stream.readShort();
      this.skill = stream.readShort();
      this.experience = stream.readInt();
      this.pointsValue = stream.readShort();
      this.variant = stream.readByte();
      this.gridX = stream.readByte();
      this.gridY = stream.readByte();
      this.direction = stream.readByte();
      this.blockType = stream.readByte();
      this.spawnX = this.gridX;
      this.spawnY = this.gridY;
      if (this.team == 0) {
         this.skillIds = new byte[5];
         this.skillLevelList = new byte[4];
         this.learnedFlags = new byte[14];
      } else if (this.team == 2) {
         this.skillIds = new byte[3];
         this.skillLevelList = new byte[3];
      }

      int count = this.skillIds.length;

      int index;
      for(index = 0; index < count; ++index) {
         this.skillIds[index] = stream.readByte();
      }

      if (this.team == 0) {
         count = this.learnedFlags.length;

         for(index = 0; index < count; ++index) {
            this.learnedFlags[index] = stream.readByte();
         }
      }

      // The byte count comes from the old levels array, but the new array has 10 slots. Team 0
      // therefore reads 4 levels and leaves slots 4..9 at 0.
      count = this.skillLevelList.length;
      this.skillLevelList = new byte[10];

      for(index = 0; index < count; ++index) {
         this.skillLevelList[index] = stream.readByte();
      }

   }

   /**
    * Positions the hit effect that drawUnit paints while showDamage is set. drawUnit clears the
    * flag on the effect's last frame.
    */
   final void setPendingPos(int x, int y) {
      this.damageX = x;
      this.damageY = y;
      this.showDamage = true;
   }

   /**
    * Paints this unit and then the units chained behind it in the same cell, each at its own
    * position. In MainMenuScreen.busy mode the pixel positions are used directly as screen
    * positions; otherwise the camera position is subtracted.
    */
   final void drawUnit(Graphics graphics) {
      Unit unit = this;

      while(true) {
         int drawX;
         int drawY;
         if (MainMenuScreen.busy) {
            drawX = unit.pixelX;
            drawY = unit.pixelY;
         } else {
            drawX = unit.pixelX - GameScreen2.cameraX;
            drawY = unit.pixelY - GameScreen2.cameraY;
         }

         // A direction above 3 falls back to 0 once its animation reaches the last frame.
         if (unit.direction > 3 && unit.currentAnim.frame == unit.currentAnim.frameCount - 1) {
            unit.actionState = 0;
            unit.direction = 0;
            unit.setAnimState(unit.direction);
         }

         if (GameScreen2.autoBattle && unit.team != 0 && GameScreen2.bigLogo != null) {
            // Anchor 33 is HCENTER|BOTTOM, so the image sits centred under the unit. During a
            // bounce or jump it uses gridY * 16, so it stays on the ground.
            graphics.drawImage(GameScreen2.bigLogo, drawX, (unit.actionState != 92 && unit.actionState != 91 ? drawY : unit.gridY << 4) + TileMap.tileHeight + (TileMap.shaking ? TileMap.shakeOffset : 0), 33);
         }

         if (MainMenuScreen.busy && unit.team != 0 && MainMenuScreen.spriteSheet != null) {
            graphics.drawImage(MainMenuScreen.spriteSheet, drawX, (unit.actionState != 92 && unit.actionState != 91 ? drawY : unit.gridY << 4) + TileMap.tileHeight + (TileMap.shaking ? TileMap.shakeOffset : 0), 33);
         }

         if (unit.spriteId == 30) {
            unit.currentAnim.paintOffset(drawX, drawY + TileMap.tileHeight, graphics);
         } else {
            unit.currentAnim.paint(drawX, drawY + TileMap.tileHeight + (TileMap.shaking ? TileMap.shakeOffset : 0), graphics);
         }

         if (unit.showDamage) {
            if (MainMenuScreen.busy) {
               MainMenuScreen.currentSprite.paint(unit.damageX, unit.damageY, graphics);
               if (MainMenuScreen.currentSprite.frame == MainMenuScreen.currentSprite.frameCount - 1) {
                  unit.showDamage = false;
               }
            } else {
               gameCanvas.activeEffect.paint(unit.damageX - TileMap.halfTileWidth, unit.damageY, graphics);
               if (gameCanvas.activeEffect.frame == gameCanvas.activeEffect.frameCount - 1) {
                  unit.showDamage = false;
               }
            }
         }

         // The effect sprite sits above the unit, half a tile lower for team 2. It advances only
         // on calls that land on a whole multiple of 10 ms since lastAnimTime.
         if (unit.effectAnim != null) {
            if (unit.team == 2) {
               unit.effectAnim.paint(drawX + TileMap.tileWidth, drawY - TileMap.tileHeight - TileMap.halfTileHeight, graphics);
            } else {
               unit.effectAnim.paint(drawX + TileMap.tileWidth, drawY - TileMap.tileHeight - TileMap.tileHeight, graphics);
            }

            if (unit.effectTimeLeft <= 0L) {
               unit.clearEffect();
            } else if ((System.currentTimeMillis() - unit.lastAnimTime) % 10L == 0L) {
               unit.effectAnim.nextFrame();
            }
         }

         // The shared hit effect plays at 90 ms per frame until it has finished, shifted one tile
         // right for team 2.
         if (!MainMenuScreen.busy && unit.playingHitEffect && gameCanvas.ef23Effect != null && gameCanvas.ef23Effect.frame < gameCanvas.ef23Effect.getFrameCount()) {
            gameCanvas.ef23Effect.paintRotated(drawX + (unit.team == 2 ? TileMap.tileWidth : 0), drawY + (TileMap.tileHeight << 1), graphics);
            gameCanvas.ef23Effect.tick(90);
            if (gameCanvas.ef23Effect.isFinished()) {
               unit.playingHitEffect = false;
            }
         }

         if (MainMenuScreen.busy && unit.playingHitEffect && MainMenuScreen.effectSprite != null && MainMenuScreen.effectSprite.frame < MainMenuScreen.effectSprite.getFrameCount()) {
            MainMenuScreen.effectSprite.paintRotated(drawX + (unit.team == 2 ? TileMap.tileWidth : 0), drawY + (TileMap.tileHeight << 1), graphics);
            MainMenuScreen.effectSprite.tick(90);
            if (MainMenuScreen.effectSprite.isFinished()) {
               unit.playingHitEffect = false;
            }
         }

         // Damage numbers are drawn with no clipping, positioned from the grid cell times 16
         // rather than from drawX. At 15 px per digit the offset centres them on gridX * 16, so
         // 123 starts 22 px to the left. Each slot rises by damageOffsets and is freed after its
         // last step.
         if (unit.showingText && !gameCanvas.hideDamage) {
            graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            if (unit.digitImage != null) {
               unit.anyDigitShown = false;
               int count = unit.hitSlotUsed.length;

               for(int slot = 0; slot < count; ++slot) {
                  if (unit.hitSlotUsed[slot] != 0) {
                     unit.anyDigitShown = true;
                     int digits = Integer.toString(unit.hitDamage[slot]).length();
                     int textX = (unit.gridX << 4) - ((digits << 4) - digits >> 1);
                     // slot value is the rise step into damageOffsets
                     int textY = (unit.gridY << 4) - damageOffsets[unit.hitSlotUsed[slot]] - (unit.team == 2 ? 10 : 0);
                     // Anchor 24 is TOP|RIGHT and 20 is TOP|LEFT. The logo goes left of a team 0
                     // number, and 50 px right of the number's start for other teams.
                     if (gameCanvas.lastAttackCrit) {
                        gameCanvas.drawDigits(Integer.toString(unit.hitDamage[slot]), unit.digitImage, textX, textY, 15, 17);
                        if (gameCanvas.logo != null) {
                           if (unit.team == 0) {
                              gameCanvas.graphics.drawImage(gameCanvas.logo, textX - 10, textY + 2, 24);
                           } else {
                              gameCanvas.graphics.drawImage(gameCanvas.logo, textX + 50, textY + 2, 20);
                           }
                        }
                     } else {
                        gameCanvas.drawDigits(Integer.toString(unit.hitDamage[slot]), unit.digitImage, textX, textY, 15, 17);
                     }

                     if (unit.hitSlotUsed[slot] < damageOffsets.length - 1) {
                        ++unit.hitSlotUsed[slot];
                     } else {
                        unit.hitSlotUsed[slot] = 0;
                        unit.hitDamage[slot] = 0;
                     }
                  }
               }

               // The +N gain text shows only when no damage number is active. It rises 2 px per
               // frame and ends past 2*tileHeight, which is 17 frames at 16.
               if (!unit.anyDigitShown && !unit.gainText.equals("")) {
                  gameCanvas.drawDigits(unit.gainText, unit.digitImage, drawX, drawY - 24 - unit.gainTextOffset, 12, 13);
                  unit.gainTextOffset += 2;
                  if (unit.gainTextOffset > TileMap.tileHeight << 1) {
                     unit.showingText = false;
                     unit.gainText = "";
                     unit.digitImage = null;
                  }
               } else if (!unit.anyDigitShown) {
                  unit.showingText = false;
                  unit.gainText = "";
                  unit.digitImage = null;
               }
            } else {
               unit.showingText = false;
            }
         }

         // Drawn from the image when one is loaded, and as a shadowed string otherwise.
         if (unit.showingFail) {
            graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            if (gameCanvas.imgItem != null) {
               graphics.drawImage(gameCanvas.imgItem, drawX, drawY - unit.failTextOffset, 20);
            } else {
               GameDisplay.drawShadowedString("\u5931\u6548", drawX, drawY - unit.failTextOffset, 16777215, 0, 20, graphics);
            }

            // Rises 5 px per frame, which is 7 frames at tileHeight 16.
            unit.failTextOffset += 5;
            if (unit.failTextOffset > TileMap.tileHeight << 1) {
               unit.showingFail = false;
            }
         }

         // The status icon advances only on calls that land on a whole multiple of 5 ms since
         // lastAnimTime.
         if (unit.statusIcon != null) {
            graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            unit.statusIcon.paint(drawX + (TileMap.tileWidth >> 1), drawY - (TileMap.tileHeight >> 1) - 10, graphics);
            if ((System.currentTimeMillis() - unit.lastAnimTime) % 5L == 0L) {
               unit.statusIcon.nextFrame();
            }
         }

         if (unit.buffIcon != null && !GameScreen2.autoBattle) {
            graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            unit.buffIcon.paint(drawX, drawY - TileMap.tileHeight - 6 + (TileMap.shaking ? TileMap.shakeOffset : 0), graphics);
            if (System.currentTimeMillis() - unit.lastBuffTime > 80L) {
               unit.lastBuffTime = System.currentTimeMillis();
               unit.buffIcon.nextFrame();
            }
         }

         // Enemy hp bar in auto battle. 3840 * hp / maxHpStat >> 7 gives 30 px at full hp, and 15
         // px at hp 20 of 40 (1920 >> 7). The bar changes colour pair below hpYellowLimit and
         // again below hpRedLimit.
         if (GameScreen2.autoBattle && unit.team == 2 && unit.showBar) {
            barColorA = 65280;
            barColorB = 39168;
            unit.barFillWidth = 3840 * unit.hp / unit.maxHpStat >> 7;
            if (unit.hp < unit.hpRedLimit) {
               barColorA = 16711680;
               barColorB = 10027008;
            } else if (unit.hp < unit.hpYellowLimit) {
               barColorA = 16763904;
               barColorB = 10053120;
            }

            int barX = drawX - (TileMap.tileWidth >> 1);
            graphics.setColor(16724787);
            graphics.fillRect(barX - 5, drawY - (TileMap.tileHeight << 1), unit.barTrailWidth, 4);
            graphics.setColor(barColorA);
            graphics.fillRect(barX - 5, drawY - (TileMap.tileHeight << 1), unit.barFillWidth, 4);
            graphics.setColor(barColorB);
            graphics.fillRect(barX - 5, drawY - (TileMap.tileHeight << 1) + 2, unit.barFillWidth, 1);
            graphics.setColor(0);
            graphics.drawRect(barX - 6, drawY - (TileMap.tileHeight << 1), 30, 3);
            unit.barTrailWidth -= 2;
            if (unit.barTrailWidth < unit.barFillWidth) {
               unit.barTrailWidth = unit.barFillWidth;
            }
         }

         // Stops at the end of the chain, or when this unit or the next one has blockType -2, so
         // units behind a -2 unit are not drawn from here.
         if (unit.nextInCell == null || unit.blockType == -2 || unit.nextInCell.blockType == -2) {
            return;
         }

         graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
         unit = unit.nextInCell;
      }
   }

   /**
    * Must run before any method that reads gameCanvas, such as reloadAnimSets, getAttackPower or
    * drawUnit.
    */
   static void setGameCanvas(GameScreen2 canvas) {
      gameCanvas = canvas;
   }

   /**
    * Drops every unit's sprites, frees the remaining resources of units not on team 0 or 3, and
    * empties the registry. Team 0 and 3 units keep their names, skills and texts. unitsById and
    * unitGrid end up null, so setGameMap has to run again before addUnit.
    */
   static void clearAllUnits() {
      Enumeration units = unitsById.elements();

      while(units.hasMoreElements()) {
         Unit unit = (Unit)units.nextElement();
         unit.currentAnim = null;
         if (unit.animSets != null) {
            int count = unit.animSets.length;

            for(int index = 0; index < count; ++index) {
               unit.animSets[index] = null;
            }

            unit.animSets = null;
         }
      }

      terrainCost = null;
      byte count = unitIds[0];

      for(int index = 1; index <= count; ++index) {
         Unit unit;
         if (unitIds[index] != null && (unit = (Unit)unitsById.get(unitIds[index])) != null && unit.team != 0 && unit.team != 3) {
            unit.releaseResources();
         }
      }

      unitsById.clear();
      unitsById = null;

      for(int index = 0; index < maxUnitCount; ++index) {
         unitIds[index] = null;
      }

      unitIds = null;
      unitIds = new Byte[maxUnitCount];
      unitGrid = null;
      System.gc();
   }

   /**
    * Nulls sprites, skill lists and texts. writeToStream and drawUnit read some of these, so
    * neither should be called on a unit released this way.
    */
   final void releaseResources() {
      this.unitName = null;
      this.currentAnim = null;
      if (this.animSets != null) {
         int count = this.animSets.length;

         for(int index = 0; index < count; ++index) {
            this.animSets[index] = null;
         }

         this.animSets = null;
      }

      this.skillIds = null;
      this.skillLevelList = null;
      this.statusIcon = null;
      this.effectAnim = null;
      this.buffIcon = null;
      this.hpText = null;
      this.mpText = null;
      this.gainText = null;
      this.digitImage = null;
   }

   /**
    * Resets the registry and allocates unitGrid at the map's size. terrainCost refers to the same
    * array as TileMap.tileGrid.
    */
   static void setGameMap(TileMap map) {
      gameMap = map;
      gridWidth = TileMap.mapWidth;
      gridHeight = TileMap.mapHeight;
      terrainCost = TileMap.tileGrid;
      if (unitsById != null) {
         unitsById.clear();
         unitsById = null;
      }

      unitsById = new Hashtable();
      if (unitGrid != null) {
         for(int row = 0; row < unitGrid.length; ++row) {
            for(int col = 0; col < unitGrid[row].length; ++col) {
               unitGrid[row][col] = null;
            }

            unitGrid[row] = null;
         }

         unitGrid = null;
      }

      // The new grid starts empty; unitIds is not reset here.
      unitGrid = new Unit[gridHeight][gridWidth];
   }

   /**
    * Registers unit under its cached id and links it into its cell, after any units already there.
    * Slot 0 takes the table size and the id goes at that position: with two units registered,
    * adding id 7 stores 3 in slot 0 and 7 in slot 3. gridX and gridY must lie on the grid.
    */
   static void addUnit(Unit unit) {
      unitsById.put(GameScreen2.byteCache[unit.unitId], unit);
      // slot 0 holds the count, the ids follow
      unitIds[0] = null;
      unitIds[0] = GameScreen2.byteCache[unitsById.size()];
      unitIds[unitsById.size()] = null;
      unitIds[unitsById.size()] = GameScreen2.byteCache[unit.unitId];
      int x = unit.gridX;
      int y = unit.gridY;
      if (unitGrid[y][x] != null) {
         unitGrid[y][x].appendToCell(unit);
         return;
      }

      unitGrid[y][x] = unit;
   }

   /**
    * Returns null when no unit with that id is registered.
    */
   static Unit getUnitById(int id) {
      return (Unit)unitsById.get(GameScreen2.byteCache[id]);
   }

   /**
    * Returns only the head of the cell's chain.
    */
   static Unit getUnitAt(int x, int y) {
      return unitGrid[y][x];
   }

   /**
    * Drops the unit from the table and closes its gap in unitIds by shifting later ids down and
    * clearing the old last slot. The count is then reset from the table size, and the unit is
    * unlinked from the chain at its current cell. Removing id 5 from [3 | 2, 5, 9] leaves [2 | 2,
    * 9].
    */
   static void removeUnit(Unit unit) {
      unitsById.remove(GameScreen2.byteCache[unit.unitId]);
      byte count = unitIds[0];
      int index = 1;

      while(index <= count) {
         if (unitIds[index].byteValue() != unit.unitId) {
            ++index;
            continue;
         }

         for(int shift = index; shift < count; ++shift) {
            unitIds[shift] = unitIds[shift + 1];
         }

         unitIds[unitIds[0].byteValue()] = null;
         unitIds[0] = null;
         unitIds[0] = GameScreen2.byteCache[unitsById.size()];
         break;
      }

      int x = unit.gridX;
      int y = unit.gridY;
      Unit first = unitGrid[y][x];
      unitGrid[y][x] = first.removeFromChain(first, unit);
   }

   static void removeUnitById(int id) {
      Unit unit;
      if ((unit = getUnitById(id)) != null) {
         removeUnit(unit);
      }

   }

   /**
    * A call for the unit's own cell does nothing. Otherwise the unit is unlinked from its old
    * chain, its own link is cleared, and it is added at the end of the target cell's chain before
    * gridX and gridY are updated.
    */
   static void moveUnit(Unit unit, int x, int y) {
      if (unit.gridX != x || unit.gridY != y) {
         int oldX = unit.gridX;
         int oldY = unit.gridY;
         Unit first = unitGrid[oldY][oldX];
         unitGrid[oldY][oldX] = first.removeFromChain(first, unit);
         unit.nextInCell = null;
         if (unitGrid[y][x] != null) {
            unitGrid[y][x].appendToCell(unit);
         } else {
            unitGrid[y][x] = unit;
         }

         unit.gridX = x;
         unit.gridY = y;
      }
   }

   /**
    * Visits ids in unitIds order and skips empty or unknown entries.
    */
   public static void runAllAnimations() {
      byte count = unitIds[0];

      for(int index = 1; index <= count; ++index) {
         tempUnit = null;
         if (unitIds[index] != null && (tempUnit = (Unit)unitsById.get(unitIds[index])) != null) {
            tempUnit.updateAnimation();
         }
      }

   }

   /**
    * Advances each live unit's effect timer and ready gauge in unitIds order. As soon as a unit is
    * showing a number or the fail text, the whole pass stops there, so later units wait until it
    * ends. Every listed id must be registered, because the lookup result is used without a null
    * check.
    */
   static void updateAllUnits() {
      byte count = unitIds[0];

      for(int index = 1; index <= count; ++index) {
         tempUnit = null;
         if ((tempUnit = (Unit)unitsById.get(unitIds[index])).showingFail || tempUnit.showingText) {
            return;
         }

         Unit unit = tempUnit;
         if (unit.actionState != 60) {
            // The effect timer counts only while an effect sprite is shown, at 1000 ms per elapsed
            // second.
            if (unit.effectAnim != null && System.currentTimeMillis() - unit.lastAnimTime >= 1000L) {
               unit.effectTimeLeft -= 1000L;
               unit.lastAnimTime = System.currentTimeMillis();
            }

            // readyGauge fills by readyRate on each call, and readyRate takes the unit's speed
            // whenever it is 0. With speed 50 the timer reads 50, 100 … 1050 over 21 calls, and
            // the else branch first runs on the 22nd.
            if (unit.readyGauge < 1001 && unit.readyRate > 0) {
               unit.readyGauge += unit.readyRate;
            } else if (unit.readyGauge < 1001 && unit.readyRate == 0) {
               unit.readyRate = unit.speed;
               unit.readyGauge += unit.readyRate;
            } else {
               // Holds the timer at 1001 until resetActionState sets it to 0. Poison ticks only
               // while readyRate is non-zero, and readyRate is set to 0 after the tick, so one
               // tick lands per ready cycle.
               unit.readyGauge = 1001;
               // poison tick
               if (unit.effectType == 1 && unit.readyRate != 0) {
                  if (unit.hp - unit.damagePerTick <= 0) {
                     unit.clearEffect();
                     unit.hp = 0;
                     unit.readyGauge = 0;
                     unit.updateHudText();
                     unit.actionState = 60;
                     // killCounts[0] holds the number of triples. Group ids sit at positions 1, 4,
                     // 7 … and the count after each id only grows while it is below 126.
                     if (unit.team != 0) {
                        if (gameCanvas.killCounts[0] > 0) {
                           int end = (gameCanvas.killCounts[0] << 1) + gameCanvas.killCounts[0];

                           for(int pos = 1; pos < end; ++pos) {
                              if (pos % 3 == 1 && gameCanvas.killCounts[pos] == unit.groupId) {
                                 if (gameCanvas.killCounts[pos + 1] < 126) {
                                    ++gameCanvas.killCounts[pos + 1];
                                 }
                                 break;
                              }
                           }
                        }

                        // killTallies[0] holds the number of pairs, with group ids at odd positions.
                        // The byte after a matching id becomes the highest barColors value in the
                        // party, at least 1.
                        if (gameCanvas.killTallies[0] > 0) {
                           int end = gameCanvas.killTallies[0] << 1;

                           for(int pos = 1; pos < end; ++pos) {
                              if (pos % 2 == 1 && gameCanvas.killTallies[pos] == unit.groupId) {
                                 if (gameCanvas.killTallies[pos + 1] < 126) {
                                    int highest = 1;

                                    for(int member = 0; member < gameCanvas.partySize; ++member) {
                                       if (highest <= gameCanvas.barColors[member]) {
                                          highest = gameCanvas.barColors[member];
                                       }
                                    }

                                    gameCanvas.killTallies[pos + 1] = (byte)highest;
                                 }
                                 break;
                              }
                           }
                        }

                        // The unit leaves both the registry and the grid, and continue skips the
                        // ready-state update for it. The later ids have moved down a slot, so the
                        // same index is looked at again, against one unit fewer.
                        removeUnit(unit);
                        --gameCanvas.enemyCount;
                        --index;
                        --count;
                        continue;
                     }

                     // A team 0 unit killed by poison stays registered and shows slot 3.
                     unit.currentAnim = unit.animSets[3];
                     unit.currentAnim.setFrame((byte)0);
                  } else {
                     unit.hp -= unit.damagePerTick;
                  }

                  // The tick's damage joins the floating numbers in the same way as a hit.
                  unit.showingText = true;
                  int slots = unit.hitSlotUsed.length;

                  for(int slot = 0; slot < slots; ++slot) {
                     if (unit.hitSlotUsed[slot] == 0) {
                        unit.hitSlotUsed[slot] = 1;
                        if (unit.hitDamage[slot] == 0) {
                           unit.hitDamage[slot] = unit.damagePerTick;
                        }
                        break;
                     }
                  }

                  unit.digitImage = gameCanvas.imgBack;
                  unit.damageTimer = 0;
                  unit.gainTextOffset = 0;
                  unit.failTextOffset = 0;
                  unit.updateHudText();
                  unit.readyRate = 0;
               }

               // A full gauge with no text showing puts the unit in state 20.
               if (!unit.showingText) {
                  unit.actionState = 20;
               }
            }
         }
      }

   }

   /**
    * Plays one frame set once in state 80: m<monsterId>_<animIndex> when useMonsterSet is set,
    * otherwise r<spriteId>_<animIndex>. Monster frames are mirrored when facing direction 2, and
    * the unit's own frames when facing direction 3. Once the last frame shows, updateAnimation
    * returns to state 0.
    */
   final void playAnimOnce(byte animIndex, byte extra, boolean useMonsterSet, byte monsterId) {
      this.actionState = 80;
      this.animSet = null;
      this.moveCount = 1;
      if (useMonsterSet) {
         GameScreen2.messageBuffer.delete(0, GameScreen2.messageBuffer.length());
         GameScreen2.messageBuffer.append("m");
         GameScreen2.messageBuffer.append(Integer.toString(monsterId));
         GameScreen2.lastMessage = null;
         Sprite.load(GameScreen2.lastMessage = GameScreen2.messageBuffer.toString(), null, false, (byte)0);
         GameScreen2.messageBuffer.delete(0, GameScreen2.messageBuffer.length());
         GameScreen2.messageBuffer.append("m");
         GameScreen2.messageBuffer.append(Integer.toString(monsterId));
         GameScreen2.messageBuffer.append("_");
         GameScreen2.messageBuffer.append(Integer.toString(animIndex));
         GameScreen2.lastMessage = null;
         GameScreen2.lastMessage = GameScreen2.messageBuffer.toString();
         this.animSet = Sprite.get(GameScreen2.lastMessage, true);
      } else {
         GameScreen2.messageBuffer.delete(0, GameScreen2.messageBuffer.length());
         GameScreen2.messageBuffer.append("r");
         GameScreen2.messageBuffer.append(Integer.toString(this.spriteId));
         GameScreen2.lastMessage = null;
         Sprite.load(GameScreen2.lastMessage = GameScreen2.messageBuffer.toString(), null, false, (byte)0);
         GameScreen2.messageBuffer.delete(0, GameScreen2.messageBuffer.length());
         GameScreen2.messageBuffer.append("r");
         GameScreen2.messageBuffer.append(Integer.toString(this.spriteId));
         GameScreen2.messageBuffer.append("_");
         GameScreen2.messageBuffer.append(Integer.toString(animIndex));
         GameScreen2.lastMessage = null;
         GameScreen2.lastMessage = GameScreen2.messageBuffer.toString();
         this.animSet = Sprite.get(GameScreen2.lastMessage, true);
      }

      this.currentAnim = this.animSet;
      this.currentAnim.flipped = false;
      this.currentAnim.setFrame((byte)0);
      if (useMonsterSet) {
         if (this.direction == 2) {
            this.currentAnim.flipped = true;
         }
      } else if (this.direction == 3) {
         this.currentAnim.flipped = true;
      }

   }

   /**
    * Counts ids up to the first 0, relying on addSkill and removeSkill to keep ids packed at the
    * front.
    */
   public final int countSkills() {
      int total = 0;
      int count = this.skillIds.length;

      for(int index = 0; index < count && this.skillIds[index] != 0; ++index) {
         ++total;
      }

      return total;
   }

   /**
    * If the previous bounce is still high (bounceHeight at least bounceRange/4, which is 24 px
    * when tileHeight is 16), the current speed is kept and raised to at least 3. Otherwise the
    * bounce restarts at step. bounceHeight is not reset, so the new rise stacks on what is left.
    */
   final void startBounce(int step, boolean toEnd) {
      if (this.bounceSpeed == -1) {
         this.bounceSpeed = step;
      } else if (this.bounceHeight < this.bounceRange >> 2) {
         this.bounceSpeed = step;
      } else if (this.bounceSpeed < 3) {
         this.bounceSpeed = 3;
      }

      this.bounceRising = true;
      this.lastBounce = false;
      // With toEnd set, this bounce is the last one. Otherwise landing adds a bounce of step 3,
      // which ends in finishAction.
      if (toEnd) {
         this.lastBounce = true;
      }

      this.actionState = 91;
   }

   /**
    * Both arguments are ignored, and the height starts at 12. Any leftover bounceHeight is folded
    * into jumpOffset, so the landing also undoes an unfinished bounce.
    */
   final void startJump(int unusedA, int unusedB) {
      this.jumpHeight = 12;
      if (this.bounceHeight > 0) {
         this.jumpOffset += this.bounceHeight;
         this.bounceHeight = 0;
      }

      this.jumpPhase = 0;
      this.jumpTargetX = this.pixelX;
      // In MainMenuScreen.busy mode, a landing x beyond column 2 is capped at 64.
      if (MainMenuScreen.busy && this.jumpTargetX >> 4 > 2) {
         this.jumpTargetX = 64;
      }

      this.jumpStep = 2;
      // A target in column 2 (x 32..47) halves the step to 1 px per tick.
      if (this.jumpTargetX >> 4 == 2) {
         this.jumpStep = (byte)(this.jumpStep >> 1);
      }

      this.actionState = 92;
   }

   /**
    * Also returns null when targetId is no longer registered.
    */
   final Unit getTargetUnit() {
      return this.targetId == -1 ? null : getUnitById(this.targetId);
   }

   /**
    * Signed distance from the screen centre in world pixels: pixelX 200, cameraX 100 and
    * screenWidth 240 give offsetX -20. followWithCamera uses these offsets to decide whether the
    * camera may scroll.
    */
   public final void computeScreenOffset() {
      this.offsetX = this.pixelX - (GameScreen2.cameraX + (GameScreen2.screenWidth >> 1));
      this.offsetY = this.pixelY - (GameScreen2.cameraY + (GameScreen2.screenHeight >> 1));
   }
}
