/*
 * Provides the base for on-screen widgets, which are kept in a singly linked chain through the
 * next field, together with static MIDP Graphics routines that draw buttons, panels, frames and
 * tiles. Widgets are added with append, which links the new widget after the current tail.
 * handleKey walks the chain to the tail and either passes certain key codes to the tail's
 * OverlayListener or gives the key to the tail's own onKey. paintAll walks the same chain and
 * paints each widget that is marked dirty, and it always paints the tail. Subclasses supply paint,
 * release and onKey, and can use isRepeat to detect a key that is being held down.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Widget {

   public static int padding = 6;
   public static int spacing = 6;
   /**
    * Row height shared by every widget, computed once by the static initializer from the font
    * height.
    */
   public static int itemHeight;
   protected int posX;
   protected int posY;
   protected int width;
   protected int height;
   /**
    * handleKey consults this listener only on the tail widget of the chain.
    */
   private OverlayListener listener;
   /**
    * Both soft-key codes stay at -1 until setSoftKeys is called.
    */
   byte leftKey = -1;
   byte rightKey = -1;
   /**
    * Link to the following widget in the chain; it is null on the tail.
    */
   Widget next;
   /**
    * Set by append and invalidate, and cleared by paintAll once this widget has been painted.
    */
   private boolean dirty;

   /**
    * Draws in layers: the fill, an inner border with single corner pixels, an outer border one
    * pixel further out, a fill-colored rounded rectangle two pixels out, and then a gloss band
    * over the upper interior.
    */
   public static final void drawButton(String text, int textColor, int shadowColor, int x, int y, int w, int h, int fillColor, int outerBorderColor, int innerBorderColor, int highlightColor, Graphics g) {
      g.setColor(fillColor);
      g.fillRect(x, y, w, h);
      g.setColor(innerBorderColor);
      g.drawRect(x, y, w - 1, h - 1);
      // These single pixels paint the inner corners in the border color so the corners look
      // rounded.
      g.drawLine(x + 1, y + 1, x + 1, y + 1);
      g.drawLine(x + w - 2, y + 1, x + w - 2, y + 1);
      g.drawLine(x + 1, y + h - 2, x + 1, y + h - 2);
      g.drawLine(x + w - 2, y + h - 2, x + w - 2, y + h - 2);
      g.setColor(outerBorderColor);
      g.drawRect(x - 1, y - 1, w + 1, h + 1);
      g.drawLine(x, y, x, y);
      g.drawLine(x + w - 1, y, x + w - 1, y);
      g.drawLine(x, y + h - 1, x, y + h - 1);
      g.drawLine(x + w - 1, y + h - 1, x + w - 1, y + h - 1);
      g.setColor(fillColor);
      // Repainting this ring in the fill color blends the outer border's corners into the fill.
      g.drawRoundRect(x - 2, y - 2, w + 3, h + 3, 2, 2);
      g.drawLine(x - 1, y - 1, x - 1, y - 1);
      g.drawLine(x + w, y - 1, x + w, y - 1);
      g.drawLine(x - 1, y + h, x - 1, y + h);
      g.drawLine(x + w, y + h, x + w, y + h);
      g.setColor(highlightColor);
      // The band is (h-6)>>1 tall and starts at y+3, so for h=20 it is 7 pixels tall. The side
      // lines then run from y+4 to y+8 and are drawn only when the band is taller than 2 pixels.
      g.fillRect(x + 4, y + 3, w - 8, h - 6 >> 1);
      if(h - 6 >> 1 > 2) {
         g.drawLine(x + 3, y + 4, x + 3, y + 4 + (h - 6 >> 1) - 3);
         g.drawLine(x + w - 4, y + 4, x + w - 4, y + 4 + (h - 6 >> 1) - 3);
      }

      if(text != null) {
         if(textColor == shadowColor) {
            g.setColor(textColor);
            // Anchor 17 is HCENTER|TOP. The text is centred on x+w/2, and its top is placed at
            // y+((h-fontHeight)>>1)+1, so with h=20 and fontHeight=12 it lands at y+5.
            g.drawString(text, x + (w >> 1), 1 + (y + (h - GameDisplay.fontHeight >> 1)), 17);
         } else {
            // When the two colors differ, the text is drawn with a shadow. When they match, the
            // branch above draws it once in that color.
            GameDisplay.drawShadowedString(text, x + (w >> 1), 1 + (y + (h - GameDisplay.fontHeight >> 1)), textColor, shadowColor, 17, g);
         }
      }

   }

   public static final void drawImagePanel(Image image, String text, int shadowColor, int textColor, int x, int y, int w, int h, int borderColor, int frameColor, int fillColor, Graphics g, boolean decorated) {
      // The clip limits the fill to the panel rectangle. It is then widened to the whole screen
      // because the border and ring lie one and two pixels outside the panel, and they would be
      // clipped otherwise. The clip is left at full screen when the method returns.
      g.setClip(x, y, w, h);
      g.setColor(fillColor);
      g.fillRect(x, y, w, h);
      g.setClip(0, 0, GameDisplay.screenWidth, GameDisplay.screenHeight);
      g.setColor(15782576);
      g.drawRect(x - 1, y - 1, w + 1, h + 1);
      g.drawLine(x, y, x, y);
      g.drawLine(x + w - 1, y, x + w - 1, y);
      g.drawLine(x, y + h - 1, x, y + h - 1);
      g.drawLine(x + w - 1, y + h - 1, x + w - 1, y + h - 1);
      g.setColor(11896862);
      g.drawRoundRect(x - 2, y - 2, w + 3, h + 3, 6, 6);
      // Icons are drawn only if the image is loaded, decoration is requested and the panel is at
      // least 16 pixels tall. The plain icon goes at the top-left and a transformed 15x15 region
      // goes at the bottom-right.
      if(Resources.panelIcon != null && decorated && h >= 16) {
         g.drawImage(Resources.panelIcon, x + 1, y + 1, 20);
         GameDisplay.drawTransformedImage(Resources.panelIcon, 0, 0, 15, 15, -5, false, x + w - 1 - 15, y + h - 1 - 15, g);
      }

      if(text != null) {
         if(shadowColor == textColor) {
            g.setColor(textColor);
            g.drawString(text, x + (w >> 1), 1 + (y + (h - GameDisplay.fontHeight >> 1)), 17);
         } else {
            GameDisplay.drawShadowedString(text, x + (w >> 1), 1 + (y + (h - GameDisplay.fontHeight >> 1)), textColor, shadowColor, 17, g);
         }
      }

   }

   /**
    * Draws the same border and ring as drawImagePanel, but with a fixed fill color and no text.
    */
   public static final void drawPanel(int x, int y, int w, int h, int fillColor, int borderColor, int frameColor, Graphics g, boolean decorated) {
      g.setColor(16382178);
      g.fillRect(x, y, w, h);
      g.setColor(15782576);
      g.drawRect(x - 1, y - 1, w + 1, h + 1);
      g.drawLine(x, y, x, y);
      g.drawLine(x + w - 1, y, x + w - 1, y);
      g.drawLine(x, y + h - 1, x, y + h - 1);
      g.drawLine(x + w - 1, y + h - 1, x + w - 1, y + h - 1);
      g.setColor(11896862);
      g.drawRoundRect(x - 2, y - 2, w + 3, h + 3, 6, 6);
      // One 15-pixel icon is inset 1 pixel at the top and another at the bottom, which needs
      // 1+15+15+1 = 32 pixels, so shorter panels skip the icons. The four corners get the plain
      // icon and the three transforms -4, -5 and -6.
      if(Resources.panelIcon != null && decorated && h >= 32) {
         g.drawImage(Resources.panelIcon, x + 1, y + 1, 20);
         GameDisplay.drawTransformedImage(Resources.panelIcon, 0, 0, 15, 15, -4, false, x + w - 1 - 15, y + 1, g);
         GameDisplay.drawTransformedImage(Resources.panelIcon, 0, 0, 15, 15, -5, false, x + w - 1 - 15, y + h - 1 - 15, g);
         GameDisplay.drawTransformedImage(Resources.panelIcon, 0, 0, 15, 15, -6, false, x + 1, y + h - 1 - 15, g);
      }

   }

   public static final void drawSquareFrame(Graphics g, int x, int y, int size, int baseColor, int outerColor, int borderColor, int fillColor, int highlightColor) {
      g.setColor(fillColor);
      g.fillRect(x, y, size, size);
      g.setColor(borderColor);
      g.drawRect(x - 1, y - 1, size + 1, size + 1);
      g.setColor(outerColor);
      // The outer lines stop short of the corners (x-1 to x+size), which leaves the corners
      // notched.
      g.drawLine(x - 1, y - 2, x + size, y - 2);
      g.drawLine(x - 1, y + size + 1, x + size, y + size + 1);
      g.drawLine(x - 2, y - 1, x - 2, y + size);
      g.drawLine(x + size + 1, y - 1, x + size + 1, y + size);
      // The bottom and right lines, two pixels out, form a drop shadow.
      g.setColor(5457472);
      g.drawLine(x, y + size + 2, x + size, y + size + 2);
      g.drawLine(x + size + 2, y, x + size + 2, y + size);
      g.drawLine(x + size + 1, y + size + 1, x + size + 1, y + size + 1);
      g.setColor(highlightColor);
      // The highlight is a fixed 10 pixels tall regardless of size, with side lines extending it
      // below the top row.
      g.fillRect(x + 2, y + 1, size - 4, 10);
      g.drawLine(x + 1, y + 2, x + 1, y + 1 + 8);
      g.drawLine(x + size - 2, y + 2, x + size - 2, y + 1 + 8);
   }

   /**
    * The fill-colored lines two pixels outside the border give a double outline, and their corners
    * are left open.
    */
   public static final void drawBevel(Graphics g, int x, int y, int size, int fillColor, int borderColor) {
      g.setColor(borderColor);
      g.drawRect(x - 1, y - 1, size + 1, size + 1);
      g.setColor(fillColor);
      g.fillRect(x, y, size, size);
      g.drawLine(x - 1, y - 2, x + size, y - 2);
      g.drawLine(x - 1, y + size + 1, x + size, y + size + 1);
      g.drawLine(x - 2, y - 1, x - 2, y + size);
      g.drawLine(x + size + 1, y - 1, x + size + 1, y + size);
   }

   public static final void drawTile(Graphics g, int x, int y, int size, int fillColor, int lightColor, int darkColor, int frameColor, int shadowColor, boolean useImage, Image image) {
      if(useImage) {
         // Anchor 20 is TOP|LEFT, so the image's corner sits at (x,y) and is not clipped or scaled
         // to size.
         g.drawImage(image, x, y, 20);
      } else {
         g.setColor(fillColor);
         g.fillRect(x, y, size, size);
      }

     // The light color on the top and left edges and the dark color on the bottom and right edges
     // form a raised bevel one pixel outside the tile.
     g.setColor(lightColor);
     g.drawLine(x - 1, y - 1, x + size, y - 1);
     g.drawLine(x - 1, y, x - 1, y + size);
     g.setColor(darkColor);
     g.drawLine(x + size, y, x + size, y + size);
     g.drawLine(x, y + size, x + size, y + size);
     g.setColor(frameColor);
     g.drawRoundRect(x - 2, y - 2, size + 3, size + 3, 2, 2);
     // These pixels overwrite the bevel's corners in the frame color so they match the rounded
     // frame.
     g.drawLine(x - 1, y - 1, x - 1, y - 1);
     g.drawLine(x + size, y - 1, x + size, y - 1);
     g.drawLine(x - 1, y + size, x - 1, y + size);
     g.drawLine(x + size, y + size, x + size, y + size);
     g.setColor(shadowColor);
     // A single shadow line runs below the dark bottom edge.
     g.drawLine(x, y + size + 1, x + size - 1, y + size + 1);
   }

   /**
    * Writes the message to standard output.
    */
   public static final void log(String message) {
      System.out.println(message);
   }
 
   public final int getHeight() {
      return this.height;
   }

   private int lastKey;
   private long lastKeyTime;
   private long lastRepeatTime;

   // True while the same key stays held within 300 ms of its first press.
   protected final boolean isRepeat(int key) {
      // A key of 0 means no key is down; it clears the tracked key so the next press starts a
      // fresh timing.
      if(key == 0) {
         if(this.lastKey != 0) {
            this.lastKey = 0;
         }
      } else if(this.lastKey != 0 && this.lastKey == key) {
         long now;
         // For example, a press at t=1000 followed by calls at 1200 and 1400 returns true and then
         // false. lastKeyTime is not updated while the key stays held, so every later call also
         // returns false.
         if((now = System.currentTimeMillis()) - this.lastKeyTime < 300L) {
            return true;
         }

         if(now - this.lastRepeatTime >= 0L) {
            this.lastRepeatTime = now;
         }
      } else {
         // A different key restarts the timing from now and is not reported as a repeat.
         this.lastKey = key;
         this.lastKeyTime = System.currentTimeMillis();
      }

      return false;
   }

   public final int getPosX() {
      return this.posX;
   }

   public final int getPosY() {
      return this.posY;
   }

    public final void setSize(int width, int height) {
       this.width = width;
       this.height = height;
    }

    // Key events go to the last widget in the chain.
    public final void handleKey(int key) {
       // The empty loop body is intentional; the loop only walks to the tail widget.
       Widget last;
       for(last = this; last.next != null; last = last.next) {
          ;
       }

       // When the tail has a listener, codes 25, 64 and 16 go to onOpen, onClose and onUpdate
       // respectively and never reach onKey.
       if(last.listener != null) {
          if(key == 25) {
             last.listener.onOpen(last);
             return;
          }

          if(key == 64) {
             last.listener.onClose(last);
             return;
          }

          if(key == 16) {
             last.listener.onUpdate(last);
             return;
          }
       }

       last.onKey(key);
    }

    public final void setPosition(int x, int y) {
       this.posX = x;
       this.posY = y;
    }

    public final void setListener(OverlayListener listener) {
       this.listener = listener;
    }

    public final byte getLeftKey() {
       return this.leftKey;
    }

    public final byte getRightKey() {
       return this.rightKey;
    }

    public final void setSoftKeys(byte leftKey, byte rightKey) {
       this.leftKey = leftKey;
       this.rightKey = rightKey;
    }

    /**
     * Marks this widget so that the next paintAll repaints it.
     */
    public final void invalidate(boolean flag) {
       this.dirty = true;
    }

    public abstract void paint(Graphics g);

    public abstract void release();

    public abstract void onKey(int key);

    /**
     * The call recurses down the chain, so every widget from this one to the old tail is marked
     * dirty and repainted. The new widget is not marked, but it is the tail, and paintAll always
     * paints the tail.
     */
    public final void append(Widget widget) {
       this.dirty = true;
       if(this.next != null) {
          this.next.append(widget);
       } else {
          this.next = widget;
       }
    }

    /**
     * Widgets are painted front to back, so later widgets in the chain draw over earlier ones.
     */
    public final void paintAll(Graphics g) {
       Widget current = this;

       while(true) {
          // The tail is painted on every call even when it is clean. Earlier widgets are painted
          // only when they are dirty.
          if(current.dirty || current.next == null) {
             current.paint(g);
             current.dirty = false;
          }

          if(current.next == null) {
             return;
          }

          current = current.next;
       }
    }

    static {
       // Shift binds looser than +, so with a fontHeight of 12 this gives (14 << 1) + 10 = 38. It
       // reads GameDisplay.fontHeight at class load, so that value must be set before Widget is
       // first used.
       itemHeight = (GameDisplay.fontHeight + 2 << 1) + 10;
    }
}
