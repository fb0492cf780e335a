/*
 * A scrollable option list drawn as a framed panel with wrapped title rows, plus two polling loops
 * that block until the player confirms or cancels. Each constructor sizes the widget from a
 * 30-pixel row height before calling setItems, because title wrapping uses the current width.
 * onKey and selectIndex move selected and keep scrollTop inside the visible window.
 * getSelectedIndex and getSelectedValue turn the selection into a result, with -2 for a disabled
 * row. waitForSelection drives a single menu, and showHelpAndWait pairs the menu with a TextPopup
 * whose text follows the highlighted row.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListMenu extends Widget {
  private GameDisplay screen;
  private Widget parent;
  private String[] titleLines;
  private String[] options;
  private Image[] icons;
  private byte[] values;
  private boolean[] disabled;
  private int visibleRows;
  private int selected;
  private int scrollTop;
  /**
   * Shared by every ListMenu instance; onKey and selectIndex write it, and showHelpAndWait reads
   * it to find the highlighted row when getSelectedIndex reports a disabled row as -2.
   */
  private static int lastSelected;
  private int rowHeight = GameDisplay.fontHeight + 2;
  /**
   * Reference layout size; when the screen is larger, the constructors set the static offsets to
   * half the spare space, for example screen width 240 gives offsetX (240 - 176) >> 1 = 32, and
   * the last menu constructed sets them for all menus.
   */
  public static int menuWidth = 176;
  public static int menuHeight = 208;
  public static int offsetX = 0;
  public static int offsetY = 0;
  private boolean initialized = false;
  private Image[] cachedIcons;
  private String[] subLabels;
  private String titleText = "增值服务";
  private boolean showFrame = true;
  private int prevSelected;
  private int targetIndex;
  /**
   * A title row is drawn 21 pixels tall, but paint advances y by rowHeight per title line;
   * buttonMargin indents option buttons from both panel edges.
   */
  private int titleHeight = 21;
  private int buttonMargin = 17;

  /**
   * Sizes the menu for visibleRows rows of 30 pixels and centres it on screen; when the options
   * and title lines need fewer rows, it shrinks the height and centres it again vertically.
   */
  public ListMenu(int width, int visibleRows, String title, String[] options, Image[] icons, byte[] values, GameDisplay screen, Screen root, Widget parent) {
    this.screen = screen;
    this.parent = parent;
    if (screen.getWidth() > menuWidth) {
      offsetX = screen.getWidth() - menuWidth >> 1;
    }
    if (screen.getHeight() > menuHeight) {
      offsetY = screen.getHeight() - menuHeight >> 1;
    }
    this.rowHeight = 30;
    this.visibleRows = visibleRows;
    // Height covers the rows, spacing above and below, and 10 pixels for the bottom strip that
    // paint draws under the panel.
    setSize(width, visibleRows * this.rowHeight + (spacing << 1) + 10);
    setPosition(GameDisplay.getScreenWidth() - this.width >> 1, GameDisplay.getScreenHeight() - this.height >> 1);
    // Must follow setSize, since setItems wraps the title to this.width.
    setItems(title, options, null, values);
    // For example, visibleRows 5 with 2 options and 1 title line gives 3 rows, so the height
    // becomes 90 plus twice the spacing plus 2.
    if (options.length + titleLines.length < visibleRows) {
      int rows = options.length + titleLines.length;
      setSize(this.width, rows * this.rowHeight + (spacing << 1) + 2);
      setPosition(posX, GameDisplay.getScreenHeight() - this.height >> 1);
    }
    initialized = false;
  }

  /**
   * Uses the given position and width; a positive visibleRows fixes the height, otherwise the row
   * count is derived from the given height.
   */
  public ListMenu(int x, int y, int width, int height, String title, String[] options, byte[] values, GameDisplay screen, Screen owner, Widget parentWidget, int visibleRows) {
    this.screen = screen;
    this.parent = null;
    if (screen.getWidth() > menuWidth) {
      offsetX = screen.getWidth() - menuWidth >> 1;
    }
    if (screen.getHeight() > menuHeight) {
      offsetY = screen.getHeight() - menuHeight >> 1;
    }
    this.rowHeight = 30;
    if (visibleRows > 0) {
      this.visibleRows = visibleRows;
      // Reserves one row beyond visibleRows, so 4 visible rows give 5 * 30 plus spacing plus 10.
      height = (visibleRows + 1) * this.rowHeight + (spacing << 1) + 10;
    } else {
      // Subtracts the 14-pixel frame allowance and the spacing before dividing by row height;
      // height 200 with spacing 3 gives (200 - 14 - 6) / 30 = 6 rows.
      this.visibleRows = (height - 14 - (spacing << 1)) / this.rowHeight;
      if (GameScreen2.screenHeight > 320) {
        height = (options.length + 1) * this.rowHeight + (spacing << 1) + 10;
      }
    }
    this.setSize(width, height);
    this.setPosition(x, y);
    setItems(title, options, null, values);
    this.initialized = false;
  }

  /**
   * Copies element by element into the array that setItems allocates only in debug mode; it does
   * nothing otherwise, and the argument must be at least as long as that array.
   */
  public final void setSubLabels(String[] subLabels) {
    if (this.subLabels != null) {
      int length = this.subLabels.length;

      for (int i = 0; i < length; i++) {
        this.subLabels[i] = subLabels[i];
      }
    }
  }

  /**
   * Wraps the title into titleLines at the widget width, copies the options without trailing "-"
   * entries, and stores icons and values without copying them.
   */
  public final void setItems(String title, String[] options, Image[] icons, byte[] values) {
    if (title != null) {
      Vector lines;
      GameDisplay.wrapText(lines = new Vector(), title, this.width - this.padding - 2);
      this.titleLines = new String[lines.size()];
      lines.copyInto(this.titleLines);
    } else {
      this.titleLines = new String[0];
    }

    if (options != null) {
      // count ends one past the last entry that is not the same reference as the literal "-", so
      // {"A", "B", "-"} gives 2; it stays 1 when every entry matches.
      int count = 1;

      for (int i = 0; i < options.length; i++) {
        if (options[i] != "-") {
          count = i + 1;
        }
      }

      // In debug mode, unless title is the very titleText instance, one extra fixed entry is
      // appended after the kept options and subLabels gets a matching slot count.
      if (GameScreen2.debugMode && title != this.titleText) {
        this.subLabels = new String[count + 1];
        this.options = new String[count + 1];

        for (int i = 0; i < count; i++) {
          this.options[i] = options[i];
        }

        this.options[count] = "逃跑";
      } else {
        this.options = new String[count];

        for (int i = 0; i < count; i++) {
          this.options[i] = options[i];
        }
      }
    }

    this.icons = icons;
    this.values = values;
    if (icons != null) {
      icons[0].getWidth();
    }
  }

  /**
   * Key 1 moves up and key 2 moves down, both wrapping around; repeated key events are ignored, so
   * each press moves one row.
   */
  public final void onKey(int key) {
    if (isRepeat(key)) {
      return;
    }

    if (key == 1) {
      this.selected--;
      if (this.selected < 0) {
        // Wrapping to the last row scrolls so that it sits at the bottom, for example 8 options
        // with 5 visible rows give scrollTop 3.
        this.selected = this.options.length - 1;
        if (this.visibleRows < this.options.length) {
          this.scrollTop = this.options.length - this.visibleRows;
        }
      } else if (this.scrollTop > this.selected) {
        this.scrollTop--;
      }
    } else if (key == 2) {
      this.selected++;
      if (this.selected >= this.options.length) {
        // Wrapping past the end returns to the first row and the top of the list.
        this.selected = 0;
        this.scrollTop = 0;
      } else if (this.selected >= this.scrollTop + this.visibleRows) {
        this.scrollTop++;
      }
    }

    lastSelected = this.selected;
  }

  /**
   * Jumps straight to targetIndex but scrolls by at most one row, so a far jump can leave the
   * selection outside the visible window.
   */
  public final void selectIndex(int targetIndex) {
    this.prevSelected = this.selected;
    this.targetIndex = targetIndex;
    this.selected = this.targetIndex;
    if (this.targetIndex > this.prevSelected) {
      if (this.selected >= this.options.length) {
        this.selected = this.options.length - 1;
      } else if (this.selected >= this.scrollTop + this.visibleRows) {
        this.scrollTop++;
      }
    } else if (this.targetIndex < this.prevSelected) {
      // Moving up stops at -1, and in that case the view scrolls to show the last visibleRows
      // options.
      if (this.selected < -1) {
        this.selected = -1;
        if (this.visibleRows < this.options.length) {
          this.scrollTop = this.options.length - this.visibleRows;
        }
      } else if (this.scrollTop > this.selected) {
        this.scrollTop--;
      }
    }

    lastSelected = this.selected;
    // Keeps scrollTop from going negative after the single-step scroll above.
    if (this.scrollTop < 0) {
      this.scrollTop = 0;
    }
  }

  /**
   * Returns -2 only when checkDisabled is true and the selected row is flagged in disabled;
   * otherwise it returns the raw index.
   */
  public final int getSelectedIndex(boolean checkDisabled) {
    if (this.disabled != null && this.disabled[this.selected] && checkDisabled) {
      return -2;
    }

    return this.selected;
  }

  /**
   * Returns -1 when there are no values, -2 for a disabled row, and otherwise the selected row's
   * byte widened to int, so value bytes above 127 come back negative.
   */
  public final int getSelectedValue() {
    if (this.values != null && this.values.length > 0) {
      if (this.disabled != null && this.disabled[this.selected]) {
        return -2;
      }
      return this.values[this.selected];
    }
    return -1;
  }

  public final void setItem(String text, int index) {
    if (index >= 0 && index < this.options.length) {
      this.options[index] = text;
    }
  }

  /**
   * paint and both getters index this array by row, so it must cover every option.
   */
  public final void setDisabled(boolean[] disabled) {
    this.disabled = disabled;
  }

  /**
   * Drops every array reference. paint reads titleLines and options, so setItems must run again
   * before the next paint.
   */
  public final void release() {
    this.cachedIcons = null;
    this.icons = null;
    this.parent = null;
    this.disabled = null;

    if (this.options != null) {
      for (int i = 0; i < this.options.length; i++) {
        this.options[i] = null;
      }

      this.options = null;
    }

    if (this.titleLines != null) {
      for (int i = 0; i < this.titleLines.length; i++) {
        this.titleLines[i] = null;
      }

      this.titleLines = null;
    }

    if (this.subLabels != null) {
      for (int i = 0; i < this.subLabels.length; i++) {
        this.subLabels[i] = null;
      }

      this.subLabels = null;
    }
  }

  /**
   * Draws the frame, the title rows with arrow icons at both ends, then up to visibleRows options
   * starting at scrollTop, each styled by whether it is selected or disabled.
   */
  public final void paint(Graphics g) {
    // The panel stops 14 pixels above the bottom, leaving room for the 10-pixel strip drawn at
    // height - 10.
    if (!GameScreen2.debugMode && this.showFrame) {
      drawPanel(this.posX, this.posY, this.width, this.height - 14, 11896862, 15782576, 16382178, g, true);
      drawButton(null, 0, 0, this.posX, this.posY + this.height - 10, this.width, 10, 7910400, 12176021, 16777215, 14414226, g);
    }

    int x = this.posX;
    int y = this.posY;
    if (this.icons != null) {
      this.icons[0].getWidth();
    }
    // The arrow icon is centred vertically in the 21-pixel title row: (21 - 17) >> 1 = 2 pixels
    // from the top.
    if (this.titleLines.length != 0) {
      int lineCount = this.titleLines.length;

      for (int i = 0; i < lineCount; i++) {
        drawButton(this.titleLines[i], 7929856, 7929856, this.posX, y, this.width, this.titleHeight, 7910400, 12176021, 16777215, 14414226, g);
        if (Resources.arrowIcon != null) {
          g.drawImage(Resources.arrowIcon, x + 3, y + (this.titleHeight - 17 >> 1), Graphics.LEFT | Graphics.TOP);
          GameDisplay.drawTransformedImage(Resources.arrowIcon, 0, 0, 15, 17, -5, false, x + 3 + 15, y + (this.titleHeight - 17 >> 1), g);
          g.drawImage(Resources.arrowIcon, x + this.width - 3 - 15, y + (this.titleHeight - 17 >> 1), Graphics.RIGHT | Graphics.TOP);
          GameDisplay.drawTransformedImage(Resources.arrowIcon, 0, 0, 15, 17, -5, false, x + this.width - 3 - 15, y + (this.titleHeight - 17 >> 1), g);
        }

        y += this.rowHeight;
      }
    }

    // Resets the clip before drawing the option rows, so rows are not limited to the panel.
    g.setClip(0, 0, GameDisplay.screenWidth, GameDisplay.screenHeight);
    int count = this.options.length;

    // Stops at the end of the window or at the last option, whichever comes first.
    for (int row = this.scrollTop; row < this.scrollTop + this.visibleRows && row < count; row++) {
      if (row == this.selected) {
        if (this.disabled != null && this.disabled[row]) {
          if (GameScreen2.debugMode) {
            if (GameScreen2.canEscape) {
              drawImagePanel(null, this.options[row], 7929856, 7929856, x, y, GameScreen2.panelWidth, GameScreen2.panelHeight, 11896862, 15782576, 16160377, g, true);
            } else {
              drawImagePanel(null, this.options[row], 10066329, 10066329, x, y, GameScreen2.panelWidth, GameScreen2.panelHeight, 11896862, 15782576, 16160377, g, true);
            }

            // In debug mode the last row gets no sub label beside it; every other row shows
            // subLabels[row] to the right of its panel.
            if (row != count - 1) {
              drawImagePanel(null, this.subLabels[row], 10066329, 10066329, x + GameScreen2.panelWidth - 15, y, GameDisplay.cjkCharWidth << 2, GameScreen2.panelHeight, 11896862, 15782576, 16382178, g, false);
            }
          } else {
            // Button width leaves buttonMargin on both sides plus 10 pixels. For example, width 176
            // gives 176 - 34 - 10 = 132.
            drawButton(this.options[row], 10066329, 10066329, x + this.buttonMargin, y, this.width - (this.buttonMargin << 1) - 10, 19, 32583, 7206587, 22565, 3059576, g);
          }
        } else if (GameScreen2.debugMode) {
          drawImagePanel(null, this.options[row], 7929856, 7929856, x, y, GameScreen2.panelWidth, GameScreen2.panelHeight, 11896862, 15782576, 16160377, g, true);
          if (row != count - 1) {
            drawImagePanel(null, this.subLabels[row], 7929856, 7929856, x + GameScreen2.panelWidth - 15, y, GameDisplay.cjkCharWidth << 2, GameScreen2.panelHeight, 11896862, 15782576, 16382178, g, false);
          }
        } else {
          drawButton(this.options[row], 7929856, 16777215, x + this.buttonMargin, y, this.width - (this.buttonMargin << 1) - 10, 19, 32583, 7206587, 22565, 3059576, g);
        }
      } else if (this.disabled != null && this.disabled[row]) {
        if (GameScreen2.debugMode) {
          if (GameScreen2.canEscape) {
            drawImagePanel(null, this.options[row], 7929856, 7929856, x, y, GameScreen2.panelWidth, GameScreen2.panelHeight, 11896862, 15782576, 16382178, g, true);
          } else {
            drawImagePanel(null, this.options[row], 10066329, 10066329, x, y, GameScreen2.panelWidth, GameScreen2.panelHeight, 11896862, 15782576, 16382178, g, true);
          }
        } else {
          drawButton(this.options[row], 10066329, 10066329, x + this.buttonMargin, y, this.width - (this.buttonMargin << 1) - 10, 19, 11241840, 16382178, 12234406, 13937833, g);
        }
      } else if (GameScreen2.debugMode) {
        drawImagePanel(null, this.options[row], 7929856, 7929856, x, y, GameScreen2.panelWidth, GameScreen2.panelHeight, 11896862, 15782576, 16382178, g, true);
      } else {
        drawButton(this.options[row], 7929856, 16777215, x + this.buttonMargin, y, this.width - (this.buttonMargin << 1) - 10, 19, 11241840, 16382178, 12234406, 13937833, g);
      }

      y += this.rowHeight;
    }

    g.setClip(0, 0, GameDisplay.getScreenWidth(), GameDisplay.getScreenHeight());
  }

  public final void setRowHeight(int rowHeight) {
    this.rowHeight = rowHeight;
  }

  /**
   * Shows menu as an overlay and polls keys every 20 ms until a confirm or cancel action; it
   * returns the selected value or index as a byte, or -1 on cancel.
   */
  public final byte waitForSelection(boolean useValue, ListMenu menu, GameDisplay gameScreen, boolean drawBackground) {
    gameScreen.showOverlay(menu);
    byte confirm = menu.getLeftKey();
    byte cancel = menu.getRightKey();
    gameScreen.getCurrentScreen().draw(gameScreen.getGraphics());

    while (true) {
      int keyAction = GameDisplay.getKeyAction();
      // A soft key of -1 means that action is not offered; actions 25 and 16 confirm and 64
      // cancels.
      if (confirm != -1 && (keyAction == 25 || keyAction == 16)) {
        byte result = (byte)(useValue ? menu.getSelectedValue() : menu.getSelectedIndex(true));
        gameScreen.closeOverlay();
        return result;
      }

      if (cancel != -1 && keyAction == 64) {
        gameScreen.closeOverlay();
        return -1;
      }

      menu.onKey(keyAction);
      // Invalidates this instance's parent, not menu's, so the caller's own parent is redrawn.
      if (this.parent != null) {
        this.parent.invalidate(true);
      }

      if (drawBackground) {
        Unit.runAllAnimations();
        gameScreen.getCurrentScreen().draw(gameScreen.getGraphics());
      }

      // Flushes the frame each pass even when drawBackground is false, so the menu still moves
      // under the last background drawn.
      gameScreen.drawFrame();

      try {
        Thread.sleep(20L);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Shows a help popup below listMenu with the text of the highlighted row, then polls keys,
   * updating the text whenever the highlighted row changes; confirm returns the selected value and
   * cancel returns -1.
   */
  public static byte showHelpAndWait(boolean useValue, ListMenu listMenu, String[] messages, GameDisplay screen, GameScreen2 mainScreen, int messageIndex) {
    TextPopup popup = new TextPopup(screen, Resources.popupWidth,
        GameDisplay.fontHeight << 1, mainScreen);
    int shownIndex = listMenu.getSelectedIndex(false);
    popup.title = "技能说明";
    popup.animated = true;
    // Places the popup 19 pixels for its title bar plus a 4-pixel gap below the bottom edge of the
    // list.
    popup.setAnchorImage(Resources.selectImage, listMenu.posY + listMenu.height + 19 + 4);
    popup.invalidate(true);
    popup.setSoftKeys((byte)0, (byte)1);
    // messages is indexed by option index, so it needs one entry per option; the popup shows 2
    // rows at a time.
    popup.setTextWithShownRows(messages[shownIndex], 4, (byte)2);
    screen.showOverlay(popup);
    screen.getCurrentScreen().draw(screen.getGraphics());
    screen.drawFrame();
    // Making the popup the list's parent and a child of the popup means invalidating the popup
    // also repaints the list.
    listMenu.parent = popup;
    popup.append(listMenu);
    byte confirm = listMenu.getLeftKey();
    byte cancel = listMenu.getRightKey();

    while (true) {
      int keyAction = GameDisplay.getKeyAction();
      if (confirm != -1 && (keyAction == 25 || keyAction == 16)) {
        byte result = (byte)listMenu.getSelectedValue();
        screen.closeOverlay();
        screen.closeOverlay();
        return result;
      }

      if (cancel != -1 && keyAction == 64) {
        screen.closeOverlay();
        screen.closeOverlay();
        return -1;
      }

      // Moves the list first, then compares the new index with the one whose help is shown, so the
      // text changes only on an actual move.
      listMenu.onKey(keyAction);
      int current;
      if ((current = listMenu.getSelectedIndex(true)) != shownIndex) {
        // a disabled entry still shows the help text of the highlighted row
        if (current == -2) {
          current = lastSelected;
        }

        popup.setText(messages[current], 4);
        shownIndex = current;
      }

      popup.invalidate(true);
      screen.drawFrame();

      try {
        Thread.sleep(20L);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
