package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 implements Screen, OverlayListener,
Runnable {
	GameScreen canvas;
	private static byte
			mode = 0;
	public static int
			screenWidth,
			screenHeight,
			cameraX, cameraY;
	Graphics graphics = null;
	static HeroData[] heroes;
	private int cursor;
	private static Image[] tmpIcon;
	private byte[] iconIds;
	
	private byte iconCount;
	
	private boolean animating;
	/**
	 * iconSize must stay declared above iconStartX; field initializers run in order, and otherwise
	 * it would read as 0 there.
	 */
	private byte iconSize = 30;
	/**
	 * Left x of the first icon for a row of iconCount icons, indexed by iconCount - 1. Icons are
	 * iconSize + 8 apart, so with a 240 wide screen a row of 2 starts at 240/2 - 30 - 4 = 86.
	 */
	private int[] iconStartX =
	{GameScreen.screenWidth / 2 - iconSize / 2,
		    GameScreen.screenWidth / 2 - iconSize
		    - 4,
		GameScreen.screenWidth / 2
		    - iconSize
		    - iconSize / 2
		    - 4
		    - 4,
		GameScreen.screenWidth / 2
		    - iconSize * 2 - 8 - 4};
	private Unit[] adc;
	private static int tmpIconLen = 0;
	

	private void playRemoveAnimation(boolean playQueue) {
		// Rotating one icon would change nothing.
		if (iconCount <= 1) {
			return;
		}
		
		animating = true;
		int startY = GameScreen.screenHeight - iconSize - 2
		    - 2;
		byte slideOffset = 0;
		byte offset = 0;
		// 1: first icon rises, 2: the others slide left, 3: first icon drops into the last slot
		int phase = 1;
		byte idx = 0;
		
		while (playQueue) {
			draw(graphics);
			Unit.runAllAnimations();
			for (int i = 0; i < iconCount; i++) {
				// Drawing is clipped to the icon row; the full clip is restored at the end of each
				// frame.
				graphics.setClip(0, startY - 2, screenWidth, iconSize + 4);
				// 绘制图标背景
				if (i == 0) {
					Widget.drawBevel(graphics,
					    iconStartX[iconCount - 1] + i * iconSize + (i << 3),
					    startY,
					    iconSize,
					    0x549513,
					    0x95E611);
					graphics.setClip(0, startY, screenWidth, iconSize + 4);
					if (phase != 3) {
						graphics.drawImage(tmpIcon[i],
						    iconStartX[iconCount - 1] + idx * iconSize + (idx << 3) + 1,
						    startY + 1 - offset,
						    20);
					}
				} else {
					Widget.drawBevel(graphics,
					    iconStartX[iconCount - 1] + i * iconSize + (i << 3),
					    startY,
					    iconSize,
					    0x94A189,
					    0xCDE47F);
					graphics.setClip(0, startY, screenWidth, iconSize + 4);
					graphics.drawImage(tmpIcon[i],
					    iconStartX[iconCount - 1] + i * iconSize - slideOffset
					        + (i << 3) + 1,
					    startY + 1,
					    20);
				}
			}
			switch (phase) {
				case 1: {
					offset += 4;
					// offset goes 4, 8 ... 32, so the icon rises 32 pixels over 8 frames.
					if (offset > iconSize) {
						phase = 2;
					}
					break;
				}
				case 2: {
					slideOffset += 4;
					// Stops after exactly one slot pitch (iconSize + 8 = 38), clamped because the
					// 4-pixel steps overshoot it.
					if (slideOffset >= iconSize + 8) {
						slideOffset = (byte) (iconSize + 8);
						phase = 3;
						idx = (byte) (iconCount - 1);
					}
					break;
				}
				case 3: {
					// Drops at half speed, 16 frames from 32 back to 0.
					offset -= 2;
					graphics.drawImage(tmpIcon[0],
					    iconStartX[iconCount - 1] + idx * iconSize + (idx << 3) + 1,
					    startY + 1 - offset,
					    20);
					if (offset <= 0) {
						offset = 0;
						playQueue = false;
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
		byte tmp = iconIds[0];
		Image tmpImg = tmpIcon[0];
		// Entries holding -1 are not shifted.
		for (int i = 1; i < iconCount; i++) {
			if (iconIds[i] != -1) {
				iconIds[i - 1] = iconIds[i];
				tmpIcon[i - 1] = tmpIcon[i];
			}
		}
		iconIds[iconCount - 1] = tmp;
		tmpIcon[iconCount - 1] = tmpImg;
		animating = false;
	}

	private void removeIcons(byte[] ids) {
		animating = true;
		byte prevCount = iconCount;
		// The old row is copied first so it can still be drawn while it scrolls out after the
		// arrays are compacted.
		Image[] oldTmpIcon = new Image[tmpIcon.length];
		System.arraycopy(tmpIcon, 0, oldTmpIcon, 0, tmpIcon.length);
		int
				idCount,
				j,
				scrollPos,
				posY;
		idCount = ids.length;
		for (int i = 0; i < idCount; i++) {
			// Starts at 1, so the first icon is never removed.
			for (j = 1; j < iconCount; j++) {
				if (iconIds[j] != -1 && ids[i] == iconIds[j]) {
					for (int k = j; k < iconCount - 1; k++) {
						iconIds[k] = iconIds[k + 1];
						tmpIcon[k] = tmpIcon[k + 1];
					}
					iconIds[iconCount - 1] = -1;
				}
			}
			// iconCount drops once per requested id, matched or not, and never goes below zero.
			if (--iconCount < 0) {
				iconCount = 0;
			}
		}
		// scroll the old row down out of view, then the new row back up
		scrollPos = 1;
		posY = GameScreen.screenHeight - iconSize - 2
		    - 2;
		while (true) {
			draw(graphics);
			Unit.runAllAnimations();
			for (j = 0; j < prevCount; j++) {
				if (j == 0) {
					Widget.drawBevel(graphics,
					    iconStartX[prevCount - 1] + j * iconSize + (j << 3),
					    posY,
					    iconSize,
					    0x549513,
					    0x95E611);
				} else {
					Widget.drawBevel(graphics,
					    iconStartX[prevCount - 1] + j * iconSize + (j << 3),
					    posY,
					    iconSize,
					    0x94A189,
					    0xCDE47F);
				}
				graphics.drawImage(oldTmpIcon[j],
				    iconStartX[prevCount - 1] + j * iconSize + (j << 3) + 1,
				    posY + 1,
				    20);
			}
			if (scrollPos != 0) {
				posY += 4;
				// Once the old row is below the screen, the new row and count take its place and
				// scroll back up.
				if (posY > GameScreen.screenHeight) {
					scrollPos = 0;
					prevCount = iconCount;
					int oldLength;
					for (j = 0, oldLength = oldTmpIcon.length; j < oldLength; j++) {
						oldTmpIcon[j] = null;
					}
					oldTmpIcon = tmpIcon;
				}
			} else {
				posY -= 4;
				if (posY <= GameScreen.screenHeight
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

	public final void addUnitById(int unitId) {
		Unit adcUnit;
		if ((adcUnit = Unit.getUnitById(unitId)) == null) {
			return;
		}
		addUnit(adcUnit);
	}

	private void addUnit(Unit unit) {
		System.out.println("添加adc之前的adcNum: " + tmpIconLen);
		// The first queued unit follows the hero, and each later one follows the unit queued
		// before it.
		if (tmpIconLen == 0) {
			adc = new Unit[tmpIconLen + 1];
			if (heroes != null && heroes[0] != null) {
				unit.targetId = heroes[0].heroId;
			}
		} else {
			unit.targetId = adc[tmpIconLen - 1].unitId;
			Unit[] adcUnits = new Unit[tmpIconLen + 1];
			System.arraycopy(adc,
			    0,
			    adcUnits,
			    0,
			    tmpIconLen);
			adc = null;
			adc = adcUnits;
		}
		unit.inQueue = true;
		adc[tmpIconLen++] = unit;
	}
	
	private void clearQueue() {
		int i;
		if (adc != null) {
			for (i = 0; i < adc.length; i++) {
				// Each unit is released before the queue is dropped.
				adc[i].releaseResources();
				adc[i] = null;
			}
			adc = null;
		}
		tmpIconLen = 0;
	}
	
	private void layoutQueue(boolean flag) {
		if (adc == null) {
			return;
		}
		// grid cells around the hero, chosen by the hero's facing direction
		byte[][] slots = null;
		// Only three cells exist, so at most three queued units can be placed. A direction outside
		// 0 to 3 leaves slots null.
		switch (heroes[0].direction) {
			case 0:
				slots = new byte[][] {{
						(byte) heroes[0].posX,
						(byte) (heroes[0].posY + 1)},
						{(byte) (heroes[0].posX - 1),
								(byte) heroes[0].posY},
						{(byte) (heroes[0].posX + 1),
								(byte) heroes[0].posY}};
				break;
			case 1:
				slots = new byte[][] {{
						(byte) heroes[0].posX,
						(byte) (heroes[0].posY - 1)},
						{(byte) (heroes[0].posX - 1),
								(byte) heroes[0].posY},
						{(byte) (heroes[0].posX + 1),
								(byte) heroes[0].posY}};
				break;
			case 2:
				slots = new byte[][] {{
						(byte) (heroes[0].posX + 1),
						(byte) heroes[0].posY},
						{(byte) heroes[0].posX,
								(byte) (heroes[0].posY - 1)},
						{(byte) heroes[0].posX,
								(byte) (heroes[0].posY + 1)}};
				break;
			case 3:
				slots = new byte[][] {{
						(byte) (heroes[0].posX - 1),
						(byte) heroes[0].posY},
						{(byte) heroes[0].posX,
								(byte) (heroes[0].posY - 1)},
						{(byte) heroes[0].posX,
								(byte) (heroes[0].posY + 1)}};
				break;
			default:
				break;
		}
		for (int i = 0; i < tmpIconLen; i++) {
			byte x = slots[i][0];
			byte y = slots[i][1];
			// A cell off the map falls back to the hero's own cell.
			if (x >= 0
			    && x < Unit.mapWidth
			    && y >= 0 && y < Unit.mapHeight) {
				adc[i].gridX = x;
				adc[i].gridY = y;
			} else {
				adc[i].gridX = heroes[0].posX;
				adc[i].gridY = heroes[0].posY;
			}
			adc[i].updateScreenPos();
			adc[i].initAnimSets(true);
			adc[i].setAnimState(heroes[0].direction);
			adc[i].actionState = 0;
			adc[i].moveCounter = 0;
			Unit.addUnit(adc[i]);
			if (i == 0) {
				adc[i].targetId = heroes[0].heroId;
			}
		}
	}

	public final void removeUnitById(int unitId) {
		Unit unit;
		if ((unit = Unit.getUnitById(unitId)) == null) {
			return;
		}
		int i = 0;
		while (adc[i].unitId != unitId) {
			if (i < tmpIconLen) {
				i++;
			}
		}
		System.out.println("leaveAdc_index: " + i);
		System.out.println("adcNum: " + tmpIconLen);
		unit.inQueue = false;
		if (i < tmpIconLen) {
			Unit[] remaining = new Unit[tmpIconLen - 1];
			for (int j = 0; j < i; j++) {
				remaining[j] = adc[j];
			}
			for (int j = i; j < tmpIconLen - 1; j++) {
				remaining[j] = adc[j + 1];
			}
			// The unit after the removed one takes over its target, so the chain stays linked:
			// with A following the hero, B following A and C following B, removing B makes C
			// follow A.
			int k = adc[i].targetId;
			if (remaining.length != 0 && i < remaining.length) {
				remaining[i].targetId = k;
			}
			unit.targetId = -1;
			adc = null;
			adc = remaining;
		}
		if (--tmpIconLen <= 0) {
			tmpIconLen = 0;
			adc = null;
		}
	}
}
