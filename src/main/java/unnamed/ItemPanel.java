/*
 * Runs the bag screen in two setups: the three-tab constructor starts with focus on the tab column
 * and no tab chosen, while the single-category constructor fixes tab 0 and puts the cursor on the
 * grid. onKey moves the focus. Tab changes go through setCategory, which rebuilds itemList and
 * itemIds from bag.collectItems, and grid moves go through refreshSelection, which looks up an
 * EquipTemplate for the slot. updateInfoText builds the popup and count text in the shared
 * GameScreen2.messageBuffer. paint redraws everything each frame from these fields, and release
 * drops them all, so nothing may run on the panel afterwards.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bag screen: a column of category tabs on the left, a 5-row by 6-column slot grid beside it, a
 * count bar under the grid and a text popup below that. cursorColumn == -1 means focus is on the
 * tab column. Otherwise cursorRow is the grid row and cursorColumn the column.
 */
public final class ItemPanel extends Widget {
	GameScreen2 bag;
	GameDisplay owner;
	Resources parentMenu;
	/**
	 * -1 means no tab is chosen; left and right then toggle parentMenu instead of moving the
	 * cursor.
	 */
	byte tabIndex;
	/**
	 * Last number passed to setCategory, whether a tab number or a direct source.
	 */
	byte category;
	// 0: 补药, 1/2: 装备
	private byte itemType;
	private byte tabCount = 1; 
	private Image emptySlotImage; 
	private byte cursorRow = 0;
	byte cursorColumn = 0; 
	private String infoTitle = "物品说明"; 
	private String infoText;
	private String countText = " ";
	static String goldText;
	private Image[] buttonImages; 
	private Sprite[] iconSprites;
	private TextPopup infoBox; 
	private boolean loaded;
	private Image itemIconSheet; 
	Vector itemList = null; 
	private byte[] itemIds = null;
	EquipTemplate selectedItem = null;
	/**
	 * Scratch template for the slot being painted, rewritten for every slot.
	 */
	private EquipTemplate slotItem = null; 
	private byte iconSize = 28; 
	private byte tabWidth = 30;
	/**
	 * Height of the grid panel; the info popup sits panelHeight + infoBoxGap + 20 below posY.
	 */
	private int panelHeight = 170; 
	private int lineHeight = 21;
	private int infoBoxGap = 6;
	private int gridMargin = 16;
	private int gridTop = 17;
	private int slotSize = 18;
	/**
	 * Counts 0..5 in paint; tab icons advance when it reaches 5, so every sixth paint.
	 */
	private int frameTick = 0;
	private String bagLabel = "背  包";
	private String potionLabel = "【补药】"; 
	private String equipLabel = "【装备】"; 
	private String specialLabel = "【特殊品】"; 
	private String hintText = "按下键查看物品信息";
	private String countLabel = ",现背包存储数量为:";

	// 背包打开UI
	public ItemPanel(GameScreen2 screen, GameDisplay host, int x, int y, int w, int h, Resources menu) {
		this.owner = host;
		this.bag = screen;
		this.parentMenu = menu;
		setPosition(x, y);
		setSize(w, h);
		tabCount = 3; //分类
		try {
			// 加载
			if (buttonImages == null) {
				buttonImages = new Image[2];
				Sprite.load("ui8", null, false, (byte) 0);
				buttonImages[0] = Sprite.get("ui_8_0", false).createFrameImage();
				buttonImages[1] = Sprite.get("ui_8_2", false).createFrameImage();
			}

			if (iconSprites == null) {
				iconSprites = new Sprite[3];
				Sprite.load("ui21", null, false, (byte) 0);
				iconSprites[0] = Sprite.get("ui_21", false);
				iconSprites[0].frame = 0;
				Sprite.load("ui22", null, false, (byte) 0);
				iconSprites[1] = Sprite.get("ui_22", false);
				iconSprites[1].frame = 0;
				Sprite.load("ui23", null, false, (byte) 0);
				iconSprites[2] = Sprite.get("ui_23", false);
				iconSprites[2].frame = 0;
			}

			if (emptySlotImage == null) {
				// Vertical green gradient reused as the background of every slot tile.
				emptySlotImage = Image.createImage(slotSize, slotSize);
				Graphics graphics = emptySlotImage.getGraphics();
				ItemDef.fillGradient(0X4A65D, 0X6DF6BB, 0, 0, slotSize, slotSize, false, graphics);
			}

			// hudIcon is static on Resources, so it is loaded once and shared by later panels.
			if (Resources.hudIcon == null) {
				Sprite.load("ui1", null, false, (byte) 0);
				Resources.hudIcon = Sprite.get("ui_1", false).createFrameImage();
			}

		} catch (Exception ex) {
			// A failure is only printed; images not yet loaded stay null.
			ex.printStackTrace();
		}

		tabIndex = -1; // 选择在tab
		cursorColumn = -1; 

		itemIconSheet = GameDisplay.loadImage("/item");

		if (infoBox == null) {
			// Popup sits below the grid panel, at y + 196 with the default sizes.
			infoBox = new TextPopup(owner, w, GameDisplay.fontHeight, screen);
			infoBox.setPosition(x, y + panelHeight + infoBoxGap + 20);
			infoBox.title = infoTitle;
			infoBox.start(true);
		}
		updateInfoText();
		loaded = true;
		// goldText is static, so every open panel shows the count read here from itemCounts[0].
		goldText = Integer.toString(screen.itemCounts[0]);
	}

	/**
	 * 单分类背包界面
	 * @param type 0.补药 1、2.装备
	 */
	public ItemPanel(GameScreen2 screen, GameDisplay host, int x, int y, int w, int h, byte type) {
		this.bag = screen;
		this.owner = host;
		this.itemType = type;
		tabCount = 1;
		switch (type) {
		case 0:
			iconSprites = new Sprite[1];
			Sprite.load("ui21", null, false, (byte) 0);
			iconSprites[0] = Sprite.get("ui_21", false);
			break;
		case 1:
		case 2:
			iconSprites = new Sprite[1];
			Sprite.load("ui22", null, false, (byte) 0);
			iconSprites[0] = Sprite.get("ui_22", false);
			break;
		}
		setPosition(x, y);
		setSize(w, h);
		// Cursor starts on the first slot; because tabCount is 1, left at column 0 stays there.
		tabIndex = 0;
		cursorColumn = 0;
		try {
			buttonImages = new Image[2];
			Sprite.load("ui8", null, false, (byte) 0);
			buttonImages[0] = Sprite.get("ui_8_0", false).createFrameImage();
			buttonImages[1] = Sprite.get("ui_8_1", false).createFrameImage();
			emptySlotImage = Image.createImage(slotSize, slotSize);
			Graphics graphics = emptySlotImage.getGraphics();
			ItemDef.fillGradient(0X4A65D, 0X6DF6BB, 0, 0, slotSize, slotSize, false, graphics);
			infoBox = new TextPopup(owner, w, GameDisplay.fontHeight, screen);
			infoBox.setPosition(x, y + panelHeight + infoBoxGap + 20);
			infoBox.title = infoTitle;
			infoBox.start(true);
			// direct is true, so type goes to collectItems without merging.
			setCategory(type, true);
			itemIconSheet = GameDisplay.loadImage("/item");
			updateInfoText();
			goldText = Integer.toString(screen.itemCounts[0]);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Rebuilds itemList for a category. With direct true the number goes straight to collectItems.
	 * Otherwise it is a tab number: tab 1 merges sources 1 and 2, and tab 2 merges 3 and 4. Any
	 * other value leaves itemList null and the text unchanged.
	 */
	final void setCategory(byte cat, boolean direct) {
		category = cat;
		// The old Vector is emptied before being dropped, so any other holder of it sees no items.
		if (itemList != null) {
			itemList.removeAllElements();
			itemList = null;
		}

		if (direct) {  
			if (cat == 0) {
				itemList = bag.collectItems( null, (byte) 0);

			} else if (cat == 1) {
				itemList = bag.collectItems( null, (byte) 1);

			} else if (cat == 2) {
				itemList = bag.collectItems( null, (byte) 2);

			}

		} else {
			switch (cat) {

			case 0:  
				itemList = bag.collectItems( null, (byte) 0);
				break; 

			case 1:
				itemList = bag.collectItems( null, (byte) 1);
				itemList = bag.collectItems(itemList, (byte) 2);
				break;

			case 2:  
				itemList = bag.collectItems( null, (byte) 3);
				itemList = bag.collectItems(itemList, (byte) 4);
				break;

			}

		}
		// itemIds is rebuilt from the new list; with the cursor on a filled slot the selection is
		// refreshed, otherwise only the text.
		if (itemList != null) {
			itemIds = GameScreen2.extractTypes(itemList);
			if (itemIds != null) {
				if (itemList.size() > cursorRow * 5 + cursorColumn && cursorColumn >= 0) {
					selectItem(itemIds[cursorRow * 5 + cursorColumn]);
				} else {
					updateInfoText();
				}
			} else {
				updateInfoText();
			}
		}

	}

	public final void release() {
		infoBox = null;
		itemList = null;
		itemIds = null;
		selectedItem = null;
		slotItem = null;
		itemIconSheet = null;
		loaded = false;
		int length = buttonImages.length;
		for (int idx = 0; idx < length; ++idx) {
			buttonImages[idx] = null;
		}
		buttonImages = null;
		int length1 = iconSprites.length;
		for (int idx = 0; idx < length1; ++idx) {
			iconSprites[idx] = null;
		}
		iconSprites = null;
		infoTitle = null;
		infoText = null;
		countText = null;
		bagLabel = null;
		potionLabel = null;
		equipLabel = null;
		specialLabel = null;
		hintText = null;
		countLabel = null;
	}

	/**
	 * Looks up the template only while the cursor is on the grid and inside the list. It refreshes
	 * the text itself only on success, so callers handle the null case.
	 */
	private void selectItem(byte typeId) { 
		if (itemList != null) {
			if (itemList.size() > cursorRow * 5 + cursorColumn && cursorColumn >= 0) {
				selectedItem = EquipTemplate.getTemplate(typeId);
			} else {
				selectedItem = null;
			}
		} else {
			selectedItem = null;
		}
		if (selectedItem != null) {
			updateInfoText();
		}
	}

	/**
	 * The owning screen becomes the listener, so choosing or dismissing reports back to it.
	 */
	final void setOwner(EquipmentScreen screen) {
		setListener(screen);
	}

	/**
	 * Returns 0 when nothing is selected.
	 */
	public final byte getSelectedType() {
		return selectedItem != null ? selectedItem.typeId : 0;
	}

	/**
	 * Uses index row*6 + column to match the six-column grid. updateInfoText runs here only for a
	 * null selection, because selectItem already refreshed the text for a found one.
	 */
	private void refreshSelection() {
		if (itemList != null) {
			if (itemIds != null) {
				if (itemList.size() > cursorRow * 6 + cursorColumn && cursorColumn != -1) { 
					selectItem(itemIds[cursorRow * 6 + cursorColumn]);
				} else {
					selectedItem = null;
				}
			} else {
				selectedItem = null;
			}
		} else {
			selectedItem = null;
		}
		if (selectedItem == null) {
			updateInfoText();
		}
	}

	public final void onKey(int key) {
		if (isRepeat(key)) {
			return;
		}
		switch (key) {
		case 1:
			// On the tab column, up moves to the previous tab; from tab 0 it goes to -1, for which
			// setCategory leaves itemList null.
			if (tabIndex >= 0 && cursorColumn == -1) {
				tabIndex = (byte) (tabIndex - 1);
				setCategory(tabIndex, false);
			}

			// In the grid, up moves one row, clamped at 0.
			if (cursorColumn != -1) {
				--cursorRow;
				if (cursorRow < 0) {
					cursorRow = 0;
				}
				refreshSelection();
			}
			break;

		case 2:
			// Down on the tab column stops at the last tab, tabCount - 1; in the grid, rows clamp
			// at 4.
			if (tabIndex < tabCount - 1 && cursorColumn == -1) {
				log("key down");
				tabIndex = (byte) (tabIndex + 1);
				setCategory(tabIndex, false);
			}
			if (cursorColumn != -1) {
				++cursorRow;
				if (cursorRow > 4) {
					cursorRow = 4;
				}
				refreshSelection();
			}
			break;
		case 4:
			// Left past column 0 returns to the tab column in the three-tab panel, resetting the
			// row and hiding the count, but stays at 0 in the single-category one.
			if (tabIndex != -1) {
				--cursorColumn;
				if (cursorColumn < 0) {
					if (tabCount == 1) {
						cursorColumn = 0;
					} else {
						cursorColumn = -1;
						cursorRow = 0;
						countText = null;
					}
					updateInfoText();
				}

				if (cursorColumn != -1) {
					refreshSelection();
				}
			} else {
				// With no tab chosen, left and right toggle parentMenu instead of moving.
				parentMenu.setActive(!parentMenu.active);
			}
			break;
		case 8:
			if (tabIndex != -1) {
				// Right from the tab column (-1) enters column 0; columns clamp at 5.
				++cursorColumn;
				if (cursorColumn > 5) {
					cursorColumn = 5;
				}

				if (cursorColumn != -1) {
					refreshSelection();
				}
			} else {
				parentMenu.setActive(!parentMenu.active);
			}
			break;
		}

	}

	public final void paint(Graphics graphics) {
		graphics.setClip(0, 0, GameDisplay.screenWidth, GameDisplay.screenHeight);
		// The single-category constructor never sets loaded, so that panel draws its own
		// background and title bar.
		if (!loaded) {
			Resources.drawBackground(graphics);
			drawButton(bagLabel, 0X790000, 0X790000, posX, posY - posY + 20, width, 19, 0X78B400, 0XB9CA95, 0XFFFFFF, 0XDBF192, graphics);
		}
		++frameTick;
		if (frameTick > 5) {
			frameTick = 0;
		}
		int slotX;
		slotX = 0;
		// Tabs stack 34 px apart ((i<<5) + (i<<1)); the chosen one gets the darker green bevel.
		for (; slotX < tabCount; slotX++) {
			if (slotX == tabIndex) {
				drawBevel(graphics, posX, posY + (slotX << 5) + (slotX << 1), iconSize, 0X549613, 0X95C951);
			} else {
				drawBevel(graphics, posX, posY + (slotX << 5) + (slotX << 1), iconSize, 0X94A589, 0XCDE2BF);
			}

			// The single-category panel has one sprite and always animates it.
			if (tabCount == 1) {
				iconSprites[0].paint(posX + (iconSize >> 1), posY + (slotX << 5) + (slotX << 1) + iconSize - 2, graphics);
				if (frameTick == 5) {
					iconSprites[0].frame = (byte) (++iconSprites[0].frame >= iconSprites[0].getFrameCount() ? 0 : iconSprites[0].frame);
				}
			} else {
				iconSprites[slotX].paint(posX + (iconSize >> 1), posY + (slotX << 5) + (slotX << 1) + iconSize - 2, graphics);
				if (frameTick == 5) {
					// The chosen tab's icon loops; the others finish any animation under way and
					// then rest on frame 0.
					if (tabIndex == slotX) {
						iconSprites[slotX].frame = (byte) (++iconSprites[slotX].frame >= iconSprites[slotX].getFrameCount() ? 0 : iconSprites[slotX].frame);
					} else if (iconSprites[slotX].frame > 0) {
						iconSprites[slotX].frame++;
						if (iconSprites[slotX].frame >= iconSprites[slotX].getFrameCount()) {
							iconSprites[slotX].frame = 0;
						}
					}
				}
			}
		}

		drawPanel(posX + tabWidth, posY, width - tabWidth, panelHeight, 0XB5881E, 0XF0D2B0, 0XF9F8E2, graphics, true);
		if (Resources.hudIcon != null) {
			GameDisplay.drawTransformedImage(Resources.hudIcon, 0, 0, 103, 57, -6, true, posX + tabWidth, posY + 5, graphics);
			// Anchor 40 is BOTTOM|RIGHT, so the image's corner sits at the panel's bottom-right.
			graphics.drawImage(Resources.hudIcon, posX + width - 5, posY + panelHeight, 40);
		}  
		 
		// slotX, the tab counter above, now steps along x and slotY along y. Each slot takes
		// slotSize + 6 = 24 px.
		slotX = 0;
		int slotY = 0;
		int gridColumn = 0; 
		for (int currentRow = 0; currentRow < 5; ++currentRow) {
			for (gridColumn = 0; gridColumn < 6; ++gridColumn) {
				// The cursor tile is drawn highlighted, over the gradient image.
				if (currentRow == cursorRow && gridColumn == cursorColumn) {
					drawTile(graphics, posX + tabWidth + gridMargin + slotX, posY + gridTop + slotY, slotSize, 0X7F47, 0X6DF6BB, 0X7CC2AC, 0X7F47, 0X5825, true, emptySlotImage);
				} else {
					drawTile(graphics, posX + tabWidth + gridMargin + slotX, posY + gridTop + slotY, slotSize, 0XAB8970, 0XD4ACA9, 0XBAAEA6, 0XAB8970, 0X7D6C60, false, emptySlotImage);
				}

				// Icons are drawn only once a tab is chosen; slot index row*6 + column picks from
				// itemIds.
				if (tabIndex != -1) {
					if (itemList != null) {
						if (itemIds != null) {
							if (itemList.size() > currentRow * 6 + gridColumn) {
								slotItem = EquipTemplate.getTemplate(itemIds[currentRow * 6 + gridColumn]);
							} else {
								slotItem = null;
							}
						} else {
							slotItem = null;
						}
					} else {
						slotItem = null;
					}

					if (slotItem != null) {
						// 获取物品图标偏移
						int iconOffset;
						switch (slotItem.typeId) {
						case 0:
							iconOffset = -1;
							break;
						case 1:
							iconOffset = 0;
							break;
						case 2:
							iconOffset = 1;
							break;
						case 3:
							iconOffset = 2;
							break;
						case 4:
							iconOffset = 3;
							break;
						case 5:
							iconOffset = 4;
							break;
						case 6:
							iconOffset = 5;
							break;
						case 10:
							iconOffset = 18;
							break;
						case 11:
							iconOffset = 19;
							break;
						case 12:
							iconOffset = 20;
							break;
						case 13:
							iconOffset = 21;
							break;
						case 14:
							iconOffset = 22;
							break;
						case 19:
							iconOffset = 6;
							break;
						case 20:
							iconOffset = 7;
							break;
						case 21:
							iconOffset = 8;
							break;
						case 22:
							iconOffset = 9;
							break;
						case 23:
							iconOffset = 10;
							break;
						case 37:
							iconOffset = 11;
							break;
						case 38:
							iconOffset = 12;
							break;
						case 39:
							iconOffset = 13;
							break;
						case 40:
							iconOffset = 14;
							break;
						case 41:
							iconOffset = 15;
							break;
						case 46:
							iconOffset = 16;
							break;
						case 47:
						case 89:
							iconOffset = 17;
							break;
						default:
							System.out.println("Error-获取物品图标ID");
							iconOffset = -1;
							break;
						}
						GameDisplay.drawTransformedImage(itemIconSheet, iconOffset << 4, 0, 16, 16, -1, false, posX + tabWidth + gridMargin + slotX + 1, posY + gridTop + slotY + 1, graphics);
					}
				}

				slotX += slotSize + 4 +2;
			}

			slotX = 0;
			slotY += slotSize + 4 +2;
		}

		// After five rows slotY is 120, so the count bar starts 118 px below posY + gridTop
		// and is 24 px tall.
		graphics.setColor(0XC4DF9B);
		// The bar spans the grid width: width - (tabWidth + 2*gridMargin) + 4.
		graphics.fillRect(posX + tabWidth + gridMargin - 2, posY + gridTop + slotY - 2, width - (tabWidth + gridMargin + gridMargin) + 4, 24);
		graphics.setColor(0XB5881E);
		graphics.drawLine(posX + tabWidth + gridMargin - 2, posY + gridTop + slotY - 2, posX + width - gridMargin + 1, posY + gridTop + slotY - 2);
		// Left part: first button image, then countText; from the panel's centre: second image,
		// then goldText.
		graphics.drawImage(buttonImages[0], posX + tabWidth + gridMargin - 2 + 5, posY + gridTop + slotY - 2 + 6, 20);
		if (countText != null) {
			graphics.setColor(0X790000);
			// Text is centred in the 24-px bar: fontHeight 14 gives (24 - 14) >> 1 = 5.
			graphics.drawString(countText, posX + tabWidth + gridMargin - 2 + 2 + 15 + 10, posY + gridTop + slotY - 2 + (24 - GameDisplay.fontHeight >> 1), 20);
		}
		graphics.drawImage(buttonImages[1], posX + tabWidth + (width - tabWidth >> 1), posY + gridTop + slotY - 2 + 6, 20);
		graphics.setColor(0X790000);
		graphics.drawString(goldText, posX + tabWidth + (width - tabWidth >> 1) + 12 + 5 + 5, posY + gridTop + slotY - 2 + (24 - GameDisplay.fontHeight >> 1), 20);
		infoBox.paint(graphics);
	}

	// 更新说明文字
	private void updateInfoText() {
		// The buffer is static and shared, so it is cleared before building.
		GameScreen2.messageBuffer.delete(0, GameScreen2.messageBuffer.length());
		infoText = null;
		// On the tab column the text is the tab's label. Tab 0 follows itemType, so the three-tab
		// panel, whose itemType stays 0, shows the potion label, and -1 shows the hint.
		if (cursorColumn == -1) {
			if (tabIndex == 0) {
				if (itemType == 0) {
					GameScreen2.messageBuffer.append(potionLabel);
				} else if (itemType == 1 || itemType == 2) {
					GameScreen2.messageBuffer.append(equipLabel);
				}
			} else if (tabIndex == 1) {
				GameScreen2.messageBuffer.append(equipLabel);
			} else if (tabIndex == 2) {
				GameScreen2.messageBuffer.append(specialLabel);
			} else {
				GameScreen2.messageBuffer.append(hintText);
			}
		} else if (selectedItem != null) {
			// countText is taken first as "x N", then the buffer is reused for the name,
			// description and count.
			GameScreen2.messageBuffer.append("x ");
			GameScreen2.messageBuffer.append(bag.itemCounts[selectedItem.typeId]);
			countText = GameScreen2.messageBuffer.toString();
			GameScreen2.messageBuffer.delete(0, GameScreen2.messageBuffer.length());
			GameScreen2.messageBuffer.append("【");
			GameScreen2.messageBuffer.append(selectedItem.name);
			GameScreen2.messageBuffer.append("】：");
			GameScreen2.messageBuffer.append(selectedItem.desc);
			GameScreen2.messageBuffer.append(countLabel);
			GameScreen2.messageBuffer.append(Integer.toString(bag.itemCounts[selectedItem.typeId]));
		} else {
			// In the grid with no item, the count is hidden and the buffer stays empty, so the
			// popup gets a single space.
			countText = null;
		}
		if (GameScreen2.messageBuffer.length() > 0) {
			infoText = GameScreen2.messageBuffer.toString();
			if (infoText != null) {
				infoBox.setTextWithShownRows(infoText, 2, (byte) 1);
			}
		} else {
			infoBox.setText(" ", 1);
		}
	}
}
