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
                throw new AssertionError("timed out waiting for " + what + where());
            sleep(20L);
        }
    }

    private static String where()
    {
        if (!(current() instanceof GameDisplay) || !(screen() instanceof GameScreen2) || hero() == null)
            return "";
        return " (hero on map " + mapNumber() + " at (" + hero().gridX + ", " + hero().gridY + "), state "
                + hero().actionState + ", display state " + field(display(), "state") + ")";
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
        Object frame = field(display, "frameStartTime");
        display.keyPressed(keyCode);
        // Held until taken, or until a whole frame has run since the press (a second frame has
        // begun); menus see a key held for 300 ms as repeating.
        long end = System.currentTimeMillis() + 250L;
        for (int frames = 0; GameDisplay.keyAction != 0 && frames < 2 && System.currentTimeMillis() < end; sleep(2L))
        {
            Object now = field(display, "frameStartTime");
            if (!now.equals(frame))
                frames++;
            frame = now;
        }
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

    /** Sets a field the game keeps to itself, declared in type, on owner. */
    static void setField(Class type, Object owner, String name, Object value)
    {
        try
        {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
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

    /**
     * Starts a new game from the title menu and waits until the hero
     * stands on map 12 with the loop taking keys.
     */
    static GameScreen2 newGame()
    {
        openTitleEntry(toTitleMenu(), 0);
        waitFor("the hero on map 12", new Play()
        {
            boolean holds()
            {
                return screen() instanceof GameScreen2 && field(screen(), "map") != null
                        && mapNumber() == 12 && hero() != null
                        && hero().gridY == 10 && idle();
            }
        });
        return (GameScreen2) screen();
    }

    /** The newest overlay on the game canvas, or null. */
    static Widget overlay()
    {
        Widget widget = (Widget) field(display(), "overlay");
        while (widget != null && widget.next != null)
            widget = widget.next;
        return widget;
    }

    /** Closes what is open on the map: message boxes with fire, menus with the right soft key. */
    static void closeAll()
    {
        for (int tries = 0; overlay() != null; tries++)
        {
            if (tries == 20)
                throw new AssertionError("an overlay stays open: " + overlay());
            press(textBox() != null ? FIRE : RIGHT_SOFT);
        }
    }

    static void waitForOverlay(final String what, final Class type)
    {
        waitFor(what, new Play()
        {
            boolean holds()
            {
                return type.isInstance(overlay());
            }
        });
    }

    /** Reads on through each text box that shows, until the condition holds. */
    static void readUntil(String what, Play condition)
    {
        for (long end = System.currentTimeMillis() + 20000L; !condition.holds(); sleep(20L))
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out reading on until " + what + ": " + overlay());
            if (textBox() != null)
                press(FIRE);
        }
    }

    /** A text box that shows its own keys, when it is the newest overlay. */
    static TextPopup textBox()
    {
        return overlay() instanceof TextPopup ? (TextPopup) overlay() : null;
    }

    /**
     * Moves the title menu's cursor to an entry (0 start, 2 settings) and opens it. The title
     * clears the key when it draws, so a press that comes while it draws is lost, as on a phone,
     * and is made again.
     */
    static void openTitleEntry(final MainMenuScreen menu, int entry)
    {
        while (((Integer) field(MainMenuScreen.class, "selectedIndex")).intValue() != entry)
            press(RIGHT);
        for (int tries = 0; tries < 10 && screen() == menu && overlay() == null; tries++)
        {
            press(FIRE);
            long end = System.currentTimeMillis() + 1000L;
            while (screen() == menu && overlay() == null && ((Byte) field(display(), "state")).byteValue() == 1
                    && System.currentTimeMillis() < end)
                sleep(10L);
        }
    }

    /** From a new game, asks 童渊 on map 12 to join and waits until he has, with the talk closed. */
    static GameScreen2 joinTongYuan()
    {
        final GameScreen2 game = newGame();
        int[] keys = {UP, UP, RIGHT, RIGHT, UP, UP};
        for (int i = 0; i < keys.length; i++)
            walk(keys[i], keys[i] == UP ? 0 : 3);
        // Facing him: his words, the choice of 带他同行, then the message that he joined.
        tap(RIGHT);
        press(FIRE);
        press(FIRE);
        press(LEFT_SOFT);
        press(FIRE);
        readUntil("the second party member", new Play()
        {
            boolean holds()
            {
                return game.partySize == 2 && overlay() == null;
            }
        });
        return game;
    }

    /** From a new game, walks onto the grass of map 12 that starts battle 1 and waits for the battle. */
    static void toBattleOne()
    {
        newGame();
        walk(UP, 0);
        walk(UP, 0);
        walk(LEFT, 2);
        walk(LEFT, 2);
        walk(LEFT, 2);
        walk(UP, 0);
        walk(UP, 0);
        walk(UP, 0);
        stepOnto(UP, 0);
        waitFor("battle 1", new Play()
        {
            boolean holds()
            {
                return GameScreen2.autoBattle;
            }
        });
    }

    /** From a new game, takes the road north of map 12 to map 13 and waits there. */
    static void toMapThirteen()
    {
        newGame();
        walk(UP, 0);
        walk(UP, 0);
        walk(LEFT, 2);
        for (int i = 0; i < 8; i++)
            walk(UP, 0);
        stepOnto(RIGHT, 3);
        waitFor("map 13", new Play()
        {
            boolean holds()
            {
                return mapNumber() == 13 && hero().gridX == 4 && hero().gridY == 11 && idle();
            }
        });
    }

    /** From a new game, opens the chest beside the hero on map 12 and takes its 100 gold. */
    static GameScreen2 openChest()
    {
        final GameScreen2 game = newGame();
        walk(LEFT, 2);
        press(FIRE);
        waitFor("the chest's gold", new Play()
        {
            boolean holds()
            {
                return game.itemCounts[0] == 100;
            }
        });
        closeAll();
        return game;
    }

    /** From a new game, opens the chest on map 12 and buys a potion with its gold. */
    static GameScreen2 buyPotion()
    {
        return buy(0, 1);
    }

    /** Opens the chest, then buys one of the first goods of the shop's tab (0 medicine, 1 equipment). */
    static GameScreen2 buy(int tab, final int item)
    {
        final GameScreen2 game = openChest();
        walk(RIGHT, 3);
        walk(RIGHT, 3);
        walk(RIGHT, 3);
        press(FIRE);
        // The shopkeeper's words come first, then the shop's buy or sell menu.
        readUntil("the buy or sell menu", new Play()
        {
            boolean holds()
            {
                return overlay() instanceof ListMenu;
            }
        });
        press(LEFT_SOFT);
        waitForOverlay("the goods", ShopMenu.class);
        // Right goes from the tabs into the goods; the left soft key asks how many, then buys one.
        final ShopMenu shop = (ShopMenu) overlay();
        for (int i = 0; i < tab; i++)
            press(DOWN);
        press(RIGHT);
        waitFor("the goods under the cursor", new Play()
        {
            boolean holds()
            {
                return shop.selectedItem != null && shop.column == 0;
            }
        });
        press(LEFT_SOFT);
        waitForOverlay("how many to buy", ListMenu.class);
        press(LEFT_SOFT);
        waitFor("the goods to be bought", new Play()
        {
            boolean holds()
            {
                return game.itemCounts[item] == 1;
            }
        });
        return game;
    }

    /**
     * One look at a purchase that the player accepts but cannot pay for: 1 when the price is
     * asked, which only the left soft key accepts; 2 when, after that, the message did not go out
     * and the player gives up instead of sending again; 0 when neither shows.
     */
    static int acceptThenGiveUp(boolean asked)
    {
        TextPopup box = textBox();
        if (box != null && box.leftKey == 3)
        {
            press(LEFT_SOFT);
            return 1;
        }
        if (asked && box != null)
        {
            press(RIGHT_SOFT);
            return 2;
        }
        return 0;
    }

    /** Waits until the battle is over and the hero stands on a map again. */
    static void waitForMap()
    {
        waitFor("the map after the battle", new Play()
        {
            boolean holds()
            {
                return !GameScreen2.autoBattle && screen() instanceof GameScreen2 && idle();
            }
        });
    }

    static GameScreen2 game()
    {
        return (GameScreen2) screen();
    }

    /** A map script flag. */
    static int flag(int index)
    {
        return ((byte[]) field(game(), "scriptFlags"))[index];
    }

    static int mapNumber()
    {
        return ((Byte) field(game(), "mapIndex")).intValue();
    }

    static ItemRecord hero()
    {
        return GameScreen2.heroes == null ? null : GameScreen2.heroes[0];
    }

    /** The hero stands still and the game loop turns, so that no map load or modal box holds it. */
    static boolean idle()
    {
        if (hero() == null || hero().actionState == 10)
            return false;
        Object frame = field(display(), "frameStartTime");
        long end = System.currentTimeMillis() + 200L;
        while (System.currentTimeMillis() < end)
        {
            sleep(5L);
            if (!frame.equals(field(display(), "frameStartTime")))
                return hero().actionState != 10;
        }
        return false;
    }

    /** Turns the hero to the direction (0 up, 1 down, 2 left, 3 right) if needed, then takes one step. */
    static void walk(int keyCode, final int direction)
    {
        final ItemRecord hero = hero();
        final int x = hero.gridX + (direction == 2 ? -1 : direction == 3 ? 1 : 0);
        final int y = hero.gridY + (direction == 0 ? -1 : direction == 1 ? 1 : 0);
        stepOnto(keyCode, direction);
        waitFor("a step to (" + x + ", " + y + ") from (" + hero.gridX + ", " + hero.gridY + ")", new Play()
        {
            boolean holds()
            {
                return hero.gridX == x && hero.gridY == y && idle();
            }
        });
    }

    /** Turns the hero if needed and starts a step, for a step whose cell starts an event. */
    static void stepOnto(int keyCode, int direction)
    {
        if (hero().direction != direction)
            tap(keyCode);
        tap(keyCode);
    }

    /** Presses a key for a single move of the hero: released as soon as it turns or starts a step. */
    static void tap(int keyCode)
    {
        final ItemRecord hero = hero();
        final int direction = hero.direction;
        display().keyPressed(keyCode);
        long end = System.currentTimeMillis() + 2000L;
        while (hero.actionState != 10 && hero.direction == direction && System.currentTimeMillis() < end)
            Thread.yield();
        display().keyReleased(keyCode);
        sleep(50L);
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
