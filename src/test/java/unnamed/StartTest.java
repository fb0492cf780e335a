/*
 * Starts the game in the emulator, lets it run on to the title menu, and checks that the splash
 * screen reached its second logo.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
    @Test
    public void splashLogosThenTitleMenu() throws Exception
    {
        Emulator.run(SplashThenTitle.class);
    }

    public static class SplashThenTitle extends Play.Steps
    {
        void run()
        {
            Play.toTitleMenu();
            assertEquals("both splash logos were shown", 1, SplashCanvas.frameIndex);
        }
    }
}
