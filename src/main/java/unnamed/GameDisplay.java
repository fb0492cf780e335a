/*
 * Runs the game on a full-screen canvas that draws into an off-screen image and copies it to the
 * display. A thread started by the constructor loops on a small state value: it asks the
 * ScreenFactory for a screen when one is requested, passes the current key code to the screen or
 * to the overlay chain each frame, then calls drawFrame and sleeps to hold about 17 ms per pass.
 * Key and pointer handlers write one shared static keyAction, which the loop and the blocking text
 * and confirm loops read. Overlay widgets form a linked list whose tail is the one shown last and
 * closed first. Static helpers wrap text, load images and draw flipped or rotated image regions.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import efgame.GameMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameDisplay extends FullCanvas implements Runnable
{

    ///////////////////////////////////////////////////////////////////////////
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int fontHeight = font.getHeight();
    /**
     * Half the font height, rounded down by the shift: a height of 13 gives 6.
     */
    public static final int halfFontHeight = fontHeight >> 1;

    //1:运行中 0:待创建Screen 2:待切换Screen -1:隐藏
    private byte state = -1;
    /**
     * Index handed to the factory on the next pass in state 0; requestState sets it.
     */
    private byte pendingScreenIndex;
    /**
     * Index kept while state is 2, so the loop can first exit the running screen and then request
     * this one.
     */
    private byte deferredScreenIndex;

    /**
     * The one current input code, written by the event handlers and read by the loop thread each
     * frame. Release events reset it to 0, so a pressed key stays visible to every frame until it
     * is released or cleared.
     */
    public static int keyAction = 0;
    private Graphics backGraphics;
    private Image backBuffer;
    private Screen currentScreen;

    /**
     * Soft key icons; leftKeyIcon and rightKeyIcon index into it, and -1 draws nothing.
     */
    private static Image[] uiIcons;

    /**
     * Runs once when the class loads, so the "ui7" sprites must be loadable before anything
     * touches GameDisplay; each icon is the first image of one sprite.
     */
    static
    {
        Sprite.load("ui7", null, false, (byte) 0);

        uiIcons = new Image[4];
        uiIcons[0] = Sprite.get("ui_7_0", false).getFirstImage();
        uiIcons[1] = Sprite.get("ui_7_1", false).getFirstImage();
        uiIcons[2] = Sprite.get("ui_7_2", false).getFirstImage();
        uiIcons[3] = Sprite.get("ui_7_3", false).getFirstImage();
    }

    private MIDlet midlet;
    private ScreenFactory screenFactory;

    /**
     * Index into uiIcons for the bottom-left icon, or -1 for none; the right one works the same
     * way at bottom-right.
     */
    private byte leftKeyIcon;
    private byte rightKeyIcon;

    /**
     * Set by the constructor and static so the static drawing helpers can use it; both sizes stay
     * 0 until a GameDisplay is built.
     */
    public static int screenWidth;
    public static int screenHeight;

    ////////////////////////////////////////////////////////////////////////////

    private Widget overlay;

    /**
     * Frame timing is measured from this stamp, taken at the top of each loop pass.
     */
    private long frameStartTime;
    private long frameElapsedTime;

    /**
     * Anything drawn here reaches the display only when drawFrame or paint runs.
     */
    public final Graphics getGraphics()
    {
        return this.backGraphics;
    }

    public final MIDlet getMidlet()
    {
        return midlet;
    }

    /**
     * The first widget becomes the head of the chain and later ones are appended to it. keyAction
     * is cleared so the key that opened the overlay is not handled again by it, and the soft key
     * icons switch to the new widget's keys.
     */
    public final void showOverlay(Widget widget)
    {
        if (this.overlay == null)
            this.overlay = widget;
        else
            this.overlay.append(widget);

        keyAction = 0;
        this.resetSoftKeyIcons();
        this.setSoftKeyIcons(widget.leftKey, widget.rightKey);
    }

    /**
     * Pops every overlay from the tail; the last pop re-enters the current screen.
     */
    public final void waitForOverlays()
    {
        while (this.overlay != null)
            this.closeOverlay();
    }

    /**
     * Removes only the tail of the overlay chain, or does nothing when there is no overlay.
     */
    public final void closeOverlay()
    {
        if (this.overlay == null)
            return;

        Widget tail = this.overlay;
        Widget previous = null;

        // previous ends on the widget before the tail, or stays null when the head is the only
        // overlay; each widget passed on the way gets invalidate(true).
        while(tail.next != null)  //辅助walk
        {
            previous = tail;
            tail.invalidate(true);
            tail = tail.next;
        }

        // Clearing the key stops the key that closed the overlay from reaching whatever is shown
        // next.
        keyAction = 0;
        this.resetSoftKeyIcons();

        // A lone overlay is released, dropped, and the screen under it is entered again.
        if  (previous == null)
        {
            this.overlay.release();
            this.overlay = null;
            //如果没有上一个overlay,则直接返回当前Screen
            this.currentScreen.enter();
        }
        else
        {
            // The closed overlay is released; the previous one becomes the tail and its soft key
            // icons return.
            tail.release();
            previous.next = null;
            this.setSoftKeyIcons(previous.leftKey, previous.rightKey);
        }
    }

    public final Screen getCurrentScreen()
    {
        return currentScreen;
    }

    /**
     * A running screen (state 1) cannot be swapped in mid-frame, so the state becomes 2 and the
     * loop exits it first. Example: while running, requestState(3) sets state 2; the loop exits
     * the screen and calls requestState(3) again, which now sets state 0 with index 3, and the
     * next pass creates screen 3.
     */
    public final void requestState(byte screenIndex)
    {
        if (this.state == 1)
        {
            this.state = 2;
            this.deferredScreenIndex = screenIndex;
            return;
        }

        this.pendingScreenIndex = screenIndex;
        this.state = 0;
    }

    /**
     * The screen size is copied into the statics before the buffer is made at that size. The loop
     * thread starts before the constructor returns and idles in state -1 until a screen is
     * requested.
     */
    public GameDisplay(MIDlet midlet)
    {
        this.midlet = midlet;
        screenWidth = getWidth();
        screenHeight = getHeight();
        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();
        // The font is set once here, so text drawn into the buffer uses it unless a caller changes
        // it.
        if (backGraphics != null)
            backGraphics.setFont(font);
        new Thread(this).start();
    }

    public static int getScreenWidth()
    {
        return screenWidth;
    }

    public static int getScreenHeight()
    {
        return screenHeight;
    }

    /**
     * Each pass does the work for the current state and then sleeps to pace the frame; it runs
     * until GameMIDlet.exitRequested becomes true.
     */
    public final void run()
    {
        while (!GameMIDlet.exitRequested)
        {
            try
            {
                frameStartTime = System.currentTimeMillis();

                if (this.state == 1)
                {
                    // While any overlay is open it takes the keys and the screen is not updated.
                    if (overlay != null)
                        overlay.handleKey(keyAction);
                    else
                        this.currentScreen.update(keyAction);

                    drawFrame();
                }
                else if (this.state == 0)
                {
                    // With no factory set, no screen is created, but the state still becomes
                    // running.
                    if (this.screenFactory != null)
                    {
                        this.currentScreen = this.screenFactory.createScreen(pendingScreenIndex);
                        this.currentScreen.setHost(this);
                        this.currentScreen.enter();
                    }
                    state = 1;
                }
                else if (this.state == 2)
                {
                    // State 2: the old screen exits and is dropped before the next one is
                    // requested.
                    this.resetSoftKeyIcons();
                    this.currentScreen.exit();
                    this.currentScreen = null;
                    //请求切换到新的Screen
                    this.requestState(this.deferredScreenIndex);

                    keyAction = 0;
                }
                else
                {
                    // Other states, including hidden (-1), only sleep; the shared pacing below
                    // then adds about 1 ms more.
                    frameElapsedTime = System.currentTimeMillis() - frameStartTime;
                    if (frameElapsedTime < 17)
                        Thread.sleep(17 - frameElapsedTime);
                    else
                        Thread.sleep(1);

                }

                // Pads each pass to about 17 ms: if the work took 5 ms it sleeps 12, and at 17 ms
                // or more it still sleeps 1 so other threads get to run.
                frameElapsedTime = System.currentTimeMillis() - frameStartTime;
                if (frameElapsedTime < 17)
                    Thread.sleep(17 - frameElapsedTime);
                else
                    Thread.sleep(1);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Any exception in a pass shows its message through ItemData2.waitForKey, and the
                // return ends the thread, so the exit step below is not reached.
                ItemData2.waitForKey(e.getMessage(), 5, (byte) 0, (byte) 0, (byte) 0, this, false);
                return;
            }
        }

        // Reached only after the loop ends; midlet must be a GameMIDlet or the cast throws, and
        // that exception is caught and printed.
        if (GameMIDlet.exitRequested)
        {
            try
            {
                ((GameMIDlet) midlet).exitGame();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public final void setScreenFactory(ScreenFactory factory)
    {
        this.screenFactory = factory;
    }

    public static int getKeyAction()
    {
        return keyAction;
    }

    public static void clearKeyAction()
    {
        keyAction = 0;
    }

    /**
     * Called when the hero comes to face a map unit, with that unit's name. The name label itself
     * is drawn by GameScreen2 from Unit.targetName, so nothing more is done here.
     */
    public static void playUiResource(String name)
    {
    }

    //上1 下2 左4 右8 确定16 左软键25 右软键64
    public final void keyPressed(int keyCode)
    {
        // A key code of 0 clears the action rather than being stored.
        if (keyCode == 0)
        {
            keyAction = 0;
            return;
        }

        try
        {
            // Game actions are tried first; getGameAction throws IllegalArgumentException for a
            // code that is not a valid key, which is caught so the raw code checks below still
            // run.
            final int gameCode = getGameAction(keyCode);
            if (gameCode == FIRE)
            {
                keyAction = 16;
                return;
            }

            if (gameCode == UP)
            {
                keyAction = 1;
                return;
            }

            if (gameCode == LEFT)
            {
                keyAction = 4;
                return;
            }

            if (gameCode == RIGHT)
            {
                keyAction = 8;
                return;
            }

            if (gameCode == DOWN)
            {
                keyAction = 2;
                return;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Fallback on raw codes: keypad digits and their letter keys give the same actions as the
        // game keys above, and the other digits, '*' and '#' map to 80 to 87.
        if (keyCode == ('2') || keyCode == ('t'))
        {
            keyAction = 1;
        }
        else if (keyCode == ('4') || keyCode == ('f'))
        {
            keyAction = 4;
        }
        else if (keyCode == ('6') || keyCode == ('h'))
        {
            keyAction = 8;
        }
        else if (keyCode == ('5') || keyCode == ('g'))
        {
            keyAction = 16;
        }
        else if (keyCode == ('8') || keyCode == ('b'))
        {
            keyAction = 2;
        }
        else if (keyCode == ('1') || keyCode == ('r'))
        {
            keyAction = 80;
        }
        else if (keyCode == ('3') || keyCode == ('y'))
        {
            keyAction = 81;
        }
        else if (keyCode == ('7') || keyCode == ('v'))
        {
            keyAction = 83;
        }
        else if (keyCode == ('9') || keyCode == ('n'))
        {
            keyAction = 84;
        }
        else if (keyCode == ('0') || keyCode == ('w'))
        {
            keyAction = 85;
        }
        else if (keyCode == ('#') || keyCode == ('t'))
        {
            keyAction = 87;
        }
        else if (keyCode == ('*') || keyCode == ('u'))
        {
            keyAction = 86;
        }
        else if (keyCode == -6 || keyCode == -21
                   || keyCode == -202 || keyCode == 21 || keyCode == -11)
        {
            keyAction = 25;
        }
        else if (keyCode == -7 || keyCode == -22
                   || keyCode == -203 || keyCode == 22 || keyCode == -8)
        {
            keyAction = 64;
        }
        else
        {
            // Codes not listed are stored as they are, so keyAction can hold any device key code.
            keyAction = keyCode;
        }
    }

    public final void pointerPressed(int x, int y)
    {
        // A tap in the 60-pixel bottom-left corner acts as the left soft key, and one in the
        // bottom-right corner as the right soft key. On a 240x320 screen, (20, 300) gives 25 and
        // (230, 300) gives 64; taps elsewhere leave keyAction unchanged.
        if (x > 0 && x < 60 && y > screenHeight - 60)
        {
        	//左下角视为左软键
            keyAction = 25;
            return;
        }

        if (x > screenWidth - 60 && x < screenWidth && y > screenHeight - 60)
        {
            keyAction = 64;
        }
    }

    public final void pointerReleased(int x, int y)
    {
        keyAction = 0;
    }

    public final void keyReleased(int keyCode)
    {
        keyAction = 0;
    }

    /**
     * Values are used as indexes into uiIcons, so only 0 to 3 or -1 are valid; nothing checks the
     * range.
     */
    public final void setSoftKeyIcons(byte left, byte right)
    {
        leftKeyIcon = left;
        rightKeyIcon = right;
    }

    public final void resetSoftKeyIcons()
    {
        leftKeyIcon = -1;
        rightKeyIcon = -1;
    }

    /**
     * The state changes only once a screen exists, so show and hide events before the first screen
     * do not start the loop. A screen switch still pending (state 2) is kept through both, and
     * the loop makes it.
     */
    public final void showNotify()
    {
        if (currentScreen != null)
        {
            if (this.state != 2)
                this.state = 1;
            // repaint copies the back buffer again, since the display may have been covered while
            // hidden.
            repaint();
            currentScreen.onShow();
        }
    }

    public final void hideNotify()
    {
        if (currentScreen != null)
        {
            if (this.state != 2)
                this.state = -1;
            currentScreen.onHide();
        }
    }

    public static int getStringWidth(String text)
    {
        return font.stringWidth(text);
    }

    private static String binExtension = ".bin";
    private static String pngExtension = ".png";

    /**
     * Any name not ending in ".bin" gets ".png" appended and is loaded by MIDP directly, so "a/b"
     * becomes "a/b.png". A ".bin" resource is read in full, rebuilt by PngRebuilder and decoded
     * from bytes. Any failure prints the path and returns null.
     */
    public static Image loadImage(String path)
    {
        byte[] imageBytes = null;

        try
        {
            if (!path.endsWith(binExtension))
                path += pngExtension;

            // After the append above, this holds only for names that already ended in ".bin".
            if (path.endsWith(binExtension))
            {
                // The lookup goes through String's class, so a path without a leading '/' is
                // resolved relative to that class's package.
                DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(path));
                // Reads the whole resource, to its end. The rebuilt bytes must be an image format
                // that createImage accepts.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                for (int value; (value = dis.read()) != -1;)
                    buffer.write(value);
                imageBytes = buffer.toByteArray();
                dis.close();
                // The decoder is kept in a static only for the length of this call and cleared
                // right after rebuild.
                imageDecoder = new PngRebuilder();
                imageBytes = imageDecoder.rebuild(imageBytes);
                imageDecoder = null;
                return Image.createImage(imageBytes, 0, imageBytes.length);
            }

            return Image.createImage(path);
        }
        catch (Exception e)
        {
            System.out.println("=====Error on loadImage======");
            System.out.println("image file is: " + path);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Holds the last image made by createTransformedImage, so a code outside -1 to -6 returns the
     * previous call's image, or null on the first call.
     */
    private static Image tempImage = null;

    /**
     * Draws the second colour one pixel down and right, then the text over it; the output is
     * identical to drawShadowedString.
     */
    public static void drawOutlinedString(String str, int xPos, int yPos,
                                          int strColor, int outlineColor, int anchor, Graphics g)
    {
        g.setColor(outlineColor);
        g.drawString(str, xPos + 1, yPos + 1, anchor);
        g.setColor(strColor);
        g.drawString(str, xPos, yPos, anchor);
    }

    public static void drawShadowedString(String str, int xPos, int yPos,
                                          int strColor, int shadowColor, int anchor, Graphics g)
    {
        g.setColor(shadowColor);
        g.drawString(str, xPos + 1, yPos + 1, anchor);
        g.setColor(strColor);
        g.drawString(str, xPos, yPos, anchor);
    }

    /**
     * Codes map to MIDP Sprite transforms: -1 none, -2 mirror, -3 mirror plus 180 degrees (a
     * vertical flip), -4 rotate 90, -5 rotate 180 and -6 rotate 270. A failed createImage is
     * printed and the old tempImage is returned.
     */
    public static Image createTransformedImage(final Image img, int x, int y,
            int w, int h, final int trans)
    {
        try
        {
            switch (trans)
            {
                case -6:
                    tempImage = Image.createImage(img, x, y, w, h, 6);
                    break;
                case -5:
                    tempImage = Image.createImage(img, x, y, w, h, 3);
                    break;
                case -4:
                    tempImage = Image.createImage(img, x, y, w, h, 5);
                    break;
                case -3:
                    tempImage = Image.createImage(img, x, y, w, h, 1);
                    break;
                case -2:
                    tempImage = Image.createImage(img, x, y, w, h, 2);
                    break;
                case -1:
                    tempImage = Image.createImage(img, x, y, w, h, 0);
                    break;
                default:
                    ;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return tempImage;
    }

    /**
     * targetX and targetY are where the region is drawn. The clip is limited to the target
     * rectangle, with w and h swapped for quarter turns (-6, -4). mirrored picks the mirrored
     * variant of each code. The clip is reset to the full screen afterwards.
     */
    public static void drawTransformedImage(Image img, int x, int y,
                                            int w, int h, final int trans, boolean mirrored, int targetX, int targetY, Graphics g)
    {
        try
        {
            // Each code becomes one drawRotatedImage case, with mirrored choosing its flipped
            // partner: for -5, 3 (rotate 180) or 1 (flip plus 180). Quarter turns set the clip as
            // h by w because the drawn region is turned on its side.
            switch (trans)
            {
                case -6:
                    g.setClip(targetX, targetY, h, w);
                    if (mirrored)
                        drawRotatedImage(g, img, x, y, w, h, 7,
                                         targetX, targetY, 0, mirrored);
                    else
                        drawRotatedImage(g, img, x, y, w, h, 6,
                                         targetX, targetY, 0, mirrored);
                    break;
                case -5:
                    g.setClip(targetX, targetY, w, h);
                    if (mirrored)
                        drawRotatedImage(g, img, x, y, w, h, 1,
                                         targetX, targetY, 0, mirrored);
                    else
                        drawRotatedImage(g, img, x, y, w, h, 3,
                                         targetX, targetY, 0, mirrored);
                    break;
                case -4:
                    g.setClip(targetX, targetY, h, w);
                    if (mirrored)
                        drawRotatedImage(g, img, x, y, w, h, 4,
                                         targetX, targetY, 0, mirrored);
                    else
                        drawRotatedImage(g, img, x, y, w, h, 5,
                                         targetX, targetY, 0, mirrored);
                    break;
                case -3:
                    g.setClip(targetX, targetY, w, h);
                    if (mirrored)
                        drawRotatedImage(g, img, x, y, w, h, 3,
                                         targetX, targetY, 0, mirrored);
                    else
                        drawRotatedImage(g, img, x, y, w, h, 1,
                                         targetX, targetY, 0, mirrored);
                    break;
                case -2:
                    g.setClip(targetX, targetY, w, h);
                    if (mirrored)
                        drawRotatedImage(g, img, x, y, w, h, 0,
                                         targetX, targetY, 0, mirrored);
                    else
                        drawRotatedImage(g, img, x, y, w, h, 2,
                                         targetX, targetY, 0, mirrored);
                    break;
                case -1:
                    g.setClip(targetX, targetY, w, h);
                    if (mirrored)
                        drawRotatedImage(g, img, x, y, w, h, 2,
                                         targetX, targetY, 0, mirrored);
                    else
                        drawRotatedImage(g, img, x, y, w, h, 0,
                                         targetX, targetY, 0, mirrored);
                    break;
                default:
                    ;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    //targetX/targetY为绘制的目标x/y
    private static void drawRotatedImage(Graphics g, Image img, int imgX, int imgY,
                                         int w, int h, int trans, int targetX, int targetY, int anchor3, boolean mirrored)
    {
        int transform = 0;
        int regionX = 0;
        int regionY = 0;

        // regionX and regionY are where the source region lands after the whole image is
        // transformed. Drawing the whole image at the target minus that offset puts the region on
        // the target, and the clip hides the rest. Example for case 3: image width 100, imgX 10,
        // w 20 gives regionX = 100 - 30 = 70.
        switch (trans)
        {
            // With no transform, a TOP|RIGHT anchor at x plus the image width puts the image's
            // right edge there, so the image lands where the left-anchored draw would.
            case 0:
                if (mirrored)
                    g.drawImage(img,
                                targetX - imgX + img.getWidth(),
                                targetY - imgY, Graphics.TOP | Graphics.RIGHT);
                else
                    g.drawImage(img, targetX - imgX, targetY - imgY, Graphics.TOP | Graphics.LEFT);
                return;
            case 1:
                transform = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_180;
                regionX = imgX;
                regionY = img.getHeight() - (imgY + h);
                break;
            case 2:
                transform = DirectGraphics.FLIP_HORIZONTAL;
                regionX = img.getWidth() - (imgX + w);
                regionY = imgY;
                break;
            case 3:
                transform = DirectGraphics.ROTATE_180;
                regionX = img.getWidth() - (imgX + w);
                regionY = img.getHeight() - (imgY + h);
                break;
            // Quarter turns swap the axes, so the offsets come from the opposite source
            // coordinates. For case 5, an image height of 80 with imgY 10 and h 20 gives regionX =
            // 80 - 30 = 50 and regionY = imgX.
            case 4:
                transform = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270;
                regionX = imgY;
                regionY = imgX;
                break;
            case 5:
                transform = DirectGraphics.ROTATE_270;
                regionX = (img.getHeight() - (imgY + h));
                regionY = imgX;
                break;
            case 6:
                transform = DirectGraphics.ROTATE_90;
                regionX = imgY;
                regionY = img.getWidth() - (imgX + w);
                break;
            case 7:
                transform = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90;
                regionX = (img.getHeight() - (imgY + h));
                regionY = img.getWidth() - (imgX + w);
                break;
            default:
                ;
        }
        // DirectGraphics is needed because the drawImage with a transform argument is on that
        // type; it is fetched again for each call and kept in a static field.
        directGraphics = DirectUtils.getDirectGraphics(g);
        if (mirrored)
            directGraphics.drawImage(img,
                                     targetX - regionX + img.getWidth(),
                                     targetY - regionY, Graphics.TOP | Graphics.RIGHT, transform);
        else
            directGraphics.drawImage(img, targetX - regionX, targetY - regionY, Graphics.TOP
                                     | Graphics.LEFT, transform);
    }


    private static DirectGraphics directGraphics;
    private static PngRebuilder imageDecoder;

    ///////////////////////////////////////////////////////////////////////////////
    //文字处理相关属性

    private static boolean textPagingActive = false;

    /**
     *
     * @param text String
     * @param interval int the unit of interval is millis
     */
    public final void showPagedText(String text, long interval)
    {
        // Read by drawFrame, which hides the left soft key icon while this is true so the icon
        // drawn here is not drawn twice.
        textPagingActive = true;

        int charCursor = 0, lineCursor = 0, lineSpace = fontHeight + 2;
        int pageCursor = 0, y = 0, linesPerPage = 0, begin = 0, pageLineCount = 0;
        int totalLines, totalPage;
        String[] pageLine;

        Vector render = new Vector();
        // Lines wrap 10 pixels narrower than the screen, leaving a margin.
        wrapText(render, text, screenWidth - 10);

        String[] allLine = new String[render.size()];
        render.copyInto(allLine);

        // Pages hold as many lines of (lineSpace + 1) pixels as fit after one line is reserved. A
        // 320-pixel screen with a 16-pixel font gives lineSpace 18 and (320 - 19) / 19 = 15 lines;
        // 32 lines then make 2 full pages plus 1 for the 2 left over, so 3 pages.
        linesPerPage = (screenHeight - (lineSpace + 1)) / (lineSpace + 1);
        totalLines = allLine.length;
        totalPage = totalLines / linesPerPage + (totalLines % linesPerPage != 0 ? 1 : 0);

        // Blocks the caller until every page is dismissed or the right soft key is pressed,
        // drawing straight into the back buffer and calling drawFrame after each step.
        for (pageCursor = 0; pageCursor < totalPage; pageCursor++)
        {
            begin = pageCursor * linesPerPage;
            // pageLineCount is the number of lines on this page, not an end index.
            pageLineCount = begin + linesPerPage < allLine.length ? linesPerPage : allLine.length - begin;
            pageLine = new String[pageLineCount];
            System.arraycopy(allLine, begin, pageLine, 0, pageLineCount);
            lineCursor = 0;
            charCursor = 0;
            // Centres the page vertically: 15 lines of 18 pixels on a 320-pixel screen start at
            // (320 - 270) >> 1 = 25.
            y = (screenHeight - lineSpace * pageLine.length) >> 1;
            int endLine = pageLine.length - 1;

            while (true)
            {
                backGraphics.setColor(0);
                backGraphics.fillRect(0, 0, screenWidth, screenHeight);
                begin = y;
                backGraphics.setColor(16777215);
                int action = GameDisplay.keyAction;

                // The left icon appears only while the left key leads somewhere: a later page, or
                // the end when textFinished is set.
                if ((pageCursor < totalPage - 1) || textFinished)
                {
                    backGraphics.drawImage(uiIcons[0], 1, screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
                }
                if (action != -1 && !textFinished)
                {
                    backGraphics.drawImage(uiIcons[1], screenWidth - 1, screenHeight - 1,
                                           Graphics.BOTTOM | Graphics.RIGHT);
                }

                // The page counter is drawn bottom-centre, for example "2/3".
                backGraphics.drawString((pageCursor + 1) + "/" + totalPage,
                                        (screenWidth) >> 1, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);

                // Lines above the cursor are drawn whole and the cursor line only up to
                // charCursor, each centred by its full width so the text does not shift while it
                // types out.
                for (int i = 0; i <= lineCursor; i++)
                {

                    if (i == lineCursor)
                    {
                        //当前行只画到已显示的字符
                        backGraphics.drawString(
                            pageLine[i].substring(0, charCursor),
                            ((screenWidth - font.stringWidth(pageLine[i])) >> 1),
                            begin, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        backGraphics.drawString(pageLine[i],
                                                ((screenWidth - font.stringWidth(pageLine[i])) >> 1),
                                                begin, Graphics.TOP | Graphics.LEFT);
                    }

                    begin += lineSpace;
                }

                // The left soft key first completes the page and then moves on. On the last page
                // with textFinished false it neither completes the page nor leaves it, so only the
                // right soft key ends the text there.
                if (action == 25 && pageCursor < totalPage || action == 25 && textFinished)
                {
                    // First press: the whole page is shown at once and the key is cleared, so a
                    // second press is needed to turn the page.
                    if (lineCursor < endLine)
                    {
                        charCursor = 0;
                        lineCursor = endLine;
                        charCursor = pageLine[lineCursor].length();
                        keyAction = 0;

                        if (pageCursor < totalPage - 1 || textFinished)
                        {
                            // continue skips the typing step, drawFrame and the sleep, so the next
                            // pass redraws the full page at once.
                            continue;
                        }
                    }
                    else if ((pageCursor < totalPage - 1) || textFinished)
                    {
                        keyAction = 0;
                        // Second press on a fully shown page: leaves the inner loop for the next
                        // page, or ends the text after the last one.
                        break;
                    }
                }
                else if (action == 64 && !textFinished)
                {
                    // The right soft key ends the whole text at once unless textFinished is set.
                    textPagingActive = false;
                    return;
                }

                // Reveals one character each pass. At the end of a line the cursor moves to the
                // next line at character 0, and on the last line it stops at the line's length, so
                // an empty line is passed in one step.
                if (lineCursor < endLine)
                {
                    charCursor += 1;
                    if (charCursor >= pageLine[lineCursor].length())
                    {
                        charCursor = 0;
                        lineCursor++;
                    }
                }
                else
                {
                    if (charCursor < pageLine[lineCursor].length())
                    {
                        charCursor += 1;
                    }
                }

                drawFrame();
                try
                {
                    // interval sets the typing speed: with 50 ms, a 20-character line takes about
                    // one second.
                    Thread.sleep(interval);
                }
                catch (Exception e)
                {
                }
            }
        }
        textPagingActive = false;
    }

    /**
     * Splits text into lines at most maxWidth pixels wide, or at '\n', which is dropped. Input with
     * no break is added whole, so empty input yields one empty line. Text ending in '\n' also
     * yields a trailing empty line.
     */
    public static void wrapText(Vector lines, String text, int maxWidth)
    {
        try
        {
            // cursor scans forward adding character widths; lastFitIndex is the last index that
            // still fits. When the scan ends, cursor is the length of the line to cut off, or 0
            // when the rest of the text fits whole.
            int cursor;
            int lineWidth;
            int lastFitIndex;

            while (true)
            {
                lineWidth = 0;
                lastFitIndex = 0;
                cursor = 0;

                while (true)
                {
                    if (cursor >= text.length())
                    {
                        cursor = 0;
                        break;
                    }
                    else if (text.charAt(cursor) == '\n')
                    {
                        if (cursor == 0)
                        {
                            // A '\n' at index 0 gives cursor 1, and the cut below turns that into
                            // an empty line.
                            cursor = lastFitIndex + 1;
                            break;
                        }
                        else
                        {
                            // A '\n' later on follows lastFitIndex directly, so lastFitIndex + 2
                            // is the index after it; the cut below drops the '\n'.
                            cursor = lastFitIndex + 2;
                            break;
                        }
                    }
                    else
                    {
                        lineWidth += font.charWidth(text.charAt(cursor));
                        if (lineWidth > maxWidth)
                        {
                            // An overflowing character starts the next line. With maxWidth 30 and
                            // 12-pixel characters, index 2 reaches 36, so cursor becomes 2 and the
                            // line holds two characters. A first character wider than maxWidth
                            // still goes alone on its line, since lastFitIndex starts at 0.
                            cursor = lastFitIndex + 1;
                            break;
                        }
                        else
                        {
                            lastFitIndex = cursor++;
                        }
                    }
                }

                // The rest fits, including an empty remainder, so it is added as the last line and
                // the method ends.
                if (cursor == 0)
                {
                    lines.addElement(text);
                    return;
                }

                lines.addElement(text.charAt(cursor - 1) == '\n' ? text.substring(0, cursor - 1)
                                    : text.substring(0, cursor));
                // The text left after the cut goes through the scan again.
                text = text.substring(cursor, text.length());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Pixel width of one CJK character in the shared font.
     */
    public static final int cjkCharWidth = font.stringWidth("\u4e00"); //一个汉字的宽度

    public final void paint(Graphics g)
    {
        // 20 is TOP | LEFT (16 + 4), so the buffer covers the screen from its corner.
        g.drawImage(backBuffer, 0, 0, 20);
    }

    /**
     * Outside the confirm path the screen is not drawn here: this layers the overlay chain and the
     * soft key icons over whatever is already in the back buffer, then presents it.
     */
    public final void drawFrame()
    {
        // While waitingForConfirm is set, the call blocks on a prompt until the left soft key (25)
        // or fire (16) is pressed, then resets the current screen and redraws it with up to three
        // overlays. The flag is not cleared here, so every call repeats the prompt while it stays
        // true.
        if (waitingForConfirm)
        {
            keyAction = 0;

            while (true)
            {
                backGraphics.setColor(0);
                backGraphics.fillRect(0, 0, screenWidth, screenHeight);
                backGraphics.setColor(16777215);
                // Subtraction binds before the shift, so x is (screenWidth - text width) / 2.
                backGraphics.drawString("请按确定键返回!", screenWidth - font.stringWidth("请按任意键返回!") >> 1,
                                        screenHeight >> 1, Graphics.TOP | Graphics.LEFT);

                int action = keyAction;

                if (action == 25 || action == 16)
                {
                    break;
                }

                // Resets any clip left by earlier drawing so the button label is not cut off.
                backGraphics.setClip(0, 0, screenWidth, screenHeight);
                drawShadowedString("确定", 2, screenHeight - 2, 16777215,
                                   0, Graphics.BOTTOM | Graphics.LEFT, backGraphics);
                this.repaint();
                // serviceRepaints returns only after paint has copied the buffer, so the next pass
                // cannot draw into it during the copy.
                this.serviceRepaints();
                try
                {
                    Thread.sleep(20L);
                }
                catch (Exception e)
                {
                }
            }

            keyAction = 0;
            this.currentScreen.resetState();
            this.currentScreen.draw(backGraphics);

            if (this.overlay != null)
            {
                this.overlay.paint(backGraphics);

                if (this.overlay.next != null)
                {
                    this.overlay.next.paint(backGraphics);

                    if (this.overlay.next.next != null)
                    {
                        this.overlay.next.next.paint(backGraphics);
                    }
                }
            }
        }

        if (this.overlay != null)
        {
            this.overlay.paintAll(backGraphics);
        }

        // Full-screen clip so the soft key icons are drawn even if the overlays left a smaller
        // clip.
        backGraphics.setClip(0, 0, screenWidth, screenHeight);

        if (this.leftKeyIcon != -1 && !textPagingActive)
        {
            backGraphics.drawImage(uiIcons[this.leftKeyIcon], 1, screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
        }

        if (this.rightKeyIcon != -1)
        {
            backGraphics.drawImage(uiIcons[this.rightKeyIcon], screenWidth - 1,
                                   screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }

        this.repaint();
        // Presents the frame synchronously, like the confirm loop, before the caller draws the
        // next one.
        this.serviceRepaints();
    }

    public final void repaintAndWait()
    {
        this.repaint();
        GameScreen2.sleepMillis(30L);
    }

    /**
     * When set, showPagedText lets the left soft key end the text and ignores the right soft key.
     */
    public static boolean textFinished = false;
    /**
     * Makes the next drawFrame block on the confirm prompt.
     */
    public static boolean waitingForConfirm = false;

}
