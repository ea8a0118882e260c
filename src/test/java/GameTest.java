import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Boots the real GameEngine MIDlet in MicroEmulator, headless and in-process, and plays through
 * it with key presses on the canvas. The tests run in name order, each going on from where the
 * previous one left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static Object engine;
    static Object canvas;

    @BeforeClass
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
     * by name: get(engine, "world.state"). A Class as the target reads a static field.
     */
    static Object get(Object target, String path) throws Exception {
        for (String name : path.split("\\.")) {
            Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
            Field f = findField(c, name);
            target = f.get(target instanceof Class ? null : target);
        }
        return target;
    }

    static int num(String path) throws Exception {
        Object v = get(engine, path);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    static void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        Object target = dot < 0 ? engine : get(engine, path.substring(0, dot));
        findField(target.getClass(), path.substring(dot + 1)).set(target, value);
    }

    static Field findField(Class<?> c, String name) throws Exception {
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

    static Object call(Object target, String name, Object... args) throws Exception {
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

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitUntil(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void press(int key) throws Exception {
        call(canvas, "keyPressed", key);
        Thread.sleep(150);
        call(canvas, "keyReleased", key);
        Thread.sleep(150);
    }

    @Test
    public void a_startRunsSplashSoundQuestionTitleAndMainMenu() throws Exception {
        waitUntil("the sound question", () -> num("world.state") == 6 && num("hud.currentState") == 11);
        press(DOWN);
        press(FIRE);
        waitUntil("the title page", () -> num("world.state") == 2);
        assertEquals(1, num("world.savedMode"));
        press(FIRE);
        waitUntil("the main menu", () -> num("world.state") == 3 && num("hud.currentState") == 1);
    }

    static byte[] record() throws Exception {
        byte[] buf = new byte[32];
        assertTrue((Boolean) call(engine, "loadRecord", buf));
        return buf;
    }

    static String slot(int index) throws Exception {
        return ((String[]) get(engine, "hud.slotTexts"))[index];
    }

    static void menu(int state) throws Exception {
        waitUntil("menu " + state, () -> num("hud.currentState") == state);
    }

    @Test
    public void b_optionsToggleSoundAndSaveIt() throws Exception {
        press(DOWN);
        press(FIRE);
        menu(12);
        assertEquals("Sound On", slot(0));
        press(FIRE);
        waitUntil("sound off", () -> "Sound Off".equals(slot(0)));
        assertEquals(0, num("world.savedMode"));
        assertEquals(0, record()[1]);
        press(FIRE);
        waitUntil("sound on", () -> "Sound On".equals(slot(0)));
        assertEquals(1, record()[1]);
        press(SOFT_RIGHT);
        menu(1);
    }

    @Test
    public void c_helpAndAboutPagesTurnAndGoBack() throws Exception {
        press(DOWN);
        press(DOWN);
        press(FIRE);
        menu(6);
        press(FIRE);
        menu(7);
        press(FIRE);
        menu(8);
        press(SOFT_RIGHT);
        menu(1);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        menu(9);
        press(FIRE);
        menu(10);
        press(SOFT_RIGHT);
        menu(1);
    }

    @Test
    public void d_stageListWithoutProgressOffersOnlyNewGame() throws Exception {
        press(UP);
        assertEquals("focus wraps from the top to the last item", 4, num("hud.focusIndex"));
        press(DOWN);
        assertEquals("and from the last back to the first", 0, num("hud.focusIndex"));
        press(FIRE);
        menu(18);
        assertEquals(-1, num("world.savedSlot"));
        assertEquals("New game", slot(0));
        assertEquals("Stage 1", slot(1));
        assertEquals("locked stages cannot take focus", 0, num("hud.maxSlot"));
        press(DOWN);
        assertEquals(0, num("hud.focusIndex"));
        press(SOFT_RIGHT);
        menu(1);
    }

    static int tile() throws Exception {
        return num("world.stage.controller.tileSizePx");
    }

    /**
     * Moves the player to another area of the running stage the way a door does: the scene swap
     * is queued and the player is placed at (halfX, halfY) half tiles.
     */
    static void teleport(int area, int halfX, int halfY) throws Exception {
        set("world.stage.phase", -1);
        set("world.stage.tickBase", halfX * tile() / 2);
        set("world.stage.tickRate", halfY * tile() / 2);
        set("world.stage.pendingLevel", (byte) num("world.stage.nextScene"));
        set("world.stage.pendingScene", (byte) area);
        int x = halfX * tile() / 2;
        waitUntil("area " + area, () -> num("world.stage.curScene") == area && num("world.stage.stage.playerX") == x);
        playing();
        // The scene load ends by clearing the keys; a press must come after it.
        Thread.sleep(300);
    }

    static void playing() throws Exception {
        waitUntil("play", () -> num("world.state") == 4 && get(engine, "world.stage") != null
                && num("world.stage.loading") == 0 && num("world.stage.state") == 0 && num("world.stage.paused") == 0
                && num("world.stage.pendingScene") == -1);
    }

    @Test
    public void e_newGameLoadsStageOneWithThePlayerOnItsFloor() throws Exception {
        press(FIRE);
        menu(18);
        press(FIRE);
        waitUntil("the start message", () -> num("world.state") == 4 && get(engine, "world.stage") != null
                && num("world.stage.state") == 8);
        assertEquals(0, num("world.stage.nextScene"));
        assertEquals(0, num("world.stage.curScene"));
        assertEquals(15 * tile(), num("world.stage.stage.playerX"));
        assertEquals("standing on the floor row", 9 * tile(), num("world.stage.stage.playerY"), tile() / 4);
        assertEquals(99, num("world.stage.stage.health"));
    }

    @Test
    public void f_fireClosesTheMessageBox() throws Exception {
        assertEquals(1, num("world.stage.messageBox.rightId"));
        assertEquals(8, num("world.stage.messageBox.leftId"));
        press(FIRE);
        playing();
        assertNull(get(engine, "world.stage.messageBox"));
    }

    @Test
    public void g_walkingMovesThePlayerAndTheCameraFollows() throws Exception {
        int x = num("world.stage.stage.playerX");
        int scroll = num("world.stage.controller.scrollX");
        call(canvas, "keyPressed", LEFT);
        Thread.sleep(800);
        call(canvas, "keyReleased", LEFT);
        assertTrue(num("world.stage.stage.playerX") < x);
        assertTrue(num("world.stage.controller.scrollX") < scroll);
    }

    @Test
    public void h_softKeyPausesAndResumeReturnsToPlay() throws Exception {
        press(SOFT_RIGHT);
        waitUntil("the pause menu", () -> num("world.stage.paused") == 1 && num("hud.currentState") == 13);
        assertEquals("Resume", slot(0));
        press(FIRE);
        playing();
    }

    @Test
    public void i_deathAsksToRetryAndYesRestartsTheStageAtItsStart() throws Exception {
        set("world.stage.stage.hitCooldown", 31);
        waitUntil("the retry question", () -> num("world.stage.state") == 4 && num("hud.currentState") == 21);
        press(FIRE);
        waitUntil("the stage to restart with the start message", () -> num("world.stage.state") == 8);
        assertEquals(15 * tile(), num("world.stage.stage.playerX"));
        assertEquals(99, num("world.stage.stage.health"));
        assertEquals(257, num("world.stage.stage.playerState"));
        press(FIRE);
        playing();
    }

    @Test
    public void j_clearingStageOneOpensStageTwoAndSavesIt() throws Exception {
        teleport(1, 29, 8);
        call(canvas, "keyPressed", RIGHT);
        waitUntil("the clearing message", () -> num("world.stage.state") == 8);
        call(canvas, "keyReleased", RIGHT);
        assertEquals(1, num("world.stage.lost"));
        press(FIRE);
        waitUntil("the cleared screen", () -> num("world.stage.state") == 7);
        press(FIRE);
        menu(18);
        assertEquals(1, num("world.savedSlot"));
        assertEquals("Continue", slot(1));
        assertEquals("stage 2 can take focus", 0, ((int[]) get(engine, "hud.slotFlags"))[3] & 0x40000);
        assertEquals(127, record()[0]);
        assertEquals(1, record()[4]);
    }
}
