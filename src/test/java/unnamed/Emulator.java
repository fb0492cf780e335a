package unnamed;

import java.util.function.Consumer;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts efgame.GameMIDlet in MicroEmulator's headless host, on a 240x320 screen with a record
 * store kept in memory, and runs test steps inside the MIDlet's class loader, so that they reach
 * the same classes and resources as the running game. Each run gets a game of its own.
 */
final class Emulator
{
    private static MIDlet running;

    private Emulator()
    {
    }

    private static MIDlet boot() throws Exception
    {
        if (running != null)
        {
            // The last game's loop ends on this flag and the MIDlet is destroyed, which must happen
            // before the next game starts: the host destroys whichever MIDlet is current. A game
            // held in a modal box never gets there, and is left where it is.
            running.getClass().getField("exitRequested").setBoolean(null, true);
            long end = System.currentTimeMillis() + 5000L;
            while (MIDletBridge.getMIDletContext(running) != null && System.currentTimeMillis() < end)
                Thread.sleep(20L);
            Thread.sleep(100L);
        }
        MIDlet previous = running;
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "efgame.GameMIDlet"});
        long end = System.currentTimeMillis() + 30000L;
        while (MIDletBridge.getCurrentMIDlet() == previous || MIDletBridge.getCurrentMIDlet() == null
                || MIDletBridge.getMIDletContext(MIDletBridge.getCurrentMIDlet()) == null)
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the MIDlet did not start");
            Thread.sleep(50L);
        }
        return running = MIDletBridge.getCurrentMIDlet();
    }

    /** Runs test steps, loaded again through the MIDlet class loader, on a newly started game. */
    static void run(Class<? extends Play.Steps> steps) throws Exception
    {
        MIDlet midlet = boot();
        ((Consumer<MIDlet>) midlet.getClass().getClassLoader().loadClass(steps.getName()).newInstance()).accept(midlet);
    }
}
