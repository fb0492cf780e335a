package efgame;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameDisplay;
import unnamed.GameScreen2;
import unnamed.MainMenuScreen;
import unnamed.MusicPlayer;
import unnamed.RecordStoreUtil;
import unnamed.Screen;
import unnamed.ScreenFactory;
import unnamed.SplashCanvas;

/**
 * The MIDlet the phone starts: shows the two splash logos, reads the settings record, then hands
 * the screen to GameDisplay, for which it builds the screens (1 = title menu, 4 = game).
 */
public class GameMIDlet extends MIDlet implements ScreenFactory, Runnable
{
    /** Set by the title menu's exit entry; GameDisplay's loop ends on it and calls exitGame. */
    public static boolean exitRequested;

    private GameDisplay display;
    private boolean started;

    protected void startApp()
    {
        if (!started)
        {
            started = true;
            new Thread(this).start();
        }
    }

    public void run()
    {
        SplashCanvas splash = new SplashCanvas();
        Display.getDisplay(this).setCurrent(splash);
        for (int i = 0; i < 2; i++)
        {
            SplashCanvas.frameIndex = i;
            splash.repaint();
            splash.serviceRepaints();
            try
            {
                Thread.sleep(1500L);
            }
            catch (InterruptedException e)
            {
            }
        }
        RecordStoreUtil.openAndInit("efgame05", 1, null);
        GameScreen2.loadConfig(RecordStoreUtil.readStream(1));
        RecordStoreUtil.closeStore();
        display = new GameDisplay(this);
        display.setScreenFactory(this);
        display.requestState((byte) 1);
        Display.getDisplay(this).setCurrent(display);
    }

    public Screen createScreen(byte screenIndex)
    {
        if (screenIndex == 4)
            return new GameScreen2();
        return new MainMenuScreen();
    }

    public void switchScreen(byte screenIndex)
    {
        display.requestState(screenIndex);
    }

    public void exitGame()
    {
        MusicPlayer.stop();
        RecordStoreUtil.closeStore();
        notifyDestroyed();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        exitRequested = true;
    }
}
