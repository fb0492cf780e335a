// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
// The DirectGraphics it hands out does its work with MIDP 2 Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils
{
    private DirectUtils()
    {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation)
            {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), toTransform(manipulation), x, y, anchor);
            }
        };
    }

    /**
     * A counter-clockwise turn followed by a mirror is MIDP's mirror followed by the same
     * clockwise turn; a plain counter-clockwise turn is the opposite clockwise one.
     */
    static int toTransform(int manipulation)
    {
        boolean flip = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
        switch (manipulation & 0x1FF)
        {
            case DirectGraphics.ROTATE_90:
                return flip ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270;
            case DirectGraphics.ROTATE_180:
                return flip ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
            case DirectGraphics.ROTATE_270:
                return flip ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90;
            default:
                return flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
    }
}
