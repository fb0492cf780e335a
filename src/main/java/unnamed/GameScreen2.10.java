package unnamed;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 implements Screen, OverlayListener, Runnable {
	private boolean active = true;
	GameScreen canvas;
	private TileMap map = null;
	private static byte globalState = 0;
	public static int screenWidth;
	public static int screenHeight;
	public static int cameraX;
	public static int cameraY;
	private ChatLog menu = null;
	private Resources battle;
	private ShopMenu battleSettings;
	Graphics graphics = null;
	static HeroData[] heroes;
	private byte[] rawData;
	byte partySize = 1;
	private byte[] hintBoxes = new byte[128];
	byte[] effects = new byte[128];
	byte[] itemCounts = new byte[64];
	byte[] altBuffer = new byte[64];
	int[] gold = new int[128];
	byte[] cards = new byte[12];
	public static StringBuffer messageBuffer = new StringBuffer();
	public static String lastMessage;
	public static Byte[] byteCache;
	private static byte cursorX;
	private static byte cursorY2;
	private boolean inBattle2;
	byte dirIndex;
	public static int panelHeight;
	private int selectedSlot = -1;
	byte actionTimer;
	private int bannerOffsetLeft;
	private int bannerOffsetRight;
	private byte[] keyBuffer = new byte[10];
	private Hashtable imageCache;
	public static boolean autoBattle;
	private static boolean loaded;
	private byte attackTarget;
	int enemyCount;
	byte[] enemyIds;
	private int actionCount;
	private byte savedHeroX;
	private byte savedHeroY;
	private byte savedHeroRank;
	public static boolean canEscape;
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
	private Image barFillLeft;
	private Image barFillRight;
	private Image barShine;
	byte phaseCountdown = 0;
	private Sprite cursorSprite2;
	private Sprite imgFrame2;
	private Image bgImage3;
	private static Image[] iconImages;
	public Image logo;
	public static Image bigLogo;
	public Sprite ef23Effect;
	private Sprite ef22Effect;
	byte[][] battleSequence;
	private byte[] iconIds;
	private byte iconCount;

	public final void sendMenuCommand() {
		handleCommand((byte)4);
	}

	final void playAnimation(byte x, byte y, byte llx, byte endFrame, byte repeats, String path, boolean existTemp) {
		if (!path.equals("ef") && !path.equals("r") && !path.equals("m")) {
			return;
		}
		// Reloading on the target cell's unit is held off during the animation and always turned
		// back on at the end, even when existTemp skipped turning it off.
		if (!existTemp && Unit.unitGrid[y][x] != null) {
			Unit.unitGrid[y][x].reloadRequested = false;
		}
		lastMessage = null;
		messageBuffer.delete(0, messageBuffer.length());
		messageBuffer.append(path).append(Integer.toString(llx));
		Sprite.loadSet(lastMessage = messageBuffer.toString(), null, false, (byte)0);
		lastMessage = null;
		messageBuffer.delete(0, messageBuffer.length());
		messageBuffer.append(path).append(Integer.toString(llx)).append(Unit.sepToken).append(Integer.toString(endFrame));
		Sprite spr = Sprite.get(lastMessage = messageBuffer.toString(), false);
		// repeats counts full passes: each time the last frame is reached the sprite restarts at
		// frame 0, at about 50 ms per frame.
		while (repeats > 0) {
			Unit.runAllAnimations();
			draw(graphics);
			// Drawn centred on the tile horizontally and anchored at its bottom edge, relative to
			// the camera.
			spr.draw(x * TileMap.tileWidth - cameraX + TileMap.halfTileWidth,
			         y * TileMap.tileHeight - cameraY + TileMap.tileHeight, graphics);
			spr.update();
			byte curFrame;
			if ((curFrame = spr.frame) >= spr.frameCount() - 1) {
				spr.setFrame((byte)0);
				repeats--;
			}
			canvas.drawFrame();
			sleepMillis(50L);
		}
		// All loaded sprites are dropped after the animation, not only this set.
		Sprite.clearAll();
		System.gc();
		if (Unit.unitGrid[y][x] != null) {
			Unit.unitGrid[y][x].reloadRequested = true;
		}
	}

	public final void showText(String message) {
		// textFinished stays true only while the paged text is shown.
		GameScreen.textFinished = true;
		canvas.showPagedText(message, 40L);
		GameScreen.textFinished = false;
	}

	final void slideUnit(byte unitId, boolean visible, byte direction, byte maxSteps, byte endFrame) {
		Unit unit = Unit.getUnitById(unitId);
		Vector vec = new Vector();
		byte x = (byte)unit.gridX, y = (byte)unit.gridY;
		int steps;
		// Directions: 0 up, 1 down, 2 left, 3 right. A blocked cell stops progress, since the
		// position is unchanged and later steps test the same cell again.
		switch (direction) {
			case 0:
				for (steps = 0; steps < maxSteps; ++steps) {
					if (Unit.terrain[y - 1][x] >= 0 && Unit.unitGrid[y - 1][x] == null) {
						vec.addElement(new byte[] {x, --y});
					}
				}
				break;
			case 1:
				for (steps = 0; steps < maxSteps; ++steps) {
					if (Unit.terrain[y + 1][x] >= 0 && Unit.unitGrid[y + 1][x] == null) {
						vec.addElement(new byte[] {x, ++y});
					}
				}
				break;
			case 2:
				for (steps = 0; steps < maxSteps; ++steps) {
					if (Unit.terrain[y][x - 1] >= 0 && Unit.unitGrid[y][x - 1] == null) {
						vec.addElement(new byte[] {--x, y});
					}
				}
				break;
			case 3:
				for (steps = 0; steps < maxSteps; ++steps) {
					if (Unit.terrain[y][x + 1] >= 0 && Unit.unitGrid[y][x + 1] == null) {
						vec.addElement(new byte[] {++x, y});
					}
				}
				break;
			default:
				break;
		}
		// endFrame is used as the facing only during the walk; the previous facing is restored
		// afterwards.
		int savedDirection = unit.direction;
		unit.direction = endFrame;
		moveAlongPath(unit, vec, visible);
		unit.direction = savedDirection;
	}

	final void moveUnitByRange(byte unitId, boolean visible, byte range1, byte range2, byte endFrame) {
		Unit unit;
		Vector path = TileMap.findPath((unit = Unit.getUnitById(unitId)).gridX, unit.gridY, range1, range2, false);
		int direction = unit.direction;
		unit.direction = endFrame;
		// moveCounter is reset so the walk starts from its first step.
		unit.moveCounter = 0;
		moveAlongPath(unit, path, visible);
		unit.direction = direction;
		path.removeAllElements();
		System.gc();
	}

	static void clearUnit(byte unitId) {
		Unit.removeUnitById(unitId);
	}

	public final void returnToMainState() {
		canvas.requestState((byte)1);
	}

	public final void healUnit(byte unitId, byte amount) {
		Unit unit;
		// The whole heal is skipped when animTimer + amount reaches 80; it is not cut down to fit.
		if ((unit = getUnitById(unitId)) != null && unit.animTimer + amount < 80) {
			for (int i = 0; i < amount; i++) {
				// statBuffer is filled from the counter before it is raised, then stats are
				// rebuilt for the new value.
				unit.statBuffer = Unit.calcExp(unit.animTimer);
				unit.animTimer++;
				unit.applyStats(createUnitStats(unitId, unit.animTimer));
			}
		}
	}

	final void startBattle(short endFrame) {
		barHeight = 0;
		selectedSlot = -1;
		// The first call only picks the target and sets loaded; the battle is built on the next
		// call. With endFrame -1 a random keyBuffer slot from 0 to 9 is used, and an empty slot
		// returns with loaded still false.
		if (!loaded) {
			if (endFrame == -1) {
				Random rand;
				int id = Math.abs((rand = new Random()).nextInt()) % 10;
				if (keyBuffer[id] == 0) {
					return;
				}
				this.attackTarget = keyBuffer[id];
			}
			else {
				this.attackTarget = (byte)endFrame;
			}
			loaded = true;
		}
		else {
			this.inBattle2 = false;
			savedHeroX = (byte)heroes[0].gridX;
			savedHeroY = (byte)heroes[0].gridY;
			savedHeroRank = (byte)heroes[0].rank;
			canvas.resetSoftKeyIcons();
			playIntro(graphics);
			phaseCountdown++;
			loaded = false;
			autoBattle = true;
			carriedItems = new Vector();
			map.release();
			map = null;
			Unit.clearAllUnits();
			Sprite.clearAll();
			ItemData2.clearCache();
			Sprite.cache.clear();
			Sprite.cache = null;
			sleepMillis(80L);
			// The old map, units, sprites and caches are released before the next map and its
			// images load. mapInfo holds the map at [1], the music number at [2], the enemy count
			// at [3], the escape flag at [4] and enemy types from [5].
			byte[] mapInfo = findWarRecord(this.attackTarget);
			System.gc();
			sleepMillis(100L);
			// Shift binds looser than minus, so 320 pixels high gives ((20 - 6) >> 1) + 4 = 11;
			// screens under 250 high move down one more row.
			int centerRow = ((screenHeight >> 4) - 6 >> 1) + 2 + 1 + 1;
			if (screenHeight < 250) {
				centerRow++;
			}
			int columns;
			// 16-pixel columns: 240 wide gives 15 columns and margin 3, so the party stands at
			// columns 12 and 11. Screens under 200 wide add one to the margin.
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
			Unit.mapReady = true;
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
			phaseCountdown++;
			canEscape = mapInfo[4] == 1;
			// Party rows index battleSequence; only the first actionCount of them are used, one
			// per hero.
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
			phaseCountdown++;
			this.actionCount = partySize;
			this.barColors = null;
			this.barColors = new int[actionCount];
			byte yi = 0;
			this.iconCount = (byte)(this.actionCount + this.enemyCount);
			iconImages = null;
			iconImages = new Image[this.iconCount];
			this.iconIds = null;
			this.iconIds = new byte[this.iconCount];
			ItemDef.fillBytesByDoubling(this.iconIds, (byte) -1);
			for (int i = 0; i < this.actionCount; i++) {
				heroes[i].reset();
				byte row = partyRows[i];
				heroes[i].gridX = this.battleSequence[row][0];
				heroes[i].gridY = this.battleSequence[row][1];
				heroes[i].updatePosition();
				heroes[i].refresh();
				heroes[i].bonusStats = null;
				Unit.addUnit(heroes[i]);
				String spPath = new StringBuffer().append("/sprite/r").append(i).toString();
				iconImages[yi] = GameScreen.loadImage(spPath);
				yi++;
				addHeroIcon(heroes[i], this.iconIds, i);
				heroes[i].idleDelay = 500;
				if (dirIndex == 12) {
					heroes[i].skillIds = new byte[] {
					        1, 3, 6, 10, 0
					};
				}
				ItemData2.loadItems(heroes[i], table);
				heroes[i].initBattle();
				System.gc();
				sleepMillis(2L);
				phaseCountdown++;
			}
			phaseCountdown++;
			this.bgImage3 = GameScreen.loadImage("/warNum");
			// The info bar image is built once per map and reused while infoBar is set; spawnY
			// doubles as its height.
			if (this.map.infoBar == null) {
				this.map.spawnY = 22;
				this.map.spawnX = 20;
				this.map.infoBar = Image.createImage(screenWidth >> 1, this.map.spawnY);
				Graphics bar;
				(bar = this.map.infoBar.getGraphics()).setColor(5457472);
				bar.fillRect(0, 0, screenWidth >> 1, this.map.spawnY);
				ItemDef.fillGradient(8550912, 13747712, 0, 2, screenWidth >> 2, 1, true, bar);
				ItemDef.fillGradient(13747712, 8550912, screenWidth >> 2, 2, screenWidth >> 1, 1, true, bar);
				ItemDef.fillGradient(8550912, 13747712, 0, this.map.spawnY - 2, screenWidth >> 2, 1, true, bar);
				ItemDef.fillGradient(13747712, 8550912, screenWidth >> 2, this.map.spawnY - 2, screenWidth >> 2, 1, true, bar);
				bar.setColor(12360089);
				bar.fillRect(1, 4, (screenWidth >> 1) - 2, this.map.spawnY - 7);
			}
			ItemData.loadData();
			// Enemy i takes spawn row i, and enemyIds holds three entries, so rows 0 to 2 are the
			// enemy places. A type of 0 leaves enemyIds[i] at 0 and adds no icon.
			for (int i = 0; i < this.enemyCount; i++) {
				int enemyType = mapInfo[i + 5];
				this.enemyIds[i] = 0;
				if (enemyType != 0) {
					String info[] = ItemData.findRecord(enemyType);
					// typeId keeps the type while enemyType is raised to a unit id not yet taken.
					byte typeId = (byte)enemyType;
					// first free unit id starting from the enemy type
					for (; Unit.getUnitById(enemyType) != null; enemyType++) {
					}
					this.enemyIds[i] = (byte)enemyType;
					ItemData enemy;
					(enemy = new ItemData((byte)enemyType, typeId,
					                      info, battleSequence[i][0], battleSequence[i][1], false)).reset();
					enemy.updatePosition();
					enemy.refresh();
					Unit.addUnit(enemy);
					String spritePath = new StringBuffer().append("/sprite/m").append(enemy.spriteIndex).toString();
					iconImages[yi] = GameScreen.loadImage(spritePath);
					yi++;
					addHeroIcon(enemy, this.iconIds, i + this.actionCount);
					enemy.idleDelay = 500;
					// Staggers idle timing by 32 per enemy: 500, 468, 436.
					enemy.idleDelay -= i << 5;
					ItemData2.loadItems(enemy, table);
					// A height of 48 splits into 16 on top and 32 below.
					enemy.topHalf = enemy.totalHeight / 3;
					enemy.bottomHalf = enemy.totalHeight - enemy.topHalf;
					this.barWidth += enemy.statBuffer;
					this.barHeight += enemy.barHeight;
					// Drop ids are moved to carriedItems up to the first zero, then released from
					// the enemy.
					addRemovedIds(enemy.dropItems);
					enemy.dropItems = null;
					System.gc();
					sleepMillis(2L);
					phaseCountdown++;
				}
			}
			ItemData.unloadData();
			phaseCountdown++;
			table.table.clear();
			table.table = null;
			this.imgItem = GameScreen.loadImage("/miss");
			bigLogo = GameScreen.loadImage("/sprite/00");
			this.imgBack = GameScreen.loadImage("/R");
			this.bImage = GameScreen.loadImage("/B");
			this.imgRight = GameScreen.loadImage("/Injure");
			this.criticalImage = GameScreen.loadImage("/Critical");
			this.barFillLeft = GameScreen.loadImage("/warHp");
			this.barFillRight = GameScreen.loadImage("/warMp");
			this.barShine = GameScreen.loadImage("/HighLightEffect");
			this.bannerOffsetLeft = -40;
			this.bannerOffsetRight = screenWidth + 40;
			if (dirIndex == 12) {
				this.imgFrame = GameScreen.loadImage("/ui_31");
			}
			else {
				this.imgFrame = GameScreen.loadImage("/ui_29");
			}
			this.logo = GameScreen.loadImage("/ui_30");
			phaseCountdown++;
			Sprite.sprites.remove("warinfo");
			Sprite.sets.remove("warinfo");
			Sprite.clearAll();
			Sprite.loadSet("ui50", null, false, (byte)0);
			this.cursorSprite2 = Sprite.get("ui50_0", false);
			this.imgFrame2 = Sprite.get("ui50_1", false);
			if (this.ef23Effect == null) {
				Sprite.loadSet("ef23", null, false, (byte)0);
				this.ef23Effect = Sprite.get("ef23_0", false);
				this.ef23Effect.setFrame((byte)0);
			}
			if (this.ef22Effect == null) {
				Sprite.loadSet("ef22", null, false, (byte)0);
				this.ef22Effect = Sprite.get("ef22_0", false);
				this.ef22Effect.setFrame((byte)0);
			}
			// phaseCountdown counts loading steps and returns to 0 once everything is loaded.
			phaseCountdown = 0;
			render(graphics, false);
			System.gc();
		}
	}

	final void showMessage2(String n) {
		showText(n);
	}

	final void updateEffect(boolean addOrRemove, byte effectId) {
		if (effectId <= 0) {
			return;
		}
		LookupTable table;
		String effectInfo[] = (table = ItemDef.openDataFile()).get(new StringBuffer().append("").append(effectId).toString());
		byte modType = Byte.parseByte(effectInfo[3]);
		byte modValue = Byte.parseByte(effectInfo[4]);
		if (addOrRemove) {
			if (modType != 0 && modValue != 0) {
				updateStatus(true, modType, modValue);
			}
			// effects is a zero-terminated list: an id goes into the first zero slot and is
			// dropped when none is free.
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
					// Shifting left keeps the list packed with no gaps before the zeros.
					for (int ri = i; ri < last; ri++) {
						effects[ri] = effects[ri + 1];
					}
					effects[effects.length - 1] = 0;
					updateStatus(false, modType, (byte)0);
					break;
				}
			}
		}
	}

	final void updateSkill(boolean f, byte id) {
		if (id <= 0) {
			return;
		}
		if (f) {
			if (altBuffer[0] < 30) {
				altBuffer[0] = (byte)(altBuffer[0] + 1);
				// altBuffer[0] is the count; ids sit at odd indices, so with a count of 2 they are
				// at 1 and 3. At 30 entries new ids are dropped.
				altBuffer[2 * altBuffer[0] - 1] = id;
			}
		}
		else {
			int len = altBuffer[0] << 1;
			for (int i = 1; i < len; i++) {
				if (i % 2 != 1 || id != altBuffer[i]) {
					continue;
				}
				if (altBuffer[0] > 1) {
					// Later ids slide down two places so the list stays packed after a removal.
					for (int last = (altBuffer[0] << 1) - 2, ri = i; ri < last; ri++) {
						altBuffer[ri] = altBuffer[ri + 2];
					}
				}
				altBuffer[altBuffer[0] << 1] = 0;
				altBuffer[(altBuffer[0] << 1) - 1] = 0;
				altBuffer[0] = (byte)(altBuffer[0] - 1);
				break;
			}
		}
	}

	private void updateStatus(boolean f, byte id, byte value) {
		if (id <= 0) {
			return;
		}
		if (f) {
			if (itemCounts[0] < 30) {
				itemCounts[0] = (byte)(itemCounts[0] + 1);
				// itemCounts[0] is the count and entries take three bytes: the id at 3n-2 and the
				// value at 3n, so entry 2 uses 4 and 6.
				itemCounts[3 * itemCounts[0] - 2] = id;
				itemCounts[3 * itemCounts[0]] = value;
			}
		}
		else {
			int len = (itemCounts[0] << 1) + itemCounts[0];
			for (int i = 1; i < len; i++) {
				if (i % 3 != 1 || id != itemCounts[i]) {
					continue;
				}
				if (itemCounts[0] > 1) {
					// Later entries slide down three places to keep the list packed.
					for (int last = (itemCounts[0] << 1) + itemCounts[0] - 3, ri = i; ri < last; ri++) {
						itemCounts[ri] = itemCounts[ri + 3];
					}
				}
				itemCounts[(itemCounts[0] << 1) + itemCounts[0]] = 0;
				itemCounts[(itemCounts[0] << 1) + itemCounts[0] - 2] = 0;
				itemCounts[(itemCounts[0] << 1) + itemCounts[0] - 1] = 0;
				itemCounts[0] = (byte)(itemCounts[0] - 1);
				break;
			}
		}
	}

	final void setMapFlag(boolean f, byte x, byte y) {
		if (Unit.blockGrid == null) {
			// Created on first use at map size and indexed [y][x]; true clears a cell to 0, false
			// marks it -1.
			Unit.blockGrid = new byte[TileMap.mapHeight][TileMap.mapWidth];
		}
		if (f) {
			Unit.blockGrid[y][x] = 0;
		}
		else {
			Unit.blockGrid[y][x] = -1;
		}
	}

	private void addRemovedIds(byte[] ids) {
		for (int i = 0, len = ids.length; i < len && ids[i] != 0; i++) {
			carriedItems.addElement(new Byte(ids[i]));
		}
	}

	public final void run() {}

	final EquipTemplate getTerrain(int x, int y) {
		// cards holds 12 entries read as x * 3 + y, so y runs 0 to 2 and x 0 to 3.
		return EquipTemplate.getTemplate(cards[x * 3 + y]);
	}

	final void onUnitCommand(byte type, byte id) {
		// A negative id hands its magnitude to applyCommand instead.
		if (id < 0) {
			applyCommand(type, -id);
			return;
		}
		if (type == 125) {
			// Type 125 goes straight to the single hero; with a party, a cancelled choice (-1)
			// gives it to heroes[0].
			if (partySize <= 1) {
				heroes[0].addExp(id);
				return;
			}
			String names[] = getSlotNames();
			byte slotIds[] = getSlotIds();
			ListMenu renderer;
			(renderer = new ListMenu(screenWidth >> 1, partySize + 1, "把勇气分给", names, null, slotIds, canvas, null, null))
			        .setSoftKeys((byte)0, (byte)1);
			byte choice;
			if ((choice = renderer.waitForSelection(true, renderer, canvas, false)) == -1) {
				heroes[0].addExp(id);
				return;
			}
			for (int i = 0; i < partySize; i++) {
				if (heroes[i].unitId == choice) {
					heroes[i].addExp(id);
				}
			}
		}
		else {
			setHeroStat(type, id);
		}
	}

	final void changeSupplies(int count) {
		if (count == -999) {
			// -999 halves the supplies and drops a half below 2 to zero: 10 becomes 5, 3 becomes
			// 0.
			this.gold[0] = gold[0] >> 1 < 2 ? 0 : gold[0] >> 1;
		}
		else {
			this.gold[0] += count;
		}
		// Supplies never go below zero.
		if (this.gold[0] < 0) {
			this.gold[0] = 0;
		}
	}

	final void setHint(String message) {
		this.map.title = message;
	}

	static void setUnitName(byte unitId, String name) {
		Unit u;
		if ((u = Unit.getUnitById(unitId)) != null) {
			u.unitName = name;
		}
	}

	final void removeUnit(byte unitId) {
		for (int i = 0; i < partySize; i++) {
			if (rawData[i] == unitId) {
				heroes[i].animSets = null;
				heroes[i].currentAnim = null;
				if (imageCache == null) {
					imageCache = new Hashtable();
				}
				// The leaving hero stays in imageCache under its unit id after it leaves the
				// party.
				imageCache.put(new Byte(unitId), heroes[i]);
				String msg = heroes[i].unitName;
				heroes[i] = null;
				rawData[i] = -127;
				partySize--;
				// close the gap left in the party
				int ri = i;
				// partySize is already one lower, so partySize + 1 covers the old last slot; -127
				// marks an empty rawData slot.
				for (int next = i + 1; next < partySize + 1 && heroes[next] != null; next++) {
					heroes[ri] = heroes[next];
					rawData[ri] = rawData[next];
					heroes[next] = null;
					rawData[next] = -127;
					ri++;
				}
				showDialog(new StringBuffer().append(msg).append("离开了队伍!").toString(), (byte)0, (byte) -1, true, true, true);
			}
		}
	}

	final void showChoiceDialog(byte j, byte h1, String t, String message) {
		int count = 1;
		Vector lines = new Vector();
		int last = 0, len = message.length();
		// '#' separates the options: "A#B#C" gives three options with ids h1+1 to h1+3, and the
		// one picked is stored in hintBoxes[j].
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
			ids[i] = (byte)(h1 + 1 + i);
		}
		ListMenu renderer;
		(renderer = new ListMenu(screenWidth, count, null, options, null, ids, canvas, null, null)).setSoftKeys((byte)0, (byte)-1);
		renderer.setPosition(ListMenu.offsetX, ListMenu.offsetY);
		renderer.setItem(ListMenu.menuWidth, renderer.getHeight());
		String ots[] = new String[ids.length];
		for (int i = 0, n = ids.length; i < n; i++) {
			ots[i] = t;
		}
		hintBoxes[j] = ListMenu.waitForChoice(true, renderer, ots, canvas, this, 4);
	}

	final void setActionState(short s, byte h2, byte h3) {
		// hintBoxes[h2] becomes h3 + 2 when supplies reach s, else h3 + 1.
		if (this.gold[0] >= s) {
			hintBoxes[h2] = (byte)(h3 + 2);
		}
		else {
			hintBoxes[h2] = (byte)(h3 + 1);
		}
	}

	final void endBattle() {
		showDialog("战斗结束", (byte)0, (byte) -1, true, true, true);
		resetMap();
	}

	final void adjustUnitStat(byte id, byte m, byte opposite) {
		Unit hero = null;
		int s = 0;
		while (true) {
			if (s >= partySize) {
				break;
			}
			if (heroes[s].unitId == id) {
				hero = heroes[s];
				break;
			}
			s++;
		}
		if (hero == null) {
			return;
		}
		// 1 adds the skill, -1 removes it; any other value or an id not in the party does nothing.
		if (opposite == 1) {
			hero.addSkill(m);
		}
		else if (opposite == -1) {
			hero.removeSkill(m);
		}
	}

	final void rollRandom(byte id, byte rangeMax) {
		Random rand;
		// The result runs from 1 to rangeMax; a rangeMax of 0 throws ArithmeticException.
		byte r = (byte)(Math.abs((rand = new Random()).nextInt() % rangeMax) + 1);
		hintBoxes[id] = r;
	}

}
