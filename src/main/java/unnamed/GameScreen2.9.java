package unnamed;

import efgame.GameMIDlet;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the party and drives blocking sequences (unit movement, shop, defeat and victory screens).
 * Each sequence draws frames and sleeps on the calling thread until it ends.
 */
public final class GameScreen2 implements Screen, OverlayListener, Runnable {

	private boolean enabled = true;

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

	// ids of the heroes in the party, by slot
	private byte[] rawData;
	byte partySize = 1;
	private byte itemSlots[] = new byte[128];
	byte[] itemCounts = new byte[64];
	// [count, unitId, buff, unitId, buff, ...]
	private byte[] buffSlots = new byte[64];
	byte[] altBuffer = new byte[64];
	int[] gold = new int[128];

	static byte currentSlot = -1;
	static String[] labels = new String[]{"无", "无", "无"};
	static byte[] saveHeader = new byte[]{17, 0, 0, 0, 2, 0, 0};
	public static boolean audioReady = false;
	public static StringBuffer messageBuffer = new StringBuffer();
	public static String lastMessage;
	private String gameName = "jingwu";
	int frameCounter = 0;
	private ItemPanel dialog;
	private Unit activeUnit;
	byte actionState;
	private byte currentSkillId;
	private boolean finished2;
	private byte animCounter = (byte) 0;
	private static Unit mainSprite;
	private byte cellSize = (byte) 32;
	private static int digitHeight;
	private Vector dialogLines = null;
	private Hashtable imageCache;
	boolean inBattle = false;
	private byte exitCodeA = (byte) 5;
	private byte exitCodeB = (byte) 16;
	private byte exitCodeC = (byte) 20;
	// 胜利动画用的图片数组
	private Image[] frames;
	private Sprite effectPlayer;
	private int cursor, attackTarget, defenseTarget, attackShown, cursorY, cursorW;
	private byte levelUpFlag = (byte) 0;
	private byte battleStarted;
	private Image bgImage;
	private Image bgImage2;
	public static boolean autoBattle;
	private byte colorIndex;
	byte[] enemyIds;
	private int barWidth, barHeight;
	int[] barColors;
	private Vector carriedItems;

	final void openShop() {
		byte tabIndex = 0;
		// In auto battle no tab menu appears and tabIndex stays 0, so the shop opens in buy mode,
		// centred on screen.
		if (!autoBattle) {
			String[] tabNames = new String[]{"购买", "卖出"};
			byte[] tabFlags = new byte[]{0, 1};
			ListMenu tabMenu = new ListMenu(ListMenu.menuWidth, tabNames.length + 1, "商店", tabNames, null, tabFlags, canvas, this, null);
			tabMenu.setSoftKeys((byte) 0, (byte) 1);
			tabIndex = tabMenu.waitForSelection(true, tabMenu, canvas, false);
		}

		EquipTemplate[] buyItems = new EquipTemplate[dialogLines.size()];
		for (int i = 0, li = dialogLines.size(); i < li; i++) {
			EquipTemplate template;
			// Ids without a template leave a null entry in buyItems and are only logged.
			if ((template = EquipTemplate.getTemplate(((Byte) dialogLines.elementAt(i)).byteValue())) != null) {
				buyItems[i] = template;
			} else {
				System.out.println("------------\tbuyItems = null;");
				System.out.println(("编号i: ") + i);
			}
		}

		Vector myItemList = collectItems((Vector) null, (byte) -1);

		EquipTemplate[] cellItems = new EquipTemplate[myItemList.size()];
		myItemList.copyInto(cellItems);
		// Empty lists are handed to ShopMenu as null.
		if (buyItems.length == 0) {
			buyItems = null;
			System.out.println("\tbuyItems = null;");
		}
		if (cellItems.length == 0) {
			cellItems = null;
			System.out.println("\tmyItems = null;");
		}
		if (!autoBattle) {
			if (tabIndex == 0) {
				// The last ShopMenu argument is false for the buy tab and true for the sell tab.
				battleSettings = new ShopMenu(Resources.panelWidth, Resources.panelHeight, Resources.panelX, Resources.panelY, this, canvas, buyItems, cellItems, false);
				battleSettings.setSoftKeys((byte) 0, (byte) 1);
				battleSettings.setListener(this);
				canvas.addOverlay(battleSettings);
			} else if (tabIndex == 1) {
				battleSettings = new ShopMenu(Resources.panelWidth, Resources.panelHeight, Resources.panelX, Resources.panelY, this, canvas, buyItems, cellItems, true);
				battleSettings.setSoftKeys((byte) 0, (byte) 1);
				battleSettings.setListener(this);
				canvas.addOverlay(battleSettings);
			}
		} else {
			if (canvas.getWidth() > ListMenu.menuWidth) {
				// Subtraction binds before >>. Example: (240 - 176) >> 1 = 32.
				ListMenu.offsetX = canvas.getWidth() - ListMenu.menuWidth >> 1;
			}
			if (canvas.getHeight() > ListMenu.menuHeight) {
				ListMenu.offsetY = canvas.getHeight() - ListMenu.menuHeight >> 1;
			}
			battleSettings = new ShopMenu(Resources.panelWidth, Resources.panelHeight, Resources.panelX, Resources.panelY, this, canvas, buyItems, cellItems, false);
			battleSettings.setSoftKeys((byte) 0, (byte) 1);
			battleSettings.setListener(this);
			canvas.addOverlay(battleSettings);
		}

		// The stock list is consumed even when a tab result other than 0 or 1 opened no shop. It
		// must be refilled before the next call.
		dialogLines.removeAllElements();
		dialogLines = null;
	}

	/**
	 * 设置全局变量flg为新值v
	 */
	final void setFlag(byte index, byte value) {
		// Slot 121 set to 1 doubles drop chances in showVictory. The index must be 0..127.
		itemSlots[index] = value;
	}

	final void addHero(String heroName, byte heroIdx) {
		try {
			byte slot;
			// Index 0 always goes in front, and existing entries shift up one slot first. heroes
			// and rawData therefore need room for partySize + 1 entries.
			if (heroIdx == 0) {
				slot = 0;
				for (int i = partySize; i > 0; i--) {
					heroes[i] = heroes[i - 1];
					rawData[i] = rawData[i - 1];
				}
			} else {
				slot = partySize;
			}
			DataInputStream stream = openSlotStream(heroIdx);
			// A cached record for this index is taken out of the cache and reused. Without one, a
			// saved stream is read, and without a stream a fresh record is built.
			if (imageCache != null && imageCache.containsKey(new Byte(heroIdx))) {
				heroes[slot] = (ItemRecord) imageCache.remove(new Byte(heroIdx));
			} else if (stream == null) {
				// The default names are indexed by heroIdx, so this branch needs heroIdx in 0..3.
				String[] heroNames = new String[]{"王越", "童渊", "杜文雁", "颜雨"};
				heroes[slot] = new ItemRecord(heroIdx, heroNames[heroIdx], heroIdx, createUnitStats(heroIdx, 1), false);
			} else {
				heroes[slot] = new ItemRecord(stream, false);
			}
			heroes[slot].currentMode = heroes[slot].defaultMode;
			rawData[slot] = heroIdx;
			++partySize;
			if (heroName != "") {
				showConfirm(heroName, (byte) 0, (byte) -1, true, true, true);
			}
			stream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return;
	}

	final void setHeroHp(byte heroIdx, short hpDelta) {
		mainSprite = null;
		// If several slots hold the id, the last one wins. With no match, the static mainSprite is
		// left null and nothing changes.
		for (int i = 0; i < partySize; ++i) {
			if (rawData[i] != heroIdx) continue;
			mainSprite = heroes[i];
		}
		int hp = hpDelta + 0;
		if (mainSprite != null) {
			mainSprite.changeHp(hp);
		}
	}

	final void setHeroMp(byte heroIdx, short mpDelta) {
		Unit hero = null;
		// i goes through a byte cast each step, matching partySize being a byte.
		for (int i = 0; i < this.partySize; i = (int) ((byte) (i + 1))) {
			if (rawData[i] != heroIdx) continue;
			hero = heroes[i];
		}
		int mp = mpDelta + 0;
		if (hero != null) {
			hero.changeMp(mp);
		}
	}

	/**
	 * The delta is applied with changeExp, and the last matching slot wins.
	 */
	final void setHeroStat(byte heroIdx, short hpDelta) {
		Unit hero = null;
		for (int i = 0; i < this.partySize; ++i) {
			if (rawData[i] != heroIdx) continue;
			hero = heroes[i];
		}
		int hp = hpDelta + 0;
		if (hero != null) {
			hero.changeExp(hp);
		}
	}

	/**
	 * Direction 0 moves up, 1 down, 2 left, 3 right.
	 */
	final void moveActor(byte heroIdx, boolean panCamera, byte direction, byte steps, byte stepSize) {
		Unit hero = Unit.getUnitById(heroIdx);
		int distMoved = 0;
		if (!hero.canMoveTo(direction)) {
			return;
		}
		hero.actionState = 94;
		do {
			distMoved += stepSize;
			if (direction == 0) {
				hero.pixelY -= stepSize;
				// The grid cell is claimed on the first sub-step of each tile, so the unit
				// occupies its destination while still sliding toward it.
				if (distMoved == stepSize) {
					Unit.moveUnit(hero, hero.gridX, hero.gridY - 1);
				}
				if (panCamera) {
					int newCameraY = cameraY - stepSize;
					// The camera scrolls only when the new position fits the map and the unit's
					// offset is not already on that side. Otherwise the offset moves instead, so
					// near an edge the unit walks off centre and must come back before scrolling
					// resumes.
					if (!this.map.fitsY(newCameraY) || hero.offsetY > 0) {
						hero.offsetY -= stepSize;
					} else {
						TileMap.scrollTo(cameraX, newCameraY);
					}
				}
			} else if (direction == 1) {
				hero.pixelY += stepSize;
				if (distMoved == stepSize) {
					Unit.moveUnit(hero, hero.gridX, hero.gridY + 1);
				}
				if (panCamera) {
					int newCameraY = cameraY + stepSize;
					if (!this.map.fitsY(newCameraY) || hero.offsetY < 0) {
						hero.offsetY += stepSize;
					} else {
						TileMap.scrollTo(cameraX, newCameraY);
					}
				}
			} else if (direction == 2) {
				hero.pixelX -= stepSize;
				if (distMoved == stepSize) {
					Unit.moveUnit(hero, hero.gridX - 1, hero.gridY);
				}
				if (panCamera) {
					int newCameraX = cameraX - stepSize;
					if (!this.map.fitsX(newCameraX) || hero.offsetX > 0) {
						hero.offsetX -= stepSize;
					} else {
						TileMap.scrollTo(newCameraX, cameraY);
					}
				}
			} else if (direction == 3) {
				hero.pixelX += stepSize;
				if (distMoved == stepSize) {
					Unit.moveUnit(hero, hero.gridX + 1, hero.gridY);
				}
				if (panCamera) {
					int newCameraX = cameraX + stepSize;
					if (!this.map.fitsX(newCameraX) || hero.offsetX < 0) {
						hero.offsetX += stepSize;
					} else {
						TileMap.scrollTo(newCameraX, cameraY);
					}
				}
			}
			// A tile counts as done after tileWidth pixels, for vertical moves too. Example:
			// stepSize 4 with tileWidth 32 gives 8 frames of 30 ms per tile.
			if (distMoved >= TileMap.tileWidth) {
				distMoved = 0;
				--steps;
				// The walk stops early when the next tile is blocked. A blocked first tile returns
				// before any state changes.
				if (!hero.canMoveTo(direction) || steps <= 0) break;
			}
			Unit.runAllAnimations();
			this.draw(this.graphics);
			this.canvas.drawFrame();
			this.sleepMillis(30L);
		} while (true);
		if (hero.team == 0) {
			scrollToActor(heroes[0], 8);
		}
	}

	/**
	 * 战斗失败
	 */
	final void showBattleResult() {
		TileMap.transitionActive = false;
		TileMap.transitionDone = false;
		TileMap.wipeHeight = 0;
		this.inBattle = true;
		Unit.active = false;
		this.pause(1000L);
		GameScreen2.playMusicFile("/3.mid", (byte) 1);
		showConfirm("战斗失败", (byte) 0, (byte) -1, true, true, true);
		this.draw(this.graphics);
		String[] dreamStr = new String[]{"角色全部阵亡，游戏结束。 "};
		// A colorIndex equal to exitCodeA, B or C swaps the message. Further down, it also clears
		// battle state instead of running task 27.
		if (this.colorIndex == this.exitCodeA || this.colorIndex == this.exitCodeB || this.colorIndex == this.exitCodeC) {
			dreamStr[0] = "战斗失败！";
		}
		Random random = new Random();
		// nextInt() % length can be negative, so abs keeps the index in range. With one message
		// the index is always 0.
		int index = random.nextInt() % dreamStr.length;
		index = Math.abs(index);
		Vector dreamInfo = new Vector();
		GameScreen.wrapText(dreamInfo, dreamStr[index], screenWidth - 8);
		String[] dreamText = new String[dreamInfo.size()];
		dreamInfo.copyInto(dreamText);
		this.canvas.setSoftKeyIcons((byte) 0, (byte) -1);
		int dreamLineIdx = 0;
		int dreamCharIdx = 0;
		byte dreamScrollSpeed = 10;
		// Centres a block four font heights tall plus 24 px per extra line. Lines are drawn 24 px
		// apart.
		int dreamHeaderY = (getMapWidth() - ((GameScreen.fontHeight << 2) + 24 * (dreamText.length - 1)) >> 1) + GameScreen.halfFontHeight;
		GameScreen.clearKeyAction();
		int drawY = 0;
		int lastLine = dreamText.length - 1;
		do {
			int lineY = dreamHeaderY;
			this.graphics.setColor(0);
			// A curtain of black lines every 2 px grows by dreamScrollSpeed per frame until it
			// passes getMapWidth() + 10.
			for (int clip = 0; clip < drawY; clip += 2) {
				graphics.drawLine(0, clip, screenWidth, clip);
			}
			if (drawY <= this.getMapWidth() + 10) {
				drawY += dreamScrollSpeed;
			}
			this.graphics.setColor(0xFFFFFF);
			for (int line = 0; line <= dreamLineIdx; ++line) {
				if (line == dreamLineIdx) {
					this.graphics.setColor(0);
					this.graphics.fillRect(0, lineY, screenWidth, GameScreen.fontHeight);
					this.graphics.setColor(0xFFFFFF);
					this.graphics.drawString(dreamText[line].substring(0, dreamCharIdx), screenWidth - GameScreen.font.stringWidth(dreamText[line]) >> 1, lineY, 20);
				} else {
					this.graphics.setColor(0);
					this.graphics.fillRect(0, lineY, screenWidth, GameScreen.fontHeight);
					this.graphics.setColor(0xFFFFFF);
					this.graphics.drawString(dreamText[line], screenWidth - GameScreen.font.stringWidth(dreamText[line]) >> 1, lineY, 20);
				}
				lineY += 24;
			}
			int key = GameScreen.getKeyAction();
			// Without key 25 or 16, the text reveals one character per 50 ms frame. The last line
			// stops at its full length.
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
			// A press on an earlier line shows all the text at once. A press while the last line
			// is current leaves the loop, even mid-line.
			if (dreamLineIdx >= lastLine) break;
			dreamLineIdx = lastLine;
			dreamCharIdx = dreamText[dreamLineIdx].length();
			GameScreen.clearKeyAction();
		} while (true);
		this.canvas.waitForOverlays();
		this.graphics.setColor(0);
		this.graphics.fillRect(0, 0, screenWidth, drawY);
		for (int line = 0; line < dreamText.length; ++line) {
			dreamText[line] = null;
		}
		dreamInfo.removeAllElements();
		if (this.colorIndex == this.exitCodeA || this.colorIndex == this.exitCodeB || this.colorIndex == this.exitCodeC) {
			this.inBattle = false;
			if (this.activeUnit != null) {
				this.activeUnit.resetActionState();
				this.activeUnit = null;
			}
			ItemData2.clearTable();
			resetMap();
			// Only exitCodeA runs task 31. When that returns false, the game switches to screen 1.
			if (this.colorIndex == this.exitCodeA) {
				boolean bl = handleTask((byte) 31);
				if (!bl) {
					autoBattle = false;
					this.midlet.switchScreen((byte) 1);
					System.gc();
				}
			}
		} else {
			// Task 27 decides between going on to the victory screen and asking the player to
			// reload.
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
		// The round count starts at 1, takes the largest barColors entry in the party, and is
		// reported only from 3 rounds on.
		int maxRound = 1;
		for (int i = 0; i < this.partySize; ++i) {
			if (maxRound <= this.barColors[i]) {
				maxRound = this.barColors[i];
			}
		}
		for (int n = 0; n < this.partySize; ++n) {
			if (heroes[n].actionState != 60) {
				heroes[n].resetBattleState();
			} else {
				heroes[n].hp++;
				heroes[n].actionState = (byte) 0;
			}
		}
		if (maxRound >= 3) {
			messageBuffer.append("经过#r" + Integer.toString(maxRound) + "#个回合激战后胜利！\n");
		}
		// Each share is barWidth × (saveHeader[5] + 1) / partySize, truncated. Example: 90 × 1 / 4
		// = 22.
		this.cursor = this.barWidth * (GameScreen2.saveHeader[5] + 1) / this.partySize;
		messageBuffer.append("获得金钱奖励" + Integer.toString(this.barHeight) + "G");
		gold[0] += this.barHeight;
		if (itemCounts[0] > 0) {
			ItemData.loadData();
			// [count, enemyId, killed, required, ...]
			int limit = (itemCounts[0] << 1) + itemCounts[0];
			for (int slot = 1; slot < limit; ++slot) {
				if (slot % 3 != 1) continue;
				String[] enemyInfo = ItemData.findRecord(itemCounts[slot]);
				if (enemyInfo[0] != "") {
					if (itemCounts[slot + 1] < itemCounts[slot + 2]) {
						messageBuffer.append("\n已杀" + enemyInfo[0] + "数目" + "#r" + Integer.toString(itemCounts[slot + 1])
								+ "/" + Integer.toString(itemCounts[slot + 2]) + "#");
						continue;
					}
					// A finished entry shows required/required, so the kill count is never
					// displayed above the target.
					messageBuffer.append("" + "\n已杀" + enemyInfo[0] + "数目" + "#r" + Integer.toString(itemCounts[slot + 2])
							+ "/" + Integer.toString(itemCounts[slot + 2]) + "#(已完成)");
				}
			}
			ItemData.unloadData();
		}
		String dropText = null;
		byte[] dropCounts = new byte[128];
		int amt = this.carriedItems.size();
		// Carried item ids index a 128-entry table, so they must lie in 0..127.
		for (int i = 0; i < amt; ++i) {
			++dropCounts[((Byte) this.carriedItems.elementAt((int) i)).byteValue()];
		}
		for (int ii = 0, lk = dropCounts.length; ii < lk; ++ii) {
			if (dropCounts[ii] == 0) continue;
			EquipTemplate template = EquipTemplate.getTemplate((byte) ii);
			int rn = Math.abs(Unit.random.nextInt() % 100);
			int dropMultiplier = this.itemSlots[121] == 1 ? 2 : 1;
			// The drop chance is rank × copies carried × multiplier percent. Example: rank 10 with
			// two copies and flag 121 set gives 40%. At most one unit per item id is granted.
			if (rn >= template.rank * dropCounts[ii] * dropMultiplier) continue;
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
		String strTmp = messageBuffer.toString();
		GameScreen2 zm = this;
		zm.battleStarted = (byte) 1;
		if (zm.bgImage == null) {
			zm.bgImage = GameScreen.loadImage("/win_top");
		}
		if (zm.bgImage2 == null) {
			zm.bgImage2 = GameScreen.loadImage("/win_bottom");
		}
		zm.frames = new Image[3];
		String nsss = "ui4";
		Sprite.loadPack(nsss, null, false, (byte) 0);
		nsss = "ui_4_0";
		zm.frames[0] = Sprite.find(nsss, false).getImage();
		nsss = "ui_4_3";
		zm.frames[1] = Sprite.find(nsss, false).getImage();
		nsss = "ui_4_2";
		zm.frames[2] = Sprite.find(nsss, false).getImage();
		nsss = "ui43";
		Sprite.loadPack(nsss, null, false, (byte) 0);
		nsss = "ui_43";
		zm.effectPlayer = Sprite.find(nsss, false);
		zm.attackTarget = heroes[0].changeHp(heroes[0].growthRate);
		zm.defenseTarget = heroes[0].changeMp(heroes[0].growthRate);
		zm.attackShown = 0;
		zm.cursorY = 0;
		zm.cursorW = 0;
		zm.levelUpFlag = (byte) 0;
		// Raises the leading hero by four tile heights before the reward animation.
		heroes[0].pixelY -= TileMap.tileHeight << 2;
		// 等待所有角色的 70 动作结束
		do {
			int vb = 0;
			for (int ii = 0; ii < this.partySize; ++ii) {
				if (heroes[ii].actionState != 70) continue;
				vb = 1;
				break;
			}
			if (vb == 0) break;
			this.draw(this.graphics);
			this.canvas.drawFrame();
			this.sleepMillis(33L);
			Unit.runAllAnimations();
		} while (true);
		heroes[0].currentAnim = heroes[0].animSets[7];
		heroes[0].currentAnim.setFrame((byte) (heroes[0].currentAnim.getFrameCount() - 1));
		this.canvas.setSoftKeyIcons((byte) 0, (byte) -1);
		// Ends when all three shown values reach their targets, or at once when a key code of 25
		// or 16 adds the rest. In this loop, the level-up check runs only on that key path.
		do {
			if (GameScreen.keyAction == 25 || GameScreen.keyAction == 16) {
				// 跳过动画，直接加上剩余的奖励
				heroes[0].hp += (short) (this.attackTarget - this.attackShown);
				this.attackShown = this.attackTarget;
				heroes[0].mp += (short) (this.defenseTarget - this.cursorY);
				this.cursorY = this.defenseTarget;
				heroes[0].exp += this.cursor - this.cursorW;
				this.cursorW = this.cursor;
				if (heroes[0].exp >= ItemRecord.expForLevel((int) heroes[0].level)) {
					tryLevelUp(heroes[0], true);
					if (this.levelUpFlag == 0) {
						this.levelUpFlag = 1;
					}
				}
				GameScreen.clearKeyAction();
				renderTitle(this.graphics);
				this.canvas.drawFrame();
				this.sleepMillis(33L);
				break;
			}
			if (this.attackShown == this.attackTarget && this.cursorY == this.defenseTarget && this.cursorW == this.cursor)
				break;
			this.draw(this.graphics);
			this.canvas.drawFrame();
			this.sleepMillis(33L);
		} while (true);
		ItemData2.showLoading(strTmp, 4, (byte) 0, (byte) -1, (byte) 3, this.canvas, true, Resources.panelX, ListMenu.menuHeight, Resources.panelWidth - Widget.borderWidth - 4, Resources.panelHeight + 55, null, null, false, false, false, true, 0x790000, 0x790000);
		ItemData2.clearTable();
		resetMap();
		return;
	}

	/**
	 * Draws one current frame before sleeping. An interruption is printed, not rethrown.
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

	final void equipItem(byte heroIdx, byte itemIdx) {
		int qty;
		Unit hero;
		// -127 清除该单位的状态图标
		if ((hero = Unit.getUnitById(heroIdx)) == null || itemIdx != -127) {
			Sprite buffSpr = null;
			if (hero != null && itemIdx >= 0) {
				messageBuffer.delete(0, messageBuffer.length());
				messageBuffer.append("bq");
				messageBuffer.append(Integer.toString(itemIdx));
				messageBuffer.append("_0");
				lastMessage = null;
				// The pack is loaded only when its sprite is not found yet, then the sprite is
				// looked up again.
				if ((buffSpr = Sprite.find(lastMessage = messageBuffer.toString(), false)) == null) {
					messageBuffer.delete(0, messageBuffer.length());
					messageBuffer.append("bq");
					messageBuffer.append(Integer.toString(itemIdx));
					lastMessage = null;
					Sprite.loadPack(lastMessage = messageBuffer.toString(), null, false, (byte) 0);
					messageBuffer.delete(0, messageBuffer.length());
					messageBuffer.append("bq");
					messageBuffer.append(Integer.toString(itemIdx));
					messageBuffer.append("_0");
					lastMessage = null;
					buffSpr = Sprite.find(lastMessage = messageBuffer.toString(), false);
				}
				hero.showBuffEffect(buffSpr);
				return;
			} else if (hero != null && itemIdx == -1) {
				Sprite.loadPack("bqa", null, false, (byte) 0);
				buffSpr = Sprite.find("bqa_0", true);

			} else if (hero != null && itemIdx == -2) {
				Sprite.loadPack("bqb", null, false, (byte) 0);
				buffSpr = Sprite.find("bqb_0", true);
			}
			hero.setBuffIcon(buffSpr);
			// Removes the unit's earlier pair by shifting later pairs down two bytes, so each unit
			// keeps at most one entry.
			if (this.buffSlots[0] > 0) {
				qty = this.buffSlots[0] << 1;
				for (int ii = 1; ii < qty; ++ii) {
					if (ii % 2 != 1 || this.buffSlots[ii] != hero.unitId) continue;
					if (this.buffSlots[0] > 1) {
						qty = (this.buffSlots[0] << 1) - 2;
						for (int lj = ii; lj < qty; ++lj) {
							this.buffSlots[lj] = this.buffSlots[lj + 2];
						}
						byte[] byteArr = this.buffSlots;
						byteArr[this.buffSlots[0] << 1] = 0;
						byteArr = this.buffSlots;
						byteArr[(this.buffSlots[0] << 1) - 1] = 0;
					} else {
						byte[] byteArr = this.buffSlots;
						byteArr[this.buffSlots[0] << 1] = 0;
						byteArr = this.buffSlots;
						byteArr[(this.buffSlots[0] << 1) - 1] = 0;
					}
					--this.buffSlots[0];
					break;
				}
			}
			// At most 30 pairs are kept: 30 × 2 + 1 = 61 bytes, which fits in 64. The new pair
			// goes at 2·count − 1 and 2·count.
			if (this.buffSlots[0] < 30) {
				byte[] byteArr = this.buffSlots;
				++byteArr[0];
				this.buffSlots[2 * this.buffSlots[0] - 1] = (byte) hero.unitId;
				this.buffSlots[2 * this.buffSlots[0]] = itemIdx;
			}
			System.gc();
		} else {
			hero.setBuffIcon(null);
			if (buffSlots[0] > 0) {
				qty = buffSlots[0] << 1;

				for (int ii = 1; ii < qty; ++ii) {
					if (ii % 2 == 1 && buffSlots[ii] == hero.unitId) {
						if (buffSlots[0] > 1) {
							int qty2 = (buffSlots[0] << 1) - 2;

							for (int subIi = ii; subIi < qty2; ++subIi) {
								buffSlots[subIi] = buffSlots[subIi + 2];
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

	static void setActorState(byte heroIdx, byte animStateIdx) {
		Unit hero;
		if ((hero = Unit.getUnitById(heroIdx)) != null) {
			hero.setAnimState(animStateIdx);
		}
	}

	static void animateActor(byte heroIdx, byte moveType, boolean direction, byte animMode) {
		Unit hero;
		hero = Unit.getUnitById(heroIdx);
		// Unlike setActorState, there is no null check here, so the id must name an existing unit.
		hero.setMoveAnim(moveType, (byte) 1, direction, animMode);
	}

}
