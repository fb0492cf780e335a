package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import java.util.function.Consumer;

import javax.microedition.midlet.MIDlet;

/**
 * What a player does, for test steps that run inside the MIDlet class loader: find the game's
 * canvas, press keys, wait for the game to get somewhere.
 */
abstract class Play
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static MIDlet midlet;

    /** The steps of one test; MicroEmulator's own classes are not shared with them, so the MIDlet is handed in. */
    abstract static class Steps implements Consumer<MIDlet>
    {
        public final void accept(MIDlet running)
        {
            midlet = running;
            run();
        }

        abstract void run();
    }

    abstract boolean holds();

    /** Waits until the condition holds, or fails the test with what was awaited. */
    static void waitFor(String what, Play condition)
    {
        long end = System.currentTimeMillis() + 20000L;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            sleep(20L);
        }
    }

    static GameDisplay display()
    {
        waitFor("the game canvas", new Play()
        {
            boolean holds()
            {
                return current() instanceof GameDisplay;
            }
        });
        return (GameDisplay) current();
    }

    private static Displayable current()
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    static Screen screen()
    {
        return display().getCurrentScreen();
    }

    /** Presses and releases a key, holding it until the game has taken it. */
    static void press(int keyCode)
    {
        GameDisplay display = display();
        display.keyPressed(keyCode);
        long end = System.currentTimeMillis() + 300L;
        while (GameDisplay.keyAction != 0 && System.currentTimeMillis() < end)
            sleep(10L);
        display.keyReleased(keyCode);
        sleep(60L);
    }

    /** Reads a field the game keeps to itself, such as a screen's private state. */
    static Object field(Object owner, String name)
    {
        try
        {
            Class type = owner instanceof Class ? (Class) owner : owner.getClass();
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * Answers the first-run sound question with "off" and skips the intro, until the title menu
     * takes keys. The right soft key is the one key that the ready menu ignores.
     */
    static MainMenuScreen toTitleMenu()
    {
        waitFor("the title screen", new Play()
        {
            boolean holds()
            {
                return screen() instanceof MainMenuScreen;
            }
        });
        final MainMenuScreen menu = (MainMenuScreen) screen();
        long end = System.currentTimeMillis() + 20000L;
        while (((Byte) field(menu, "state")).byteValue() != 2)
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the title menu never took keys");
            press(RIGHT_SOFT);
        }
        return menu;
    }

    static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }
}
