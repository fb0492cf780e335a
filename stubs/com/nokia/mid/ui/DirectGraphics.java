// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
// Only the members the game calls: the flip and rotation constants and drawImage.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
    int FLIP_HORIZONTAL = 0x2000;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    /**
     * Draws img at (x, y) by anchor, rotated counter-clockwise by the ROTATE_ part of
     * manipulation, then mirrored left to right if FLIP_HORIZONTAL is set.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
