package unnamed;

/**
 * Callbacks for an overlay's life: when it opens, when it updates and when it closes.
 */
public interface OverlayListener
{


	public void onUpdate(UiConfig uic);

    public void onOpen(UiConfig uic);

    public void onClose(UiConfig uic);
}
