package unnamed;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 implements Screen, OverlayListener, Runnable {

	private boolean active = true;

	GameScreen canvas;
	private GameMap map = null;
	private static byte currentState = 0;

	public static int screenWidth;
	public static int screenHeight;

	public static int cameraX;
	public static int cameraY;

	private Stage someScreen = null;
	private Layout battleScreen;

	Graphics graphics = null;

	static HeroData[] party;

	byte partySize = 1;

	private byte[] skillIds = new byte[128];
	byte[] itemIds = new byte[128];
	byte[] numSkills = new byte[64];

	static byte enemyTurnSlot = -1;

	static String[] labels = { "\u65e0", "\u65e0", "\u65e0" };

	public static boolean debugMode;

	public static int maxHp;

	public static int panelHeight;

	private static byte tutorialStage;
	private static Vector messageQueue;

	private int cursorIndex;

	private boolean battleEnded;

	private int selectedPartyMember = -1;

	private Unit activeUnit;

	byte turnFlags;

	private int selectedMenuItem;

	private int menuIndex = 0;

	private boolean allyTurn;

	private byte skillDurationMs;

	private byte difficulty = 2;
	private byte cellSize = 32;
	private int clock;

	private int damageAmount;

	private byte exitCodeA = 5;
	private byte exitCodeB = 16;
	private byte exitCodeC = 20;
	private byte kindD = 1;

	public static boolean autoBattle;

	private byte colorIndex;

	int enemyCount;

	private int actionCount;

	public static boolean escapeAllowed;

	private Sprite cursorSprite;

	byte[][] battleSequence;

	private void showMessageBox(byte[] cmdCodes, String label) {
		String[] labels = lookupNames(cmdCodes);
		// A non-null label takes one extra row.
		ListMenu menu = new ListMenu(ListMenu.menuWidth, labels.length + (null != label ? 1 : 0), label, labels, null,
				cmdCodes, canvas, this, null);
		menu.setSoftKeys((byte) 0, (byte) 1);
		byte result = menu.waitForSelection(true, menu, canvas, false);
		handleCommand(result);
	}

	final void showItemMenu() {
		String[] items = { labels[0], labels[1], labels[2] };
		byte[] cmdCodes = { 8, 9, 10 };

		ListMenu menu = new ListMenu(Layout.layoutWidth, items.length + 1, menuLabels[4], items, null, cmdCodes,
				canvas, this, battleScreen);
		menu.setListener(this);
		menu.setSoftKeys((byte) 0, (byte) 1);
		byte result = menu.waitForSelection(true, menu, canvas, false);
		handleCommand(result);
		// The label strings are shared statics, and only this local copy is cleared.
		items[2] = items[1] = items[0] = null;
	}

	final void showSkillMenu() {
		String[] items = { labels[0], labels[1], labels[2] };
		byte[] cmdCodes = { 11, 12, 13 };
		ListMenu menu = new ListMenu(Layout.layoutWidth, items.length + 1, menuLabels[5], items, null, cmdCodes,
				canvas, this, battleScreen);
		menu.setListener(this);
		menu.setSoftKeys((byte) 0, (byte) 1);
		byte result = menu.waitForSelection(true, menu, canvas, false);
		handleCommand(result);
		items[2] = items[1] = items[0] = null;
	}

	static byte findSlotByHeader(byte header) {
		int count = party.length;
		byte i = 0;
		while (i < count) {
			if (party[i] != null && party[i].header == header)
				return i;
			i ++;
		}
		// No match also returns 0, the same value as slot 0.
		return 0;
	}

	private boolean playBarAnimation(int x, int y, int width, int height, int speed, int tickDiv, int topColor,
			int bottomColor, int rowCount, int totalRounds, int rowStep, int fillLevel, Graphics g) {
		int rowStepRemainder = 0;
		int[][] barData = new int[rowCount][6];
		// Rows move 8 pixels per frame (see below) and stop only when their offset equals the
		// target exactly, so the step is rounded up to a multiple of 8. For example, 38 becomes
		// 40.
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
		boolean running = true;

		// The bar starts left of x by its width rounded up to the next multiple of 20, so the
		// 20-pixel steps end exactly on x. A width of 100 gives a start at x-120 and 6 frames.
		for (int slideX = x - (width + (20 - width % 20)); running;) {
			Unit.runAllAnimations();
			draw(g);

			// Pending damage text is shown before fail text. Fail text waits until no text is
			// showing.
			if (activeUnit.damagePending) {
				activeUnit.showDamageText(activeUnit.damageAmount, true);
				activeUnit.damagePending = false;
			} else if (activeUnit.failPending && !activeUnit.showingText) {
				activeUnit.showDamageText(activeUnit.failAmount, false);
				activeUnit.failPending = false;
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
					g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
					slideIn = false;
				}
				continue;
			}

			int remainingRounds = 0;
			{
				for (int i = rowCount - 1; i >= 0; i -- ) {
					// Columns: 0 is the current offset, 1 the inset, 2 the phase (0 shrink, 1
					// grow), 3 the target offset, 4 the round count, and 5 the done flag. The loop
					// ends when every row is done.
					if (barData[i][5] == 1) {
						drawBar(g, x, y + barData[i][0], width, height, barData[i][1], false, true);
						remainingRounds ++ ;
					} else if (barData[i][0] == barData[i][3]) {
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
			if (remainingRounds == rowCount) {
				running = false;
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

	private static void drawBar(Graphics g, int x, int y, int w, int h, int inset, boolean uniform,
			boolean flashError) {
		// Uniform bars shrink by inset at both top and bottom. Otherwise a centred band 2*inset
		// tall is drawn, capped at h.
		if (uniform) {
			Widget.drawImagePanel(null, null, 0, 0, x, y + inset + 1, w, h - (inset << 1), 11896862, 15782576, 16160377,
					g, flashError);
		} else {
			Widget.drawImagePanel(null, null, 0, 0, x, y + (h >> 1) - inset + 1, w, inset << 1 > h ? h : inset << 1,
					11896862, 15782576, 16382178, g, flashError);
		}
	}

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
			// One extra row is added for escape. It is always the last row (see the check on -2
			// below).
			skillCount = party[0].countSkills() + 1;
			menuRowHeight = panelHeight + 6;
			// The trailing 6-pixel gap after the last row is not counted. For 4 rows with a
			// panelHeight of 20: 4*26-6 = 98.
			menuTotalHeight = skillCount * menuRowHeight - 6;

			// Subtraction binds before the shift, so this is (screenWidth - maxHp) / 2, which
			// centres the menu.
			menuX = GameScreen.screenWidth - maxHp >> 1;
			menuY = GameScreen.screenHeight - menuTotalHeight >> 1;
			if (skillIds[0] == 1 && tutorialStage == 0) {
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

			playBarAnimation(menuX, menuY, maxHp, panelHeight, 1, 2, 16711680, 16382178, skillCount, 1,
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
						sb.append(ItemData2.getPriceText(activeUnit.skillIds[i]));
						sb.append("MP");
						descs[i] = sb.toString();
						sb.delete(0, sb.length());
					}
				}
			}

			menu = new ListMenu(Layout.wideLayoutWidth, difficulty + cellSize + 4, Layout.layoutWidth,
					Layout.layoutHeight, null, skillNames, activeUnit.skillIds, canvas, this, null, skillCount);
			menu.setDisabled(buildMask(activeUnit.skillIds, activeUnit));
			// The same four colorIndex values decide the cancel handling further down, so both
			// checks must stay in step.
			if (colorIndex == exitCodeA || colorIndex == exitCodeB || colorIndex == exitCodeC
					|| colorIndex == kindD) {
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
			// The row height is rounded up to a multiple of 8, the same rounding playBarAnimation
			// applies, so the menu rows line up with the animated bars.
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

			// While tutorialStage is 1 or 2 and skillIds[0] is 1, the wait is skipped and the
			// tutorial's result 0 (the first skill) is used.
			if (skillIds[0] != 1 || tutorialStage >= 3) {
				result = menu.waitForSelection(false, menu, this.canvas, true);
			}
			menuIndex = 0;
			// A result of 0 or more is a skill slot. -2 means the row is disabled or is the escape
			// row. Any other negative value is a cancel.
			if (result >= 0) {
				int slideOffset = 0;
				while (true) {
					int rowY = 0;
					draw(graphics);
					slideOffset += 25;
					// Even rows slide right and odd rows slide left, 25 pixels per frame. The
					// skill runs once the right-moving rows have passed the screen edge.
					for (int index = 0; index < skillCount; ++index) {
						switch (index) {
						case 0:
						case 2:
						case 4:
							drawBar(graphics, menuX + slideOffset, menuY + rowY, maxHp, panelHeight, 0, true, false);
							break;
						default:
							drawBar(graphics, menuX - slideOffset, menuY + rowY, maxHp, panelHeight, 0, true, false);
							break;
						}
						rowY += menuRowHeight;
					}
					if (menuX + slideOffset > GameScreen.screenWidth) {
						selectedMenuItem = result;
						skillDurationMs = activeUnit.skillIds[result];
						useItem(activeUnit.skillIds[result]);
						break;
					}
					this.canvas.drawFrame();
					sleepMillis(30L);
				}
				break;
			}
			if (result != -2) {
				// A cancel shows the extra panel only outside the four listed colorIndex values
				// and while active. Without autoBattle the turn then ends; with it the menu
				// reopens.
				if (colorIndex != exitCodeA && colorIndex != exitCodeB && colorIndex != exitCodeC
						&& colorIndex != kindD && active) {
					showValueAddExtra();
					if (!autoBattle) {
						return;
					}
				}
				continue;
			}
			// A -2 on the last row means escape. On any other row it is reported as not enough MP,
			// and the menu reopens.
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

	private void tryEscape() {
		if (!escapeAllowed) {
			activeUnit.resetActionState();
			activeUnit = null;
			showMessage3("\u8be5\u6218\u6597\u4e0d\u5141\u8bb8\u9003\u8dd1\uff01");
			return;
		}

		{
			short eMaxSpeed = 0;
			Unit me = null;
			Enumeration enu = Unit.unitsById.elements();
			while (enu.hasMoreElements()) {
				me = (Unit) enu.nextElement();
				if (me.team == 2) {
					eMaxSpeed = eMaxSpeed < me.threat ? me.threat : eMaxSpeed;
				}
			}

			// The escape threshold is 35 plus the unit's speed minus the highest threat among
			// team-2 units. j is 0 to 99, and escape succeeds when j is at most the threshold.
			// Speed 20 against threat 15 gives 40, which is a 41% chance.
			int ran = 35 + activeUnit.getSpeed() - eMaxSpeed;

			int j = Math.abs(Unit.random.nextInt() % 100);
			// activeUnit is cleared whether escape succeeds or fails.
			activeUnit.resetActionState();
			activeUnit = null;
			if (j > ran) {
				showMessage3("\u9003\u8dd1\u5931\u8d25\uff01");
				return;
			}
			showMessage3("\u9003\u8dd1\u6210\u529f\uff01");

			int i = 0;
			for (i = 0; i < partySize; i ++ ) {
				// Units in state 60 get deathCount incremented and are reset to state 0 before the
				// map resets.
				if (party[i].actionState == 60) {
					party[i].deathCount ++ ;
					party[i].actionState = 0;
				}
			}
			resetMap();
		}
		return;
	}

	private Unit selectTarget(int minIndex, int maxIndex) {
		this.canvas.setSoftKeyIcons((byte) 0, (byte) 1);
		int target = this.cursorIndex = minIndex;
		int dir = 1;
		battleEnded = false;

		if (cursorSprite == null) {
			Sprite.load("cursor", null, false, (byte) 0);
			cursorSprite = Sprite.get("cursor", true);
		}
		while (true) {
			Unit unit = Unit.getUnitAt(battleSequence[this.cursorIndex][0], battleSequence[this.cursorIndex][1]);
			if (null != unit) {
				unit.highlighted = true;
				selectedPartyMember = unit.header;
				// With a single enemy, the first occupied slot is picked without input.
				if (enemyCount == 1) {
					GameScreen.clearKeyAction();
					return unit;
				}
				int key = GameScreen.getKeyAction();
				GameScreen.clearKeyAction();
				// Key 1 moves forward and key 2 moves back. Keys 16 and 25 confirm. Key 64 cancels
				// and returns null.
				if (key == 1) {
					dir = 1;
				} else if (key == 2) {
					dir = -1;
				} else if (key == 16 || key == 25) {
					canvas.resetSoftKeyIcons();
					GameScreen.clearKeyAction();
					return unit;
				} else if (key == 64) {
					unit.highlighted = false;
					canvas.resetSoftKeyIcons();
					return null;
				} else {
					// no key: redraw the cursor over the current unit
					Unit.runAllAnimations();
					draw(graphics);
					// The cursor is drawn one tile left of the unit, in screen coordinates.
					int drawX = unit.pixelX - cameraX - GameMap.tileWidth;
					int drawY = unit.pixelY - cameraY;
					cursorSprite.paintAt(drawX, drawY, graphics);
					cursorSprite.update();
					graphics.setClip(0, 0, screenWidth, getMapWidth());
					canvas.drawFrame();
					sleepMillis(50L);
					continue;
				}
			}

			// Empty slots are skipped in the current direction. The cursor wraps within
			// minIndex..maxIndex.
			this.cursorIndex += dir;

			if (this.cursorIndex > maxIndex) {
				this.cursorIndex = target;
			} else if (this.cursorIndex < target) {
				this.cursorIndex = maxIndex;
			}
			if (unit != null) {
				unit.highlighted = false;
			}
		}
	}

	private void useItem(byte id) {
		Unit target2;
		ItemData2 item = ItemData2.findItem(id);
		if (item == null) {
			return;
		}
		Unit tar = null;

		// Group 0 kind 0 picks from slots 0-2. Group 0 kind 1/2 takes the first occupied slot in
		// 0-2. Any other kind 0 picks from slots 3-5 and plays the effect here. All remaining
		// items play with no target.
		if (item.group == 0 && item.kind == 0) {
			tar = selectTarget(0, 2);

		} else
		/* 加血、加蓝 */
		if (item.group == 0 && (item.kind == 1 || item.kind == 2)) {
			for (int i = 0; i <= 2; ++i) {
				tar = Unit.getUnitAt(battleSequence[i][0], battleSequence[i][1]);
				if (tar != null) {
					break;
				}
			}
		} else if (item.kind == 0) {
			target2 = selectTarget(3, 5);
			if (target2 != null) {
				playSkillEffect(target2, item);
				activeUnit.resetActionState();
				activeUnit.mp -= item.price;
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
			activeUnit.mp -= item.price;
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
		if (tar != null) {
			activeUnit.mp -= item.price;
			performSkill(tar, item, activeUnit.gridX, activeUnit.gridY);
		} else {
			runBattleTurn();
		}
	}

	private Unit[] collectTargets(Unit target, ItemData2 skill, boolean single) {
		if (skill.kind == 1 || skill.kind == 2) {
			if (!single || (single && skill.group == 1)) {
				// The array length is actionCount, so it must be at least the number of party
				// members not in state 60. Any unused entries stay null.
				Unit[] allTars = new Unit[actionCount];
				int z = 0;
				for (int i = 0; i < partySize; ++i) {
					if (party[i].actionState != 60) {
						allTars[z++] = party[i];
					}
				}
				return allTars;
			} else {
				// This must be at least the number of team-2 units, or the fill below overruns.
				Unit[] allTars = new Unit[enemyCount];
				int z = 0;
				Unit tar_z = null;
				Enumeration allUit = Unit.unitsById.elements();
				while (allUit.hasMoreElements()) {
					tar_z = (Unit) allUit.nextElement();
					if (tar_z.team == 2) {
						allTars[z++] = tar_z;
					}
				}

				return allTars;
			}

		} else {
			return new Unit[] { target };
		}
	}

	private static boolean allTargetsIdle(Unit[] targets) {
		int i = 0, len = targets.length;
		while (i < len) {
			// Null entries count as idle. A unit is busy while showing text or fail, or while in
			// any state other than 0 or 60.
			if (targets[i] != null && (targets[i].showingText
					|| targets[i].actionState != 0 && targets[i].actionState != 60 || targets[i].showingFail)) {
				return false;
			}
			i++;
		}
		return true;
	}

	private void playSkillEffect(Unit target, ItemData2 skill) {
		int i = 0, z = 0;
		Unit[] targets = null;

		if (skill.kind == 0) {
			targets = new Unit[] { target };
		} else {
			// Every party member not in state 60 is a target. Entries beyond those stay null and
			// are skipped when effects are applied.
			targets = new Unit[actionCount];
			z = 0;
			for (i = 0; i < partySize; ++i) {
				if (party[i].actionState != 60) {
					targets[z++] = party[i];
				}
			}

			Graphics g = graphics;

			int color = 0;
			int left = 1;
			Sprite.load("flashface", null, true, (byte) 0);
			Image anim = null;
			switch (skill.typeId) {
			case 5:
				anim = Sprite.get("flashface_0", false).getImage();
				color = 15457280;
				break;
			case 8:
				anim = Sprite.get("flashface_1", false).getImage();
				color = 10134986;
				break;
			case 11:
				anim = Sprite.get("flashface_2", false).getImage();
				color = 8177014;
				break;
			case 14:
				anim = Sprite.get("flashface_3", false).getImage();
				color = 13411060;
				break;
			}

			// only these skill types show a banner before the effect
			if (anim != null) {
				// Anchor 17 is HCENTER|TOP, so x is the banner's centre. The start is rounded so
				// that x minus half the screen width is a multiple of 25, so the 25-pixel steps
				// land exactly on the centre and trigger the pause. With width 240 and a 160-wide
				// image: 200 is rounded to 225, plus 120 gives 345, and nine steps reach 120.
				int x = (screenWidth + anim.getWidth() >> 1) + (25 - ((screenWidth + anim.getWidth() >> 1) % 25))
						+ (screenWidth >> 1);
				int y = screenHeight >> 2;
				int count = 0;
				while (left != 0) {
					if (x == screenWidth >> 1) {
						sleepMillis(400L);
					}

					x -= 25;
					if (x < -anim.getWidth() >> 1) {
						left = 0;
					}
					map.dimmed = true;
					draw(g);
					g.setColor(0);
					g.fillRect(0, y, screenWidth, anim.getHeight());
					g.setColor(color);
					g.fillRect(0, y, screenWidth, anim.getHeight());
					g.drawImage(anim, x, y, 17);
					canvas.drawFrame();
					sleepMillis(30L);
				}

				count = 0;
				while (count <= anim.getHeight() >> 1) {
					g.setColor(color);
					g.fillRect(0, y, screenWidth, anim.getHeight());
					g.setColor(0);
					g.fillRect(0, y, screenWidth, count);
					g.fillRect(0, y + anim.getHeight() - count, screenWidth, count);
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
		// State 30 lasts for the cast animation, and effects wait until it ends.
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
			while (skill.sprite.frameIndex < skill.sprite.frameCount) {
				{
					Graphics g = graphics;
					draw(g);
					// Kind 1 draws the effect once, at battleSequence slot 3. Other kinds draw it
					// on each target.
					if (skill.kind == 1) {
						int x = battleSequence[3][0] * GameMap.tileWidth + GameMap.halfTileWidth
								+ GameMap.halfTileWidth;
						int y = battleSequence[3][1] * GameMap.tileHeight + GameMap.tileHeight;
						skill.sprite.paintAt(x, y, g);
					} else {
						i = 0;
						int len = targets.length;

						for (; i < len; ++i) {
							if (targets[i] != null) {
								int x = targets[i].pixelX + GameMap.halfTileWidth + GameMap.halfTileWidth;
								int y = targets[i].pixelY + GameMap.tileHeight;
								skill.sprite.paintAt(x, y, g);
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
				// A nonzero effectType attaches the skill as an ongoing effect. Otherwise the HP
				// change is applied immediately and its returned amount is shown. Units in state
				// 60 are skipped.
				if (skill.effectType != 0) {
					targets[i].activeEffect = skill;
					targets[i].finishAction();
				} else {
					int tarHp = targets[i].changeHp(skill.value);
					targets[i].showDamageText(tarHp, true);
				}
				targets[i].updateHudText();
			}
		}
		map.dimmed = false;
		activeUnit.updateHudText();
	}
}
