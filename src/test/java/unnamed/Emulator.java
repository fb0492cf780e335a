package unnamed;

import java.util.function.Consumer;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts efgame.GameMIDlet once in MicroEmulator's headless host, on a 240x320 screen, and runs test
 * steps inside the MIDlet's class loader, so that they reach the same classes and resources as the
 * running game.
 */
final class Emulator
{
    private static ClassLoader midletLoader;

    private Emulator()
    {
    }

    private static synchronized ClassLoader boot() throws Exception
    {
        if (midletLoader == null)
        {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "efgame.GameMIDlet"});
            long end = System.currentTimeMillis() + 30000L;
            while ((MIDletBridge.getCurrentMIDlet() == null
                    || MIDletBridge.getMIDletContext(MIDletBridge.getCurrentMIDlet()) == null)
                    && System.currentTimeMillis() < end)
                Thread.sleep(50L);
            midletLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
        return midletLoader;
    }

    /** Runs test steps, loaded again through the MIDlet class loader, on the running MIDlet. */
    static void run(Class<? extends Play.Steps> steps) throws Exception
    {
        ClassLoader loader = boot();
        ((Consumer<MIDlet>) loader.loadClass(steps.getName()).newInstance()).accept(MIDletBridge.getCurrentMIDlet());
    }
}
