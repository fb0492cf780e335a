/*
 * Callback interface with three hooks, each receiving the Widget concerned.
 */
package unnamed;

public interface OverlayListener
{


	public void onUpdate(Widget widget);

    public void onOpen(Widget widget);

    public void onClose(Widget widget);
}
