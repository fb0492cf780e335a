/*
 * Reads skill rows from /s.dat into a static Hashtable and wraps each row in an instance that can
 * load and step an effect animation, and adds blocking text-popup helpers. openDataFile opens the
 * table, and loadSkills parses each positive id a unit carries and stores it under
 * GameScreen2.byteCache[id]. findSkill, getName, getMpCostText and getDescription read back from
 * that table, so loadSkills must run first. clearTable drops the whole table. Each popup helper
 * shows a TextPopup overlay on the GameDisplay and polls keys every 20 ms until a confirming or
 * cancelling key closes it.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Skill definition parsed from one row of /s.dat. Loaded entries live in a static table keyed by
 * GameScreen2.byteCache[id].
 */
public class ItemData2
{

	String name;
	private String description;
	/**
	 * Id this definition was loaded under; loadSprite builds the default sprite name from it.
	 */
	byte typeId;
	byte kind;
	byte group;
	short mpCost;
	short value;
	Sprite sprite;
	byte slot;
	/**
	 * Index of the final animation frame; a row value of -1 is replaced in loadSprite by the
	 * sprite's frame count minus one.
	 */
	private byte lastFrame;
	byte speed;
	byte effectType;
	/**
	 * Row value times 1000, so a row entry of 3 becomes 3000.
	 */
	long duration;
	byte tier;
	byte cooldown;
	/**
	 * Shared by all instances and created lazily by loadSkills; it is null before the first load
	 * and again after clearTable.
	 */
	private static Hashtable skillTable;
	/**
	 * Passed to Sprite.load when the effect sprite is loaded; the constructor sets it to 0.
	 */
	byte state;
	byte layer;
	/**
	 * Time of the last frame step in milliseconds; 0 means animate has not run yet.
	 */
	private long lastTick;
	/**
	 * Scratch table for Sprite.load, emptied at the end of every loadSprite, so only the sprite
	 * field keeps a reference to the loaded frames.
	 */
	private static Hashtable spriteCache;

	/**
	 * Field order of a row: name, description, kind, group, tier, mpCost, slot, lastFrame, speed,
	 * layer, value, effectType, duration, cooldown. A malformed number throws
	 * NumberFormatException.
	 */
	private ItemData2(final byte typeId, final String[] array)
	{
		this.state = 0;
		this.typeId = typeId;
		this.name = array[0];
		this.description = array[1];
		this.kind = Byte.parseByte(array[2]);
		this.group = Byte.parseByte(array[3]);
		this.tier = Byte.parseByte(array[4]);
		this.mpCost = Short.parseShort(array[5]);
		this.slot = Byte.parseByte(array[6]);
		this.lastFrame = Byte.parseByte(array[7]);
		this.speed = Byte.parseByte(array[8]);
		this.layer = Byte.parseByte(array[9]);
		this.value = Short.parseShort(array[10]);
		this.effectType = Byte.parseByte(array[11]);
		this.duration = Byte.parseByte(array[12]) * 1000;
		this.cooldown = Byte.parseByte(array[13]);
	}

	/**
	 * The first call only records the time, so with calls at 0, 50 and 95 ms the sprite advances
	 * only at 95. The sprite must already be loaded.
	 */
	final void animate(final int n)
	{
		final long millis = System.currentTimeMillis();
		if (this.lastTick == 0L)
		{
			this.lastTick = millis;
		}
		// Advances the sprite at most once every 90 ms.
		if (millis - this.lastTick < 90L)
		{
			return;
		}
		this.lastTick = millis;
		this.sprite.advance();
	}

	final void loadSprite()
	{
		if (ItemData2.spriteCache == null)
		{
			ItemData2.spriteCache = new Hashtable();
		}
		// Some effect types share a common effect animation instead of their own.
		String spriteName = "ef" + this.typeId;
		// The group 1 checks and the group 0 checks never both match, so at most one override
		// applies: any group 1 row uses ef14, and a group 0 row with slot 0 uses ef40 for
		// effectType 2 or ef45 for effectType 1. Otherwise typeId 7 gives ef7.
		if (this.effectType != 0 && this.group == 1)
		{
			spriteName = "ef14";
		}
		if (this.effectType == 2 && this.group == 0 && this.slot == 0)
		{
			spriteName = "ef40";
		}
		if (this.effectType == 1 && this.group == 0 && this.slot == 0)
		{
			spriteName = "ef45";
		}
		if (this.effectType == 0 && this.group == 1)
		{
			spriteName = "ef14";
		}
		// Loading happens only for slot 1 or a non-zero effectType; other rows keep whatever
		// sprite they had.
		if (this.slot == 1 || this.effectType != 0)
		{
			Sprite.load(spriteName, ItemData2.spriteCache, false, this.state);
			// Sprite.load stores frames under the name plus an index suffix; only the _0 entry is
			// taken.
			this.sprite = (Sprite) ItemData2.spriteCache.get(spriteName + "_" + 0);
		}
		// A -1 lastFrame resolves to the final frame: 8 frames give 7.
		if (this.lastFrame == -1)
		{
			this.lastFrame = (byte) (this.sprite.frameCount - 1);
		}
		ItemData2.spriteCache.clear();
	}

	final void unloadSprite()
	{
		// Only drops the reference; loadSprite must run again before animate is used.
		this.sprite = null;
	}

	/**
	 * Drops every loaded definition; the next loadSkills call rebuilds the table.
	 */
	static void clearTable()
	{
		if (ItemData2.skillTable != null)
		{
			ItemData2.skillTable.clear();
			ItemData2.skillTable = null;
		}
	}

	/**
	 * Returns null when the table cannot be opened, after printing the stack trace, so the caller
	 * must check for null before calling loadSkills.
	 */
	static LookupTable openDataFile()
	{
		try
		{
			return new LookupTable("/s.dat");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Team 0 reads learnedFlags and other teams read skillIds. Ids of zero or below are skipped.
	 * Rows are looked up by the id in decimal. Entries already in the table are kept, and a row
	 * that fails to parse is printed and skipped.
	 */
	static void loadSkills(final Unit unit, final LookupTable lookupTable)
	{
		final byte[] ids = (unit.team == 0) ? unit.learnedFlags : unit.skillIds;
		for (int length = ids.length, i = 0; i < length; ++i)
		{
			if (ids[i] > 0)
			{
				// Builds the decimal key in the shared GameScreen2.messageBuffer, so id 12 gives
				// "12"; lastMessage is left holding that key.
				GameScreen2.lastMessage = null;
				GameScreen2.messageBuffer.delete(0, GameScreen2.messageBuffer.length());
				GameScreen2.messageBuffer.append(Integer.toString(ids[i]));
				GameScreen2.lastMessage = GameScreen2.messageBuffer.toString();
				// A missing row gives null fields, which makes the constructor throw; the catch
				// below prints it and moves on to the next id.
				final String[] fields = lookupTable.get(GameScreen2.lastMessage);
				final byte id = ids[i];
				try
				{
					if (ItemData2.skillTable == null)
					{
						ItemData2.skillTable = new Hashtable();
					}
					// Keyed by the byteCache entry, so an id repeated in the array or across calls
					// is parsed once and the first definition stays.
					if (!ItemData2.skillTable.containsKey(GameScreen2.byteCache[id]))
					{
						final ItemData2 skill = new ItemData2(id, fields);
						ItemData2.skillTable.put(GameScreen2.byteCache[id], skill);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns null for id 0 or for an id whose row was never loaded; loadSkills must have created
	 * the table first.
	 */
	static ItemData2 findSkill(final byte id)
	{
		if (id == 0)
		{
			return null;
		}
		return (ItemData2) ItemData2.skillTable.get(GameScreen2.byteCache[id]);
	}

	/**
	 * Assumes the id was loaded: an unknown id makes the lookup return null and this throws
	 * NullPointerException. The same holds for the two getters below.
	 */
	static String getName(final byte id)
	{
		return ((ItemData2) ItemData2.skillTable.get(GameScreen2.byteCache[id])).name;
	}

	static String getMpCostText(final byte id)
	{
		// Text of the MP cost: 15 gives "15".
		return ((ItemData2) ItemData2.skillTable.get(GameScreen2.byteCache[id])).mpCost + "";
	}

	static String getDescription(final byte id)
	{
		return ((ItemData2) ItemData2.skillTable.get(GameScreen2.byteCache[id])).description;
	}

	public ItemData2()
	{
	}

	/** Shows a centred text popup and blocks until it is confirmed (true) or cancelled (false). */
	public static boolean waitForKey(final String text, final int start, final byte source, final byte dest, final byte shape, final GameDisplay gameScreen, final boolean redrawScreen)
	{
		final TextPopup overlayWidget = new TextPopup(gameScreen);
		overlayWidget.setText(text, 5);
		// Only text is used. The popup keeps its default x and is centred vertically, so a screen
		// of 320 and a popup of 80 give y 120. Its soft keys are 0 and 0.
		overlayWidget.setPosition(overlayWidget.getPosX(), GameDisplay.getScreenHeight() - overlayWidget.getHeight() >> 1);
		overlayWidget.setSoftKeys((byte) 0, (byte) 0);
		gameScreen.showOverlay(overlayWidget);
		while (true)
		{
			// Codes 25 and 16 confirm and 64 cancels; every other code goes to the popup, the
			// frame is redrawn and the loop waits 20 ms.
			final int keyAction = GameDisplay.getKeyAction();
			if (keyAction == 25 || keyAction == 16)
			{
				break;
			}
			if (keyAction != 64)
			{
				overlayWidget.onKey(keyAction);
				gameScreen.drawFrame();
				try
				{
					Thread.sleep(20L);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			else
			{
				gameScreen.closeOverlay();
				return false;
			}
		}
		gameScreen.closeOverlay();
		return true;
	}

	/**
	 * Shows a scrollable text popup and blocks until it is confirmed after scrolling
	 * to the end (true) or cancelled (false).
	 */
	public static boolean showScrollText(final String text, final int textStyle, final byte leftKey, final byte rightKey, final byte placement, final GameDisplay gameScreen, final boolean redrawScreen, final int popupWidth, final int popupHeight, final int posX, final int posY, final String title, final Widget widget, final boolean flag)
	{
		final TextPopup overlayWidget = new TextPopup(gameScreen, popupWidth, popupHeight);
		overlayWidget.setText(text, textStyle);
		if (title != null)
		{
			overlayWidget.title = title;
		}
		overlayWidget.showArrow = true;
		// Placement 0 centres the popup on both axes, 1 puts it at the top, 2 at the bottom and 3
		// at posX, posY; any other value keeps the default position.
		switch (placement)
		{
		case 0:
		{
			overlayWidget.setPosition(GameDisplay.getScreenWidth() - popupWidth >> 1, GameDisplay.getScreenHeight() - overlayWidget.getHeight() >> 1);
			break;
		}
		case 1:
		{
			overlayWidget.setPosition(overlayWidget.getPosX(), 0);
			break;
		}
		case 2:
		{
			overlayWidget.setPosition(overlayWidget.getPosX(), GameDisplay.getScreenHeight() - overlayWidget.getHeight());
			break;
		}
		case 3:
		{
			overlayWidget.setPosition(posX, posY);
			break;
		}
		}
		overlayWidget.setSoftKeys(leftKey, rightKey);
		gameScreen.showOverlay(overlayWidget);
		// With redrawScreen set, the current screen is painted under the popup before each frame.
		if (redrawScreen)
		{
			gameScreen.getCurrentScreen().draw(gameScreen.getGraphics());
		}
		while (true)
		{
			final int keyAction = GameDisplay.getKeyAction();
			// Confirming needs a leftKey other than -1, key 25 (or key 16 when leftKey is not 3),
			// and the text scrolled to its end: with 10 lines and 4 visible, scrollOffset must
			// reach 6.
			if (leftKey != -1 && (keyAction == 25 || (keyAction == 16 && leftKey != 3))
					&& overlayWidget.scrollOffset >= overlayWidget.lineCount - overlayWidget.visibleLines)
			{
				gameScreen.closeOverlay();
				return true;
			}
			// A rightKey of -1 turns off cancelling with key 64.
			if (rightKey != -1 && keyAction == 64)
			{
				gameScreen.closeOverlay();
				return false;
			}
			overlayWidget.onKey(keyAction);
			// The caller's widget is invalidated on every pass so it redraws along with the popup.
			if (widget != null)
			{
				widget.invalidate(true);
			}
			if (redrawScreen)
			{
				gameScreen.getCurrentScreen().draw(gameScreen.getGraphics());
			}
			gameScreen.drawFrame();
			try
			{
				Thread.sleep(20L);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/** Shows a text popup that can only be closed by confirming after scrolling to the end. */
	public static boolean showPlainTextAndWait(final String text, final int textStyle, final byte leftKey, final byte rightKey, final byte placement, final GameDisplay gameScreen, final boolean redrawScreen, final int popupWidth, final int popupHeight, final int posX, final int posY, final String title, final Widget widget, final boolean flag, final boolean showArrow, final boolean showTitleBar, final boolean showBackground, final int textColor, final int highlightColor)
	{
		final TextPopup overlayWidget = new TextPopup(gameScreen, popupWidth, popupHeight);
		// Style 4, no arrow, no title bar, no background and colour 7929856 are fixed here,
		// whatever the matching parameters hold.
		overlayWidget.setText(text, 4);
		overlayWidget.showArrow = false;
		overlayWidget.showTitleBar = false;
		overlayWidget.showBackground = false;
		overlayWidget.textColor = 7929856;
		overlayWidget.highlightColor = 7929856;
		overlayWidget.setPosition(posX, posY);
		// Soft keys are 0 and -1, and there is no cancel branch, so the method returns true only
		// after the text is scrolled to its end and confirmed.
		overlayWidget.setSoftKeys((byte) 0, (byte) (-1));
		gameScreen.showOverlay(overlayWidget);
		// With the background off, the current screen is painted under the popup on every pass.
		gameScreen.getCurrentScreen().draw(gameScreen.getGraphics());
		while (true)
		{
			final int keyAction = GameDisplay.getKeyAction();
			if ((keyAction == 25 || keyAction == 16) && overlayWidget.scrollOffset >= overlayWidget.lineCount - overlayWidget.visibleLines)
			{
				gameScreen.closeOverlay();
				return true;
			}
			overlayWidget.onKey(keyAction);
			gameScreen.getCurrentScreen().draw(gameScreen.getGraphics());
			gameScreen.drawFrame();
			try
			{
				Thread.sleep(20L);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
}
