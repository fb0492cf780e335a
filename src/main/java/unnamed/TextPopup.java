/*
 * A bordered text box that splits a string with "#" colour markers into WrappedText segments,
 * numbers their wrapped lines, and draws only the lines inside a scrolling window. setText must
 * run before paint, because paint reads segments and the lineCount it sets. onKey or an animation
 * timer sets a scroll flag; each paint then moves scrollPixel one step, and once a full line has
 * moved it changes scrollOffset by one. In animated mode the box is sized to shownRows, scrolls on
 * its own every 2.5 seconds and wraps back to the top.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextPopup extends Widget {
  private int lineHeight = GameDisplay.fontHeight + 2;
  public int visibleLines;
  public int scrollOffset;
  public int lineCount;
  private Vector segments = null;
  private boolean compact = false;
  public String title;
  private boolean started;
  private long startTime;
  boolean animated;
  public boolean showArrow;
  public boolean showTitleBar = true;
  public boolean showBackground = true;
  public int textColor = 7929856;
  public int highlightColor = 7929856;
  private byte shownRows = 1;
  public int indent = 0;
  private boolean scrollingDown;
  private boolean scrollingUp;
  private int scrollPixel;
  /**
   * For fontHeight 16 this is 2 pixels per frame, so a downward scroll of fontHeight + 4 = 20
   * pixels takes 10 frames.
   */
  private int scrollStep = GameDisplay.fontHeight >> 3;
  private WrappedText currentSegment = null;
  private int currentLineCount;
  private Image anchorImage;

  /**
   * The GameDisplay and GameScreen2 arguments are not stored.
   */
  public TextPopup(GameDisplay gameScreen, int width, int height) {
    this.setSize(width, height);
  }

  public TextPopup(GameDisplay gameScreen, int width, int height, GameScreen2 main) {
    this.setSize(width, height);
  }

  /**
   * The full-screen compact form; paint centres its visible lines vertically and skips the title
   * bar.
   */
  public TextPopup(GameDisplay gameScreen) {
    this.compact = true;
    this.setSize(GameDisplay.getScreenWidth(), GameDisplay.getScreenHeight());
  }

  public final void start(boolean flag) {
    this.started = true;
    this.animated = true;
  }

  /**
   * Centres the popup across the screen at y. The image is drawn in the 4-pixel gap above the
   * title bar, pointing at the list the popup belongs to.
   */
  public final void setAnchorImage(Image image, int y) {
    this.anchorImage = image;
    this.setPosition(GameDisplay.screenWidth - this.width >> 1, y);
  }

  public final void setTextWithShownRows(String text, int rows, byte shownRows) {
    this.shownRows = shownRows;
    this.setText(text, rows);
  }

  /**
   * Rebuilds all segments and resizes the box to fit rows lines, capped at the screen height.
   */
  public final void setText(String text, int rows) {
    // Keeps the unparsed text for the fallback below, since text is cut down while parsing.
    String copy = new String(text);

    int wrapWidth;
    if (this.indent == 0) {
      wrapWidth = this.width - (this.padding >> 1);
    } else {
      wrapWidth = this.width - this.indent - (this.padding >> 1);
    }

    try {
      if (this.segments == null) {
        this.segments = new Vector();
      } else {
        this.segments.removeAllElements();
      }

      this.visibleLines = rows;
      int height;
      // For example, with lineHeight 18, spacing 3 and screen height 208, rows 20 needs 364
      // pixels, so the height becomes 208 and visibleLines becomes (208 - 8) / 18 = 11.
      if ((height = this.visibleLines * this.lineHeight + (this.spacing << 1) + 4) > GameDisplay.screenHeight) {
        height = GameDisplay.screenHeight;
        this.visibleLines = (height - ((this.spacing << 1) + 2)) / this.lineHeight;
      }

      this.setSize(this.width, height);
      // 代表上一行
      WrappedText prevSegment = null;

      try {
        // 文本中 "#" + 颜色字符 开始一段彩色文字，下一个 "#" 结束
        int pos;
        int colorEnd;
        // For "ab#rcd#ef" this yields "ab" in the default colour, "cd" in red and then "ef" as the
        // remainder; a marker with no closing "#" makes substring throw, and the text after the
        // marker is appended below in the default colour.
        for (; (pos = text.indexOf(35)) != -1; text = text.substring(colorEnd + 1, text.length())) {

          if (pos != 0) {
            // Each segment starts from the previous segment's remainder and lastLineWidth, so it
            // continues on the same line.
            prevSegment = new WrappedText(this, 5977875, text.substring(0, pos), prevSegment == null ? 0 : prevSegment.remainder, prevSegment == null ? 0 : prevSegment.lastLineWidth, wrapWidth);
            this.segments.addElement(prevSegment);
          }

          // The character after "#" selects the colour: 'r', 'b' and 'w' map to fixed colours and
          // any other character gives 0.
          char code;
          // 换颜色了
          int color = (code = text.charAt(pos + 1)) == 'r' ? 16711680 : (code == 'b' ? 43761 : (code == 'w' ? 16777215 : 0));

          // 下一次颜色改变的位置
          colorEnd = (text = text.substring(pos + 2, text.length())).indexOf(35);
          // Each segment continues from where the previous one ended on its line, so a colour
          // change does not start a new line.
          prevSegment = new WrappedText(this, color, text.substring(0, colorEnd), prevSegment == null ? 0 : prevSegment.remainder, prevSegment == null ? 0 : prevSegment.lastLineWidth, wrapWidth);
          this.segments.addElement(prevSegment);
        }
      } catch (Exception exception) {
        exception.printStackTrace();
      }

      if (text != null && text.length() > 0) {
        // 剩余文本，接在上一段结束的位置之后
        WrappedText rest = new WrappedText(this, 5977875, text, prevSegment == null ? 0 : prevSegment.remainder, prevSegment == null ? 0 : prevSegment.lastLineWidth, wrapWidth);
        this.segments.addElement(rest);
      }

      // assignLineNumbers takes the running total and returns it advanced, so line numbers run on
      // across segments.
      int total = 0;
      WrappedText lastSegment = null;
      int size = this.segments.size();

      for (int index = 0; index < size; index++) {
        lastSegment = (WrappedText) this.segments.elementAt(index);
        // 计算总多少行
        total = lastSegment.assignLineNumbers(total);
      }

      // A last segment whose final line is only partly filled still needs that line counted.
      if (lastSegment != null && lastSegment.remainder > 0) {
        ++total;
      }

      this.lineCount = total;
    } catch (Exception exception) {
      // If anything above fails, the original text is wrapped as one default-coloured segment so
      // that paint still has lines to draw.
      exception.printStackTrace();
      this.segments = new Vector();
      WrappedText whole = new WrappedText(this, 5977875, copy, 0, 0, wrapWidth);
      this.segments.addElement(whole);
      int total = 0;
      WrappedText lastSegment = null;
      int size = this.segments.size();

      for (int index = 0; index < size; index++) {
        lastSegment = (WrappedText) this.segments.elementAt(index);
        total = lastSegment.assignLineNumbers(total);
      }

      if (lastSegment != null && lastSegment.remainder > 0) {
        ++total;
      }

      this.lineCount = total;
    }

    // New text in animated mode restarts from the top and restarts the 2.5-second timer.
    if (this.animated) {
      this.scrollOffset = 0;
      this.scrollPixel = 0;
      this.scrollingDown = false;
      this.startTime = System.currentTimeMillis();
    }
  }

  /**
   * Keys 2, 16 and 25 start a one-line downward scroll unless the last line is already visible;
   * key 1 starts an upward scroll unless at the top.
   */
  public final void onKey(int key) {
    if (!isRepeat(key)) {
      if (key != 2 && key != 16 && key != 25) {
        if (key == 1 && this.scrollOffset > 0) {
          this.scrollingUp = true;
        }
      } else if (this.scrollOffset < this.lineCount - this.visibleLines) {
        this.scrollingDown = true;
      }
    }
  }

  /**
   * Clears the line arrays of the segment drawn last, then drops every segment; setText must run
   * again before the next paint.
   */
  public final void release() {
    if (this.currentSegment != null) {
      this.currentSegment.lineNumbers = null;

      if (this.currentSegment.lines != null) {
        for (int i = 0; i < this.currentSegment.lines.length; i++) {
          this.currentSegment.lines[i] = null;
        }

        this.currentSegment.lines = null;
      }

      this.currentSegment = null;
    }

    if (this.segments != null) {
      this.segments.removeAllElements();
      this.segments = null;
    }

    this.title = null;
  }

  /**
   * Draws the frame, title bar and anchor image, then the segments line by line inside a clip, and
   * finally advances any scroll in progress.
   */
  public final void paint(Graphics graphics) {
    if (this.compact) {
      drawPanel(this.posX, this.posY, this.width, itemHeight, 11896862, 15782576, 16382178, graphics, true);
    } else {
      if (this.started || this.animated) {
        // Animated popups size themselves to shownRows rows of 25 pixels. For example, shownRows 2
        // gives 50.
        this.height = this.shownRows * 25;
      }

      if (this.showBackground) {
        drawPanel(this.posX, this.posY, this.width, this.height, 11896862, 15782576, 16382178, graphics, false);
      }

      if (this.showTitleBar) {
        // The title bar starts 19 pixels above posY and is 21 tall, so it overlaps the top 2
        // pixels of the panel.
        drawButton(this.title, 7929856, 7929856, this.posX, this.posY - 19, this.width, 21, 7910400, 12176021, 16777215, 14414226, graphics);
        if (Resources.arrowIcon != null) {
          graphics.drawImage(Resources.arrowIcon, this.posX + 3, this.posY - 19 + 2, Graphics.LEFT | Graphics.TOP);
          GameDisplay.drawTransformedImage(Resources.arrowIcon, 0, 0, 15, 17, -5, false, this.posX + 3 + 15, this.posY - 19 + 2, graphics);
          graphics.drawImage(Resources.arrowIcon, this.posX + this.width - 3 - 15, this.posY - 19 + 2, Graphics.RIGHT | Graphics.TOP);
          GameDisplay.drawTransformedImage(Resources.arrowIcon, 0, 0, 15, 17, -5, false, this.posX + this.width - 3 - 15, this.posY - 19 + 2, graphics);
        }

        // A 10-pixel strip sits 4 pixels below the panel.
        drawButton(null, 0, 0, this.posX, this.posY + this.height + 4, this.width, 10, 7910400, 12176021, 16777215, 14414226, graphics);
      }

      if (this.anchorImage != null) {
        // Bottom-centred on the title bar's top edge, so the image sits just above it.
        graphics.drawImage(this.anchorImage, this.posX + (this.width >> 1), this.posY - 19, Graphics.HCENTER | Graphics.BOTTOM);
      }

      if (this.showArrow && Resources.downArrow != null) {
        graphics.drawImage(Resources.downArrow, this.posX + this.width - 10, this.posY + this.height, Graphics.RIGHT | Graphics.BOTTOM);
      }
    }

    int indent;
    int left;
    int top;
    // An indent shifts the text right and doubles the top spacing.
    if ((indent = this.indent) != 0) {
      left = this.posX + this.padding + indent;
    } else {
      left = this.posX + (this.padding + 4);
    }

    if (indent != 0) {
      top = this.posY + (this.spacing + this.spacing) + 2;
    } else {
      top = this.posY + this.spacing + 2;
    }

    int clipWidth = this.width - (this.padding + indent) - 2;
    int clipHeight = this.height - (this.spacing + this.padding) - 1;
    int size = this.segments.size();
    int y = top - this.scrollPixel;
    int x = left;
    if (this.compact) {
      // The compact box centres visibleLines lines in its height, e.g. height 208, 11 lines of 18
      // gives top at posY + 5.
      y = (top = this.posY + (this.height - this.visibleLines * this.lineHeight >> 1)) - this.scrollPixel;
      clipHeight = this.visibleLines * this.lineHeight;
    }

    if (this.animated) {
      // In animated mode, shownRows lines are centred, e.g. height 50, fontHeight 16 and 2 rows
      // give posY + (52 - 32) >> 1 = posY + 10.
      graphics.setClip(left, this.posY + 4, clipWidth + this.padding + this.padding, this.height - 4);
      // 按 shownRows 行文字垂直居中
      y = this.posY + (this.height + 2 - GameDisplay.fontHeight * this.shownRows >> 1) - this.scrollPixel;
      long now = System.currentTimeMillis();
      // currentLineCount is left from the last segment drawn in the previous frame. Auto-scroll
      // starts only when that segment has more lines than shownRows.
      if (this.currentLineCount > this.shownRows && now - this.startTime > 2500L) {
        this.scrollingDown = true;
        this.startTime = now;
      }
    } else {
      graphics.setClip(left, top, clipWidth + this.padding + this.padding, clipHeight);
    }

    // x and y carry over between segments, so a segment can begin partway along the line where the
    // previous one ended.
    for (int i = 0; i < size; i++) {
      this.currentSegment = (WrappedText) this.segments.elementAt(i);
      int count = this.currentSegment.lineNumbers.length;
      this.currentLineCount = count;
      // The segment's color is used as the drawing colour.
      graphics.setColor(this.currentSegment.color);
      int lastX = x;
      boolean drawn = false;

      for (int line = 0; line < count; line++) {
        // 只绘制可见范围内的行
        if (this.currentSegment.lineNumbers[line] >= this.scrollOffset && this.currentSegment.lineNumbers[line] < this.scrollOffset + this.visibleLines) {
          // In auto battle the text uses textColor, drawn with an outline when highlightColor
          // differs; otherwise each line gets the segment colour with a white shadow.
          if (GameScreen2.autoBattle) {
            if (this.textColor == this.highlightColor) {
              graphics.setColor(this.textColor);
              graphics.drawString(this.currentSegment.lines[line], x, y, Graphics.LEFT | Graphics.TOP);
            } else {
              GameDisplay.drawOutlinedString(this.currentSegment.lines[line], x, y, this.textColor, this.highlightColor, Graphics.LEFT | Graphics.TOP, graphics);
            }
          } else {
            GameDisplay.drawShadowedString(this.currentSegment.lines[line], x, y, this.currentSegment.color, 16777215, Graphics.LEFT | Graphics.TOP, graphics);
          }

          // After each drawn line the next starts at the left edge; lastX remembers where this
          // line began, for the continuation below.
          lastX = x;
          x = left;
          y += this.lineHeight;
          drawn = true;
        }
      }

      // 段落末行未满，下一段接在同一行后面
      if (drawn && this.currentSegment.remainder > 0) {
        y -= this.lineHeight;
        x = lastX + GameDisplay.getStringWidth(this.currentSegment.lines[count - 1]);
      }
    }

    // 滚动文字
    if (this.scrollingDown) {
      this.scrollPixel += this.scrollStep;
      // A downward step finishes after fontHeight + 4 pixels and then moves the window down one
      // line.
      if (this.scrollPixel >= GameDisplay.fontHeight + 4) {
        this.scrollPixel = 0;
        this.scrollingDown = false;
        ++this.scrollOffset;
        // Animated text wraps back to the top once fewer than shownRows lines remain.
        if (this.animated && this.scrollOffset > this.lineCount - this.shownRows) {
          this.scrollOffset = 0;
        }
      }
      // 向上滚动文字
    } else if (this.scrollingUp) {
      this.scrollPixel -= this.scrollStep;
      // An upward step finishes after fontHeight pixels, so upward scrolling moves 4 pixels less
      // than downward before the line changes.
      if (this.scrollPixel <= -GameDisplay.fontHeight) {
        this.scrollPixel = 0;
        this.scrollingUp = false;
        --this.scrollOffset;
      }
    }

    graphics.setClip(0, 0, GameDisplay.screenWidth, GameDisplay.screenHeight);
  }

}
