package unnamed;

import efgame.GameMIDlet;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 implements Screen, OverlayListener, Runnable {

	private boolean showRightSoftKey = true;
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
	static ItemRecord[] heroes;
	private byte[] rawData;//队员编号，用作记录索引
	byte partySize = 1;
	private byte[] itemSlots = new byte[128];
	byte[] effects = new byte[128];
	byte[] itemCounts = new byte[64];
	private byte[] buffSlots = new byte[64];
	byte[] altBuffer = new byte[64];
	private int[] cache;//地图触发器数据
	private byte[] battleBuffer;
	int[] gold = new int[128];//道具数量
	byte[] cards = new byte[12];//队员装备，每人3格
	static byte currentSlot = -1;//当前载入，覆盖用的
	static String[] labels = {"\u65e0", "\u65e0", "\u65e0"};//日期数据显示
	static byte[] saveHeader = {17, 0, 0, 0, 2, 0, 0};
	private static String cachedPath;
	private String gameName = "jingwu";
	private boolean inBattle2;
	private boolean disposed;
	private byte levelCode = 12;
	byte dirIndex;
	private boolean dirty;
	private static Vector effectQueue;
	private int selectedSlot = -1;
	private boolean finished2;
	private byte cellSize = 32;
	boolean busy;
	private Hashtable imageCache;
	private Image[] frames;
	private Sprite effectPlayer;
	private byte battleStarted;
	private Image bgImage;
	private Image bgImage2;
	private byte fadeState = 0;
	public static boolean autoBattle;
	private byte hintType;
	private byte hintCount;
	private byte hintState;
	Image imgBack;
	Image bImage;
	Image imgItem;
	Image imgRight;
	Image criticalImage;
	private Image imgFrame;
	private int barWidth;
	private int barHeight;
	int[] barColors;
	private Vector carriedItems;
	private Sprite cursorSprite;
	private Image barFillLeft;
	private Image barFillRight;
	private Image barShine;
	private Sprite cursorSprite2;
	private Sprite imgFrame2;
	private Image bgImage3;
	private static Image[] iconImages;
	public Image logo;
	public static Image bigLogo;
	public Sprite ef23Effect;
	private Sprite ef22Effect;
	private byte[] iconIds;
	private Unit[] queue;
	private static int lastIndex;

	/**
	 * Saves the current game into slot 0 to 2. Record 1 holds the shared state and record 2 +
	 * unitId holds each member, so the reader must follow the same field order. A prompt result of
	 * 1 on an occupied slot leaves it untouched.
	 */
	private void saveSlot(int slot) {

		if (saveHeader[slot + 1] == 1 && showConfirm("\u4f60\u786e\u5b9a\u8981\u8986\u76d6\u539f\u6765\u7684\u8bb0\u5f55\u5417?", (byte) 0, (byte) 1, true, true, true) == 1) {
			return;
		}

		// No loaded slot (-1) opens a fresh store. A different loaded slot passes its store as the
		// source for the target. The same slot reopens it as is.
		try {
			// 打开或迁移存档槽的记录
			if (currentSlot == -1) {
				ByteUtil.class.getClass();
				RecordStoreUtil.openAndFill(new StringBuffer().append(gameName).append("_").append("slot").append(slot).toString(), 5);
			} else if (currentSlot != slot) {
				RecordStoreUtil.migrate(new StringBuffer().append(gameName).append("_").append("slot").append(currentSlot).toString(), new StringBuffer().append(gameName).append("_").append("slot").append(slot).toString());
			} else {
				RecordStoreUtil.openAndInit(new StringBuffer().append(gameName).append("_").append("slot").append(slot).toString(), 5, null);
			}

			// Record 1 layout: a version byte of 1, then the map index, 128 item slots, the
			// zero-ended effects with their count in front, three counted groups, 128 ints, the 12
			// card bytes, the party ids, the triggers and the queue.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			
			DataOutputStream out;
			(out = new DataOutputStream(buffer)).writeByte(1);
			
			out.writeByte(this.dirIndex);

			int itemLength = this.itemSlots.length;
			for (int i = 0; i < itemLength; i++) {
				out.writeByte(this.itemSlots[i]);
			}

			// Only the bytes before the first zero are kept, so a zero inside the effects ends
			// what is saved.
			byte nameLength = 0;
			for (int i = 0, nameMax = effects.length; i < nameMax && effects[i] != 0; i++) {
				nameLength++;
			}
			out.writeByte(nameLength);
			for (int i = 0, nameWrite = effects.length; i < nameWrite && effects[i] != 0; i++) {
				out.writeByte(effects[i]);
			}

			// itemCounts[0] counts three-byte entries. With a count of 2 the limit is 6, so i
			// takes 1 and 4 and writes itemCounts[1..6].
			out.writeByte(this.itemCounts[0]);
			if (this.itemCounts[0] > 0) {
				for (int i = 1, count = this.itemCounts[0] + (this.itemCounts[0] << 1); i < count; i++) {
					if (i % 3 == 1) {
						out.writeByte(this.itemCounts[i]);
						out.writeByte(this.itemCounts[i + 1]);
						out.writeByte(this.itemCounts[i + 2]);
					}
				}
			}

			// altBuffer[0] counts two-byte entries. With a count of 3 the limit is 6, so i takes
			// 1, 3 and 5 and writes altBuffer[1..6].
			out.writeByte(this.altBuffer[0]);
			if (this.altBuffer[0] > 0) {
				for (int i = 1, count = this.altBuffer[0] << 1; i < count; i++) {
					if (i % 2 == 1) {
						out.writeByte(this.altBuffer[i]);
						out.writeByte(this.altBuffer[i + 1]);
					}
				}
			}

			out.writeByte(this.buffSlots[0]);
			if (this.buffSlots[0] > 0) {
				for (int i = 1, j = this.buffSlots[0] << 1; i < j; i++) {
					if (i % 2 == 1) {
						out.writeByte(this.buffSlots[i]);
						out.writeByte(this.buffSlots[i + 1]);
					}
				}
			}

			for (int i = 0, j = 128; i < j; i++) {
				out.writeInt(this.gold[i]);
			}

			int cardLength = this.cards.length;
			for (int i = 0; i < cardLength; i++) {
				out.writeByte(this.cards[i]);
			}

			// 队伍数据
			out.writeByte(this.partySize);
			// These ids pick the member records on load (2 + rawData[i]), so rawData[i] must match
			// heroes[i].unitId.
			for (int i = 0; i < this.partySize; i++) {
				out.writeByte(this.rawData[i]);
			}

			if (this.cache == null) {
				out.writeByte(0);
			} else {
				// The trigger count takes a single byte.
				out.writeByte(ByteUtil.toSignedByte(this.cache.length));
				int cacheLength = this.cache.length; 
				for (int i = 0; i < cacheLength; i++) {
					out.writeInt(this.cache[i]);
				}
			}
			
			// Each queue entry is saved as id, rank, class and then the name in UTF form.
			out.writeByte(lastIndex);
			for (int i = 0; i < lastIndex; i++) {
				out.writeByte(this.queue[i].unitId);
				out.writeByte(this.queue[i].rank);
				out.writeByte(this.queue[i].classId);
				out.writeUTF(this.queue[i].unitName);
			}

			// 写入第一条记录
			RecordStoreUtil.writeRecord(buffer.toByteArray(), 1);

			for(int i = 0; i < partySize; i++) {
				ByteArrayOutputStream buffer2 = new ByteArrayOutputStream();
				DataOutputStream out2 = new DataOutputStream(buffer2);
				heroes[i].writeToStream(out2);
				RecordStoreUtil.writeRecord(buffer2.toByteArray(), 2 + heroes[i].unitId);
			}

			// Cached records use the same 2 + unitId numbering and are written after the party, so
			// a shared id keeps the cached copy.
			if (imageCache != null) {
				Object placeholder = null;
				for (Enumeration enumeration = imageCache.elements(); enumeration.hasMoreElements();) {
					ItemRecord record = (ItemRecord)enumeration.nextElement();
					ByteArrayOutputStream buffer2 = new ByteArrayOutputStream();
					record.writeToStream(new DataOutputStream(buffer2));
					RecordStoreUtil.writeRecord(buffer2.toByteArray(), 2 + record.unitId);
				}
			}

			// closeStore takes no store, so the slot store is closed before the config store is
			// opened.
			RecordStoreUtil.closeStore();

			saveHeader[slot + 1] = 1;
			RecordStoreUtil.openAndInit("efgame05", 1, null);
			String[] slotLabels = labels;
			TimeZone timeZone;
			Calendar calendar;
			// Calendar fields 1, 2, 5, 11, 12 and 13 are year, month (0-based, hence + 1), day,
			// hour, minute and second, taken in GMT+8. Nothing is zero-padded, so 9 h 5 min 3 s
			// gives "9:5:3 ".
			String year = String.valueOf((calendar = Calendar.getInstance(timeZone = TimeZone.getTimeZone("GMT+8:00"))).get(1));
			String month = String.valueOf(calendar.get(2) + 1);
			String day = String.valueOf(calendar.get(5));
			String hour = String.valueOf(calendar.get(11));
			String minute = String.valueOf(calendar.get(12));
			String second = String.valueOf(calendar.get(13));
			
			String stamp = new StringBuffer().append(hour).append(":").append(minute).append(":").append(second).append(" ").toString();
			if (calendar.get(2) + 1 <= 9 && calendar.get(5) <= 9) {
				stamp = new StringBuffer().append(stamp).append(year).append("-").append(month).append("-").append(day).toString();
			} else if (calendar.get(2) + 1 > 9 && calendar.get(5) > 9) {
				stamp = new StringBuffer().append(stamp).append(year).append("-").append(month).append("-").append(day).toString();
			} else if (calendar.get(2) + 1 <= 9 && calendar.get(5) > 9) {
				stamp = new StringBuffer().append(stamp).append(year).append("-").append(month).append("-").append(day).toString();
			} else if (calendar.get(2) + 1 > 9 && calendar.get(5) <= 9) {
				stamp = new StringBuffer().append(stamp).append(year).append("-").append(month).append("-").append(day).toString();
			}

			slotLabels[slot] = stamp;
			this.saveConfig();
			RecordStoreUtil.closeStore();
			this.showConfirm("\u8bb0\u5f55\u5df2\u7ecf\u4fdd\u5b58!", (byte) 0, (byte) -1, true, true, true);
			// The slot becomes current only after every write has succeeded. An exception leaves
			// the previous slot current.
			GameScreen2.currentSlot = (byte) slot;
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	public final void setHost(GameScreen host) {
		this.canvas = host;
		this.graphics = host.getGraphics();
		this.midlet = (GameMIDlet)host.getMidlet();
		GameScreen2.screenWidth = GameScreen.getScreenWidth();
		GameScreen2.screenHeight = GameScreen.getScreenHeight();
		this.menu = new ChatLog(host);
		setMoveSpeed((byte) 4);
		if (EquipTemplate.getTemplateCount() == 0) {
			EquipTemplate.loadTemplates();
		}

		if (this.map == null) {
			this.loadMap(this.levelCode, false);
		}

		host.resetSoftKeyIcons();
		host.setSoftKeyIcons((byte) 3, (byte) 2);
		Resources.viewX = GameScreen2.screenWidth - Resources.viewWidth >> 1;
		Resources.viewY = (GameScreen2.screenHeight - 320 >> 1) + 60;
		ListMenu.menuWidth = Resources.viewWidth;
	}

	private String[] lookupNames(byte[] ids) {
		String[] names;
		int length = (names = new String[ids.length]).length;
		for (int i = 0; i < length; i++) {
			names[i] = menuLabels[ids[i]];
		}

		return names;
	}

	/**
	 * stats[1..3] are base + level - 1 and stats[4] is base + level / 5. With base 10 at level 30
	 * that gives 39, and stats[4] gets base + 6. Results past 127 wrap in the byte cast. stats[5]
	 * is set only at level 1.
	 */
	private static byte[] createUnitStats(int unitType, int level) {
		byte[] stats;
		(stats = new byte[6])[0] = (byte) level;
		stats[1] = (byte) (Unit.statTable[unitType][0] + stats[0] - 1);
		stats[2] = (byte) (Unit.statTable[unitType][1] + stats[0] - 1);
		stats[3] = (byte) (Unit.statTable[unitType][2] + stats[0] - 1);
		stats[4] = (byte) (Unit.statTable[unitType][3] + stats[0] / 5);
		if (stats[0] == 1) {
			stats[5] = 1;
		}

		return stats;
	}

	/**
	 * /w.dat starts with a count byte, followed by 8-byte records whose first byte is the id.
	 * Returns the first match, or null.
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

				System.out.println(new StringBuffer().append("id: ").append(id).toString());
				System.out.println(new StringBuffer().append("warID: ").append(idx).toString());
				return records[idx];
			}
		} catch (Exception err) {
			Exception ex = err;
			err.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (Exception err) {
				Exception err2 = err;
				err.printStackTrace();
			}
		}

		return null;
	}

	private int getMapWidth() {
		if (this.inBattle2) {
			return GameScreen2.screenHeight;
		}
		return GameScreen2.screenHeight;
	}

	/**
	 * A change of map index drops the battle buffer. The old map is released before the new one is
	 * built, with gc pauses in between.
	 */
	private void loadMap(byte dir, boolean force) {
		if (dir != this.dirIndex) {
			this.battleBuffer = null;
			this.battleBuffer = new byte[1];
		}

		MusicPlayer.stop();
		GameScreen2.cameraX = 0;
		GameScreen2.cameraY = 0;
		this.dirIndex = dir;
		this.inBattle2 = true;
		this.canvas.resetSoftKeyIcons();
		MapScript.load(new StringBuffer().append("/map/s").append(dir).append(".dat").toString(), this);
		TileMap.resetView();
		if (this.map != null) {
			this.map.release();
			this.map = null;
		}

		TileMap.animFrames = null;
		this.map = new TileMap(Integer.toString(dir), this);
		GameScreen2.effectQueue = null;
		GameScreen.clearKeyAction();
		System.gc();
		sleepMillis(50L);
		Unit.setGameCanvas(this);
		Unit.setGameMap(this.map);
		System.gc();
		sleepMillis(50L);
		// heroes is static and is built only once. A new game starts the leader at level 30 on map
		// 12 and at level 1 anywhere else.
		if (GameScreen2.heroes == null) {
			GameScreen2.heroes = new ItemRecord[4];
			if (GameScreen2.currentSlot == -1) {
				try {
					Object placeholder = null;
					byte[] stats;
					if (this.dirIndex == 12) {
						(stats = createUnitStats(0, 30))[5] = 1;
					} else {
						stats = createUnitStats(0, 1);
					}

					heroes[0] = new ItemRecord((byte) 0, "\u4e8c\u864e", (byte) 0, stats, true);
					heroes[0].atk = 7;
					heroes[0].def = 7;
					heroes[0].level = 1;
					heroes[0].refresh();
				} catch (Exception error) {
					Exception ex = error;
					error.printStackTrace();
				}
			} else {
				//从选中的存档读取队员信息
				try {
					RecordStoreUtil.openAndInit(new StringBuffer().append(this.gameName).append("_").append("slot").append(GameScreen2.currentSlot).toString(), 5, null);
					Object placeholder = null;
					for(int i = 0; i < partySize; i++) {
						DataInputStream stream = RecordStoreUtil.readStream(2 + this.rawData[i]);
						heroes[i] = new ItemRecord(stream, i == 0);
					}

					RecordStoreUtil.closeStore();
				} catch (Exception error) {
					Exception ex = error;
					error.printStackTrace();
				}
			}
		}

		TileMap.initBuffer();
		heroes[0].refresh();
		TileMap.centerOn(heroes[0]);
		if (this.disposed) {
			heroes[0].reloadAnimSets();
			heroes[0].setLevel(heroes[0].level);
			this.disposed = false;
		}

		Unit.addUnit(heroes[0]);

		this.layoutQueue(true);
		this.applyTriggers();

		if (heroes[0].bImage != null) {
			heroes[0].bImage = null;
		}

		MapScript.setState((byte) 0);
		this.busy = false;
		if (this.showRightSoftKey) {
			this.canvas.setSoftKeyIcons((byte) 3, (byte) 2);
		} else {
			this.canvas.setSoftKeyIcons((byte) 3, (byte) -1);
		}
	}

	//地图触发器设置：每项的高8位为地图编号，低8位为1时更换该格图块
	private void applyTriggers() {
		// Bits 16-23 and 8-15 are the two coordinates passed to setTile. For example, 0x0C050301
		// on map 12 sets the tile at 5, 3.
		if (this.cache != null && this.cache.length > 0) {
			for (int i = 0, length = this.cache.length; i < length; i++) {
				if (this.cache[i] >>> 24 == this.dirIndex && (this.cache[i] & 255) == 1) {
					TileMap.setTile(ByteUtil.toUnsignedInt(this.cache[i] >> 16 & 255), ByteUtil.toUnsignedInt(this.cache[i] >> 8 & 255), map.lastTileIndex);
				}
			}

		}
	}

	/**
	 * Frees the images, sprites and units, then rebuilds the current map. The leader's atk, def
	 * and level are restored from hintType, hintCount and hintState.
	 */
	private void resetMap() {
		this.cursorSprite2 = null;
		this.imgFrame2 = null;
		this.bgImage3 = null;
		this.drawLoading(this.graphics);
		for(int i = 0; i < partySize; i++) {
			heroes[i].release();
		}

		this.inBattle2 = true;
		GameScreen2 self = this;
		if (this.frames != null) {
			self.frames[0] = null;
			self.frames[1] = null;
			self.frames[2] = null;
			self.frames = null;
		}

		self.bgImage = null;
		self.bgImage2 = null;
		self.effectPlayer = null;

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
		this.map.spriteImage = null;
		this.barFillLeft = null;
		this.barFillRight = null;
		this.barShine = null;
		this.logo = null;
		autoBattle = false;
		Unit.unitsPaused = false;
		this.map.release();

		Unit.clearAllUnits();
		Sprite.clearAll();
		Sprite.spriteList.clear();
		Sprite.spriteList = null;
		this.cursorSprite = null;
		this.carriedItems.removeAllElements();
		this.carriedItems = null;
		this.imgFrame = null;
		this.imgItem = null;
		this.barWidth = 0;
		this.barHeight = 0;
		this.barColors = null;
		TileMap.resetView();
		sleepMillis(80L);
		this.map = new TileMap(new StringBuffer().append(this.dirIndex).append("").toString(), this);

		Unit.setGameMap(this.map);
		//将英雄信息修改，并添加至渲染队列
		if (this.dirIndex == 12) {
			heroes[0].cardIds = new byte[]{1, 0, 0, 0, 0};
		}

		heroes[0].reloadAnimSets();
		heroes[0].atk = this.hintType;
		heroes[0].def = this.hintCount;
		heroes[0].finished = false;
		heroes[0].actionState = 0;
		heroes[0].setLevel(this.hintState);
		heroes[0].refresh();
		Unit.addUnit(heroes[0]);
		TileMap.initBuffer();
		TileMap.centerOn(heroes[0]);
		this.layoutQueue(true);
		this.applyTriggers();
		this.fadeState = 0;
		MapScript.setState((byte) 0);
		this.enter();
		this.battleStarted = 0;
	}

	/**
	 * A time of 0 snaps the view. Otherwise the target is clamped to 0..pixelSize - screenSize, or
	 * to 0 when the map is smaller than the screen. With a width of 640, a screen of 240 and a
	 * unit at 600, the target is 480 and is clamped to 400. This call blocks, drawing frames,
	 * until the view arrives.
	 */
	final void scrollToActor(Unit unit, int time) {
		if (unit == null) {
			return;
		}

		if (time == 0) {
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
			TileMap.moveSpeed = time;
			while(!TileMap.moveTowardTarget()) {
				Unit.runAllAnimations();
				this.draw(this.graphics);
				this.canvas.drawFrame();
			}

		}
	}

	private ItemRecord findHeroById(byte id) {
		for (int i = 0; i < partySize; i++) {
			if (heroes[i].unitId == id) {
				return heroes[i];
			}
		}

		return null;
	}

	private void closeDialog() {
		this.canvas.waitForOverlays();
		this.battle = null;
	}

	private synchronized void showMessage3(String text) {
		this.showConfirm(text, (byte) 0, (byte) -1, true, true, true);
	}

	final void addResource(int index, int amount) {
		this.gold[index] += amount;
	}

	/**
	 * An amount of 0 clears the whole stock. Otherwise the stock is floored at 0.
	 */
	private void consumeResource(int index, int amount) {
		if (amount == 0) {
			this.gold[index] = 0;
		} else {
			this.gold[index] -= amount;
			if (this.gold[index] < 0) {
				this.gold[index] = 0;
			}

		}
	}

	/**
	 * cards holds three bytes per member: [slot * 3] for kind 1 and [slot * 3 + 1] for kind 2. The
	 * worn item goes back to stock before the new one is taken. Items of any other kind are only
	 * consumed.
	 */
	final void useItem(int slot, int itemId) {
		if (this.gold[itemId] <= 0) {
			return;
		}

		EquipTemplate template;
		if ((template = EquipTemplate.getTemplate((byte)itemId)).kind == 1) {
			this.releaseItem((byte) slot, (byte) 1);
			this.cards[slot * 3] = (byte) itemId;
		} else if (template.kind == 2) {
			this.releaseItem((byte) slot, (byte) 2);
			this.cards[slot * 3 + 1] = (byte) itemId;
			// slot is looked up as a unit id. Only the leader's animations are reloaded.
			Unit unit;
			(unit = this.findHeroById((byte) slot)).equipId = (byte) itemId;
			if (unit.unitId == heroes[0].unitId) {
				unit.reloadAnimSets();
			}
		}

		if (--this.gold[itemId] <= 0) {
			this.gold[itemId] = 0;
		}

	}

	final void releaseItem(byte slot, byte kind) {
		byte itemId = 0;
		if (kind == 1) {
			itemId = this.cards[slot * 3];
			this.cards[slot * 3] = 0;
		} else if (kind == 2) {
			itemId = this.cards[slot * 3 + 1];
			this.cards[slot * 3 + 1] = 0;
			Unit unit;
			(unit = this.findHeroById(slot)).equipId = 0;
			if (unit.unitId == heroes[0].unitId) {
				unit.reloadAnimSets();
			}
		}

		this.gold[itemId]++;
	}

	/**
	 * Empty places show "-".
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
	 * -127 marks an empty place.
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

}
