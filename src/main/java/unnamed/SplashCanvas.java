/*
 * Full-screen canvas that clears to white and draws, centred, one of two images loaded at
 * construction; the static frameIndex picks which, so it must be 0 or 1.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {

	public Image[] splashImages;
	public static int frameIndex;

	public SplashCanvas() {
		try {
			splashImages = new Image[2];
			splashImages[0] = Image.createImage("/sprite/splogo.png");
			splashImages[1] = Image.createImage("/sprite/logo.png");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		setFullScreenMode(true);
	}

	public final void paint(Graphics graphics) {
		graphics.setColor(0XFFFFFF);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		// Anchor 3 is HCENTER|VCENTER.
		graphics.drawImage(splashImages[frameIndex], getWidth() >> 1, getHeight() >> 1, 3);
	}
}
