package unnamed;

/**
 * Callbacks for an overlay's life: when it opens, when it updates and when it closes.
 */
public interface OverlayListener
{


	public void onUpdate(Widget uic);

    public void onOpen(Widget uic);

    public void onClose(Widget uic);
}
