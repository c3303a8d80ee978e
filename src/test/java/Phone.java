import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet Ms as MicroEmulator's Headless runs it, with its own MIDlet class loader, and
 * reaches the running game by reflection: keys go to the GameMenu, fields are read by name.
 */
public class Phone {
    public static final int UP = -1, DOWN = -2, FIRE = -5, BACK = -7, KEY_0 = 48, KEY_5 = 53, POUND = 35;

    public final MIDlet midlet;
    public final Object menu;

    private Phone(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.menu = field(midlet, "controller");
    }

    /** Starts Ms; the record stores of the last start are kept only when keepRecords. */
    public static Phone start(boolean keepRecords) throws Exception {
        if (!keepRecords) {
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        Headless.main(new String[] {"--rms", "file", "--appclasspath", "target/classes", "Ms"});
        for (int i = 0; i < 500; i++) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m.getClass().getName().equals("Ms") && field(m, "controller") != null) {
                return new Phone(m);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("Ms did not start");
    }

    /** Starts Ms and waits through the splash and the title to the main menu. */
    public static Phone toMainMenu(boolean keepRecords) throws Exception {
        Phone p = start(keepRecords);
        p.waitScreen(2);
        p.press(KEY_5);
        p.waitScreen(5);
        return p;
    }

    private static void delete(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        f.delete();
    }

    public Class<?> type(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    /** A field of an object, or a static one of the class named by a String. */
    public Object get(Object owner, String name) throws Exception {
        return owner instanceof String ? field(type((String) owner), null, name) : field(owner, name);
    }

    public void set(Object owner, String name, Object value) throws Exception {
        Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
        find(c, name).set(owner instanceof String ? null : owner, value);
    }

    public Object call(Object owner, String name, Object... args) throws Exception {
        Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
        Method[] methods = c.getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                try {
                    return methods[i].invoke(owner instanceof String ? null : owner, args);
                } catch (IllegalArgumentException e) {
                    // another overload
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public int screen() throws Exception {
        return ((Integer) get("GameMenu", "screenId")).intValue();
    }

    public int[] settings() throws Exception {
        return (int[]) get("GameMenu", "settings");
    }

    public Object game() throws Exception {
        return get(menu, "subScreen");
    }

    /** Presses and releases a key, then waits until the game loop has handled it. */
    public void press(int key) throws Exception {
        call(menu, "keyPressed", Integer.valueOf(key));
        call(menu, "keyReleased", Integer.valueOf(key));
        for (int i = 0; i < 300 && ((Integer) get("GameMenu", "pendingKey")).intValue() != 0; i++) {
            Thread.sleep(2);
        }
        frames(2);
    }

    public void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Moves the menu selection down (up when negative), selects, and waits for the screen. */
    public void choose(int moves, int screen) throws Exception {
        press(moves < 0 ? UP : DOWN, Math.abs(moves));
        press(FIRE);
        waitScreen(screen);
    }

    public void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            Object elapsed = get(menu, "elapsed");
            for (int j = 0; j < 500 && elapsed.equals(get(menu, "elapsed")); j++) {
                Thread.sleep(2);
            }
        }
    }

    public void waitScreen(int id) throws Exception {
        for (int i = 0; i < 1000 && screen() != id; i++) {
            Thread.sleep(10);
        }
        if (screen() != id) {
            throw new AssertionError("expected screen " + id + " but was " + screen());
        }
        frames(2);
    }

    /** Whether the MIDlet has ended and MicroEmulator's launcher took its place. */
    public boolean ended() throws Exception {
        for (int i = 0; i < 500 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(10);
        }
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** Ends the game loop, which closes the MIDlet. */
    public void stop() throws Exception {
        set(menu, "running", Boolean.FALSE);
        ended();
    }

    private static Object field(Object o, String name) throws Exception {
        return field(o.getClass(), o, name);
    }

    private static Object field(Class<?> c, Object o, String name) throws Exception {
        return find(c, name).get(o);
    }

    private static Field find(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
