import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless device (132x176, soft keys -1 and
 * -4) and reaches the game's members through the MIDlet's own class loader.
 */
final class Phone {
    static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -11, DOWN = -12, LEFT = -13, RIGHT = -14, FIRE = -15;

    static MIDlet midlet;
    static Object canvas;
    static Class<?> game;

    static void start() throws Exception {
        Thread t = new Thread(() -> Headless.main(new String[] {"-d", "device/device.xml", "--rms", "memory",
                "GloftGANG", "--propertiesjad", "emulator/game.jad"}));
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + 60000;
        // The MIDlet's own field: a Display.getDisplay from this thread could race startApp's.
        while ((midlet = (MIDlet) MIDletBridge.getCurrentMIDlet()) == null || (canvas = field(midlet.getClass(), "game").get(midlet)) == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("MIDlet did not start");
            Thread.sleep(50);
        }
        game = midlet.getClass().getClassLoader().loadClass("Game");
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(game, name).get(null);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(game, name).set(null, value);
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Calls a method of an object of the MIDlet's classes (an actor) by name and argument count. */
    static Object invoke(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A field of the actor object (Ship) held in the Game field of that name. */
    static Object actor(String gameField, String field) throws Exception {
        Object ship = get(gameField);
        return field(ship.getClass(), field).get(ship);
    }

    /** Puts an actor (Ship) at a position, in 8.8 fixed point. */
    static void place(Object ship, int x, int y) throws Exception {
        field(ship.getClass(), "posX").set(ship, x);
        field(ship.getClass(), "posY").set(ship, y);
    }

    /** Holds a key for n frames. */
    static void hold(int keyCode, int n) throws Exception {
        call("keyPressed", keyCode);
        frames(n);
        call("keyReleased", keyCode);
        frames(3);
    }

    /** Waits until the int Game field holds the value. */
    static void waitFor(String name, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (getInt(name) != value) {
            if (System.currentTimeMillis() > end) throw new AssertionError(name + " " + getInt(name) + ", expected " + value);
            Thread.sleep(20);
        }
    }

    static int state() throws Exception {
        return getInt("gameState");
    }

    /** Waits until the game reaches the state, driven by its own frames. */
    static void waitState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state() != state) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("state " + state() + ", expected " + state);
            Thread.sleep(20);
        }
    }

    /** Waits for the game to paint n more frames. */
    static void frames(int n) throws Exception {
        long target = ((Number) get("frameCounter")).longValue() + n;
        long end = System.currentTimeMillis() + 5000L + 200L * n;
        while (((Number) get("frameCounter")).longValue() < target && System.currentTimeMillis() < end) Thread.sleep(5);
    }

    /** Presses and releases a key, a few frames each, through Game's own key handlers. */
    static void press(int keyCode) throws Exception {
        call("keyPressed", keyCode);
        frames(3);
        call("keyReleased", keyCode);
        frames(3);
    }

    /** Moves a menu cursor down, wrapping, onto the item and selects it. */
    static void select(int item) throws Exception {
        for (int i = 0; i < 8 && getInt("stateStep") != item; i++) press(DOWN);
        org.junit.Assert.assertEquals(item, getInt("stateStep"));
        press(FIRE);
    }

    /** Opens the pause menu from play and selects the item. */
    static void pauseMenu(int item) throws Exception {
        press(SOFT_RIGHT);
        waitState(9, 3000);
        frames(3);
        select(item);
    }

    /** Boots past the logo and loader and answers the sound prompt, whose cursor starts on no. */
    static void bootToMenu(boolean sound) throws Exception {
        start();
        waitState(3, 60000);
        if (sound) press(DOWN);
        press(FIRE);
        waitState(4, 5000);
        press(FIRE);
        waitState(5, 5000);
        frames(3);
    }
}
