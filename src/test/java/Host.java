import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

/**
 * Starts App the way MicroEmulator's headless host does (its MIDlet class loader, no window) and
 * sends the device's key codes. The game's classes are reached by reflection, since the ones the
 * test itself links to are not the ones the host loaded.
 */
public final class Host {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -8;

    private static ClassLoader loader;
    private static DisplayAccess display;
    /**
     * Written on the host's paint thread and read by the test thread.
     */
    private static volatile int frames;

    private Host() {
    }

    /**
     * Headless takes the MIDlet class last. The loader and display come from the MIDlet it
     * started, and a repaint listener counts painted frames.
     */
    public static void start(String... args) throws Exception {
        String[] all = new String[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "App";
        Headless.main(all);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Object screen = DeviceFactory.getDevice().getDeviceDisplay();
        // The display component sits behind a private field, and the listener can only be added
        // there.
        Field context = screen.getClass().getDeclaredField("context");
        context.setAccessible(true);
        ((EmulatorContext) context.get(screen)).getDisplayComponent().addDisplayRepaintListener(
                new DisplayRepaintListener() {
                    public void repaintInvoked(MutableImage image) {
                        frames++;
                    }
                });
    }

    /** Starts the game and answers the language menu and the sound prompt with their first entries. */
    public static void toMainMenu(String... args) throws Exception {
        start(args);
        awaitScreen(0);
        key(FIRE);
        awaitScreen(1);
        key(FIRE);
        awaitScreen(2);
    }

    /**
     * Presses and releases a key. The game reads keys in its frames (GameCanvas.paint, each one a
     * paint by the host) and forgets one released before a frame saw it, and a frame that loads
     * pictures or opens the synthesizer is slow: the key is held for two whole frames. Fire waits
     * for a moving menu cursor, which ignores it, to stop.
     */
    public static void key(int code) throws Exception {
        // -2 is the menu. FIRE sent while the cursor still moves would be ignored.
        if (code == FIRE && number("GameCanvas", "ctlScreen") == -2) {
            await("the menu cursor at rest", new Condition() {
                public boolean holds() throws Exception {
                    return flag("SpriteAnimator", "atFirstFrame");
                }
            });
        }
        display.keyPressed(code);
        frames(2);
        display.keyReleased(code);
        frames(1);
    }

    /** Waits for the host to paint that many more frames. */
    private static void frames(int count) throws Exception {
        // After 5 s this returns without failing, so a stalled host only slows the key; the next
        // await reports it.
        int end = frames + count;
        long timeout = System.currentTimeMillis() + 5000;
        while (frames < end && System.currentTimeMillis() < timeout) {
            Thread.sleep(5);
        }
    }

    /** Moves the cursor of the current menu screen to the entry and fires it. */
    public static void choose(int entry) throws Exception {
        // 12 presses are more than the menu's entries, so every entry is visited; an entry never
        // reached throws.
        for (int i = 0; i < 12 && !get("SpriteAnimator", "currentFrame").equals(entry); i++) {
            key(DOWN);
        }
        if (!get("SpriteAnimator", "currentFrame").equals(entry)) {
            throw new AssertionError("no menu entry " + entry);
        }
        key(FIRE);
    }

    public static Object get(String cls, String field) throws Exception {
        // Only public static fields; private ones need getDeclaredField and setAccessible, as in
        // music().
        return loader.loadClass(cls).getField(field).get(null);
    }

    public static int number(String cls, String field) throws Exception {
        return ((Integer) get(cls, field)).intValue();
    }

    public static boolean flag(String cls, String field) throws Exception {
        return ((Boolean) get(cls, field)).booleanValue();
    }

    /** The game's music player (App.players[0], private). */
    public static Player music() throws Exception {
        Field players = loader.loadClass("App").getDeclaredField("players");
        players.setAccessible(true);
        return ((Player[]) players.get(null))[0];
    }

    public static void set(String cls, String field, Object value) throws Exception {
        loader.loadClass(cls).getField(field).set(null, value);
    }

    /**
     * Takes the first public method with that name and argument count, and invokes it as static on
     * null. Reflection unboxes the arguments.
     */
    public static Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : loader.loadClass(cls).getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(cls + "." + name);
    }

    /** The index of the menu screen (RippleScreen.screens) that is current, -1 for none. */
    public static int screen() throws Exception {
        Object[] screens = (Object[]) get("RippleScreen", "screens");
        Object current = get("SpriteAnimator", "currentSprite");
        for (int i = 0; screens != null && i < screens.length; i++) {
            // Identity, not equals: the current sprite is the screen object itself.
            if (screens[i] != null && screens[i] == current) {
                return i;
            }
        }
        return -1;
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void await(String what, Condition c) throws Exception {
        // Polls every 30 ms for up to 20 s. An exception from the condition ends the wait at once.
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(30);
        }
    }

    /** Waits for the menu screen to be current with its cursor at rest. */
    public static void awaitScreen(final int index) throws Exception {
        await("menu screen " + index, new Condition() {
            public boolean holds() throws Exception {
                // frameCounter below 0 and atFirstFrame mean the transition is over.
                // keyBlockFrames 0 means the next key will not be dropped.
                return screen() == index && number("SpriteAnimator", "frameCounter") < 0
                        && flag("SpriteAnimator", "atFirstFrame") && number("GameCanvas", "keyBlockFrames") == 0;
            }
        });
    }

    /** Waits for the table (GameCanvas.ctlScreen) to show the screen and take keys (keyBlockFrames). */
    public static void awaitTable(final int ctlScreen) throws Exception {
        await("table screen " + ctlScreen, new Condition() {
            public boolean holds() throws Exception {
                return number("GameCanvas", "ctlScreen") == ctlScreen && number("GameCanvas", "keyBlockFrames") == 0;
            }
        });
    }
}
