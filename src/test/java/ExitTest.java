/*
 * Answers the sound question with FIRE, opens the main menu, declines the exit question once, then
 * accepts it and checks that the audio worker ends, the loop's stop flag is set, the sound byte of
 * the saved record is 0 and the MIDlet is destroyed.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Quitting from the main menu, in a JVM of its own since it ends the MIDlet.
 */
public class ExitTest extends Midlet {
    @BeforeClass
    public static void start() throws Exception {
        boot();
    }

    @Test
    public void exitAsksThenYesSavesAndEndsTheMidlet() throws Exception {
        waitUntil("the sound question", () -> num("menu.currentState") == 11);
        press(FIRE);
        waitUntil("the title page", () -> num("controller.state") == 2);
        press(FIRE);
        menu(1);
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(FIRE);
        menu(4);
        assertEquals("Yes", slot(0));
        press(DOWN);
        press(FIRE);
        menu(1);
        // Up wraps focus from the first item to the last, which is the exit item.
        press(UP);
        press(FIRE);
        menu(4);
        press(FIRE);
        Class<?> cache = engine.getClass().getClassLoader().loadClass("PlayerCache");
        waitUntil("the audio worker to end", () -> !((Thread) get(cache, "worker")).isAlive());
        assertEquals(1, num("stopped"));
        assertEquals("the settings were saved", 0, record()[1]);
        waitUntil("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != engine);
    }
}
