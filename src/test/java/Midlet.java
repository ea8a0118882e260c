import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;

/**
 * Boots the real GameEngine MIDlet in MicroEmulator, headless and in-process, and plays it with key
 * presses on the canvas. The MIDlet's classes come from the emulator's own class loader, so the
 * game's state is read by name: num("controller.state").
 */
public class Midlet {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static Object engine;
    public static Object canvas;

    public static void boot() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320",
                "--appclasspath", "target/classes", "GameEngine"});
        waitUntil("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() != null);
        engine = MIDletBridge.getCurrentMIDlet();
        waitUntil("the canvas exists", () -> (canvas = get(engine.getClass().getClassLoader().loadClass("CanvasScreen"), "canvas")) != null);
    }

    /**
     * The MIDlet's classes come from the emulator's own class loader, so the game's state is read
     * by name: get(engine, "controller.state"). A Class as the target reads a static field.
     */
    public static Object get(Object target, String path) throws Exception {
        for (String name : path.split("\\.")) {
            Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
            Field f = findField(c, name);
            target = f.get(target instanceof Class ? null : target);
        }
        return target;
    }

    public static int num(String path) throws Exception {
        return num(engine, path);
    }

    public static int num(Object target, String path) throws Exception {
        Object v = get(target, path);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    public static void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        Object target = dot < 0 ? engine : get(engine, path.substring(0, dot));
        findField(target.getClass(), path.substring(dot + 1)).set(target, value);
    }

    public static Field findField(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitUntil(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    public static void press(int key) throws Exception {
        call(canvas, "keyPressed", key);
        Thread.sleep(150);
        call(canvas, "keyReleased", key);
        Thread.sleep(150);
    }

    public static byte[] record() throws Exception {
        byte[] buf = new byte[32];
        assertTrue((Boolean) call(engine, "loadRecord", buf));
        return buf;
    }

    public static String slot(int index) throws Exception {
        return ((String[]) get(engine, "menu.slotTexts"))[index];
    }

    public static void menu(int state) throws Exception {
        waitUntil("menu " + state, () -> num("menu.currentState") == state);
        // A player reads the new screen before pressing on.
        Thread.sleep(300);
    }

    public static int tile() throws Exception {
        return num("controller.stage.map.unitSize");
    }

    /**
     * Moves the player to another area of the running stage the way a door does: the scene swap
     * is queued and the player is placed at (halfX, halfY) half tiles.
     */
    public static void teleport(int area, int halfX, int halfY) throws Exception {
        set("controller.stage.entryEdge", -1);
        set("controller.stage.entryX", halfX * tile() / 2);
        set("controller.stage.entryY", halfY * tile() / 2);
        set("controller.stage.pendingLevel", (byte) num("controller.stage.level"));
        set("controller.stage.pendingScene", (byte) area);
        int x = halfX * tile() / 2;
        waitUntil("area " + area, () -> num("controller.stage.scene") == area && num("controller.stage.stage.playerX") == x);
        playing();
    }

    public static void playing() throws Exception {
        waitUntil("play", () -> num("controller.state") == 4 && get(engine, "controller.stage") != null
                && num("controller.stage.loading") == 0 && num("controller.stage.state") == 0 && num("controller.stage.paused") == 0
                && num("controller.stage.pendingScene") == -1);
        // A scene load or a state switch ends by clearing the keys; a press must come after it.
        Thread.sleep(300);
    }

    public static void backToMainMenu() throws Exception {
        press(SOFT_RIGHT);
        waitUntil("the pause menu", () -> num("menu.currentState") == 13);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        menu(31);
        press(DOWN);
        press(FIRE);
        waitUntil("the main menu", () -> num("controller.state") == 3 && num("menu.currentState") == 1);
    }

}
