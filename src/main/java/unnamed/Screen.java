/*
 * Game screen contract: GameDisplay makes one per index, passes keys each running frame, and exits
 * it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Screen
{
    public void exit();
    public void enter();
    public void onShow();
    public void onHide();
    public void resetState();
    public void update(int keyAction);
    public void draw(Graphics g);

    public void setHost(GameDisplay host);
}
