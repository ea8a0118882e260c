/*
 * Drives the MIDlet, booted once for the class, through its menus and stages by pressing keys and
 * reading or setting fields by dotted path, then checks the state that results. The a1 to a4 tests
 * call controller, core and menu methods directly on new or shared objects. From a_ on, each test
 * starts where the previous one left the game, so the name order fixed by the sorter is the
 * required order. The running engine, its saved record and flags set by earlier tests, such as
 * cheats and the unlocked stage, carry over between tests.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plays the real MIDlet from the start through menus and stages. The tests run in name order, each
 * going on from where the previous one left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest extends Midlet {
    /**
     * Booting once means every later test shares the same engine, canvas and record store.
     */
    @BeforeClass
    public static void start() throws Exception {
        boot();
    }

    /**
     * The masks are up 1, down 2, left 4, right 8, fire 0x10, left soft key 0x20 and right soft
     * key 0x40. A digit d adds 128 << d to its game action: '2' gives 1 | 512 = 513, and '0',
     * which has no action, gives only 0x80. CodeEntry closes on 0x30, fire or left soft key.
     */
    @Test
    public void a1_keyMaskMapsGameActionsDigitsAndSoftKeys() throws Exception {
        Object c = get(engine, "controller");
        assertEquals(4, call(c, "keyMask", LEFT));
        assertEquals(8, call(c, "keyMask", RIGHT));
        assertEquals(1, call(c, "keyMask", UP));
        assertEquals(2, call(c, "keyMask", DOWN));
        assertEquals(0x10, call(c, "keyMask", FIRE));
        assertEquals(0x20, call(c, "keyMask", SOFT_LEFT));
        assertEquals(0x40, call(c, "keyMask", SOFT_RIGHT));
        assertEquals("'2' moves up and is digit bit 2", 1 | 128 << 2, call(c, "keyMask", (int) '2'));
        assertEquals("'5' fires", 0x10 | 128 << 5, call(c, "keyMask", (int) '5'));
        assertEquals(0x80, call(c, "keyMask", (int) '0'));
    }

    /**
     * A new GameCore is enough here. The first call differs from the second only in its third
     * argument, 30 against 31, and finds nothing, so nextState stays 0. A match sets nextState to
     * 8, the message state, and copies the entry's flags. The third call shows that each match
     * overwrites stageCleared rather than keeping the old 1.
     */
    @Test
    public void a2_matchSceneFindsTheEntryAndReadsItsFlags() throws Exception {
        Object core = engine.getClass().getClassLoader().loadClass("GameCore").newInstance();
        assertEquals(false, call(core, "matchScene", 0, 1, 30, 8, false));
        assertEquals("no match changes nothing", 0, num(core, "nextState"));
        assertEquals(true, call(core, "matchScene", 0, 1, 31, 8, false));
        assertEquals(8, num(core, "nextState"));
        assertEquals("stage clear", 1, num(core, "stageCleared"));
        assertEquals(0, num(core, "startsBoxing"));
        assertEquals(9, num(core, "messageIcon"));
        assertEquals(6, num(core, "messageText"));
        assertEquals(true, call(core, "matchScene", 3, 11, 28, 16, false));
        assertEquals(0, num(core, "stageCleared"));
        assertEquals("the boxing round's start bit", 1, num(core, "startsBoxing"));
    }

    /**
     * Two presses pushed before one read are both delivered. The first readKeys gives the later
     * press, 4 | 0x10 = 0x14, and the second gives the earlier 4.
     */
    @Test
    public void a3_twoPressesBetweenFramesAreBothRead() throws Exception {
        Object c = engine.getClass().getClassLoader().loadClass("GameCanvasController").newInstance();
        call(c, "pushKey", 4);
        call(c, "pushKey", 4 | 0x10);
        call(c, "readKeys");
        assertEquals(0x14, num(c, "keyNow"));
        call(c, "readKeys");
        assertEquals("the earlier press is kept", 4, num(c, "keyNow"));
    }

    /**
     * State 13 is the pause menu. With the advance request set while that state is still opening,
     * updateMenu returns false.
     */
    @Test
    public void a4_backWhileAMenuIsStillOpeningIsIgnored() throws Exception {
        Object m = engine.getClass().getClassLoader().loadClass("MenuScreen").newInstance();
        call(m, "bindModel", engine);
        call(m, "requestState", 13);
        findField(m.getClass(), "advanceRequested").set(m, true);
        assertEquals(false, call(m, "updateMenu"));
    }

    /**
     * The sound question is menu state 11 while the controller is in state 6. DOWN then FIRE picks
     * the answer that leaves soundOn at 1. The title page is controller state 2, and the main menu
     * is controller state 3 with menu state 1.
     */
    @Test
    public void a_startRunsSplashSoundQuestionTitleAndMainMenu() throws Exception {
        waitUntil("the sound question", () -> num("controller.state") == 6 && num("menu.currentState") == 11);
        press(DOWN);
        press(FIRE);
        waitUntil("the title page", () -> num("controller.state") == 2);
        assertEquals(1, num("controller.soundOn"));
        press(FIRE);
        waitUntil("the main menu", () -> num("controller.state") == 3 && num("menu.currentState") == 1);
    }

    /**
     * Options, the second main-menu item, is menu state 12. Each FIRE toggles sound and saves it
     * at once, so byte 1 of the record follows it: 0 for off, 1 for on.
     */
    @Test
    public void b_optionsToggleSoundAndSaveIt() throws Exception {
        press(DOWN);
        press(FIRE);
        menu(12);
        assertEquals("Sound On", slot(0));
        press(FIRE);
        waitUntil("sound off", () -> "Sound Off".equals(slot(0)));
        assertEquals(0, num("controller.soundOn"));
        assertEquals(0, record()[1]);
        press(FIRE);
        waitUntil("sound on", () -> "Sound On".equals(slot(0)));
        assertEquals(1, record()[1]);
        press(SOFT_RIGHT);
        menu(1);
    }

    /**
     * Returning to the main menu puts focus back on the first item, so each test counts its DOWN
     * presses from the top. Help, the third item, turns through states 6, 7 and 8. About, the
     * fourth, turns through 9 and 10.
     */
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

    /**
     * The main menu has five items, so UP from index 0 lands on 4. An unlockedStage of -1 leaves
     * only "New game" able to take focus, so maxSlot is 0 and DOWN stays on index 0.
     */
    @Test
    public void d_stageListWithoutProgressOffersOnlyNewGame() throws Exception {
        press(UP);
        assertEquals("focus wraps from the top to the last item", 4, num("menu.focusIndex"));
        press(DOWN);
        assertEquals("and from the last back to the first", 0, num("menu.focusIndex"));
        press(FIRE);
        menu(18);
        assertEquals(-1, num("controller.unlockedStage"));
        assertEquals("New game", slot(0));
        assertEquals("Stage 1", slot(1));
        assertEquals("locked stages cannot take focus", 0, num("menu.maxSlot"));
        press(DOWN);
        assertEquals(0, num("menu.focusIndex"));
        press(SOFT_RIGHT);
        menu(1);
    }

    /**
     * Stage 1 is level 0 and scene 0. The player starts at tile column 15 on the floor row, whose
     * y is 9 tiles, within a quarter tile, with health 99.
     */
    @Test
    public void e_newGameLoadsStageOneWithThePlayerOnItsFloor() throws Exception {
        press(FIRE);
        menu(18);
        press(FIRE);
        waitUntil("the start message", () -> num("controller.state") == 4 && get(engine, "controller.stage") != null
                && num("controller.stage.state") == 8);
        assertEquals(0, num("controller.stage.level"));
        assertEquals(0, num("controller.stage.scene"));
        assertEquals(15 * tile(), num("controller.stage.stage.playerX"));
        assertEquals("standing on the floor row", 9 * tile(), num("controller.stage.stage.playerY"), tile() / 4);
        assertEquals(99, num("controller.stage.stage.health"));
    }

    /**
     * The opening message box carries ids 8 and 1. FIRE removes it and play resumes.
     */
    @Test
    public void f_fireClosesTheMessageBox() throws Exception {
        assertEquals(1, num("controller.stage.messageBox.rightId"));
        assertEquals(8, num("controller.stage.messageBox.leftId"));
        press(FIRE);
        playing();
        assertNull(get(engine, "controller.stage.messageBox"));
    }

    /**
     * The key is held for 800 ms through canvas key events rather than the press helper, so the
     * player walks for many frames and the camera's scrollX falls along with playerX.
     */
    @Test
    public void g_walkingMovesThePlayerAndTheCameraFollows() throws Exception {
        int x = num("controller.stage.stage.playerX");
        int scroll = num("controller.stage.map.scrollX");
        call(canvas, "keyPressed", LEFT);
        Thread.sleep(800);
        call(canvas, "keyReleased", LEFT);
        assertTrue(num("controller.stage.stage.playerX") < x);
        assertTrue(num("controller.stage.map.scrollX") < scroll);
    }

    /**
     * The right soft key pauses the stage under menu state 13, whose first item, Resume, continues
     * play.
     */
    @Test
    public void h_softKeyPausesAndResumeReturnsToPlay() throws Exception {
        press(SOFT_RIGHT);
        waitUntil("the pause menu", () -> num("controller.stage.paused") == 1 && num("menu.currentState") == 13);
        assertEquals("Resume", slot(0));
        press(FIRE);
        playing();
    }

    /**
     * This runs before h_ because '1' sorts before '_'. The stage stays paused under the menu
     * while entity slot 29 is set up by hand. Slots are 41 ints long, so it starts at 29 * 41 =
     * 1189. The aim script runs on a daemon thread joined for at most 3 s, so a script that never
     * ends fails the assertion instead of hanging the run. The slot is cleared again afterwards so
     * the stage carries no stray entity into later tests.
     */
    @Test
    public void h1_entitiesAimedFromThePlayersMiddleOrDroppedByPhysicsStopCleanly() throws Exception {
        press(SOFT_RIGHT);
        waitUntil("the pause menu", () -> num("controller.stage.paused") == 1 && num("menu.currentState") == 13);
        Object w = get(engine, "controller.stage.stage");
        int[] data = (int[]) get(w, "entityData");
        int slot = 29 * 41;
        Arrays.fill(data, slot, slot + 41, 0);
        int x = num(w, "playerX"), y = num(w, "playerY");
        // Type 21's label 114 aims the entity at the player's middle (motion 11).
        call(w, "setEntityField", slot, 21, 0);
        call(w, "setEntityField", slot, x, 4);
        call(w, "setEntityField", slot, y - (num(w, "playerHeight") >> 1), 5);
        Thread aim = new Thread(() -> {
            try {
                call(w, "runAnimScript", 21, 114, slot);
            } catch (Exception e) {
            }
        });
        aim.setDaemon(true);
        aim.start();
        aim.join(3000);
        assertFalse("aiming from the player's middle ends", aim.isAlive());
        assertEquals(11, call(w, "getEntityField", slot, 9));
        assertEquals(0, call(w, "getEntityField", slot, 6));
        // A ground walker (motion 4) in mid-air whose countdown (mode 56) runs out this tick.
        Arrays.fill(data, slot, slot + 41, 0);
        call(w, "setEntityField", slot, 1, 0);
        call(w, "setEntityField", slot, x, 4);
        call(w, "setEntityField", slot, y - 3 * tile(), 5);
        call(w, "setEntityField", slot, 4, 9);
        call(w, "setEntityField", slot, 56, 13);
        call(w, "setEntityField", slot, 1, 14);
        call(w, "setEntityField", slot, 113, 15);
        // One tick is enough for physics to clear field 0, which removes the entity.
        call(w, "updateEntities");
        assertEquals("physics removed it", 0, call(w, "getEntityField", slot, 0));
        Arrays.fill(data, slot, slot + 41, 0);
        press(FIRE);
        playing();
    }

    /**
     * Holding LEFT from near the left edge of scene 1 moves to scene 0. pendingScene returns to -1
     * once the change is done, and the player then stands past column 20 on the floor row.
     */
    @Test
    public void i1_walkingOffTheLeftEdgeEntersThePreviousSceneAtItsRight() throws Exception {
        teleport(1, 4, 8);
        call(canvas, "keyPressed", LEFT);
        waitUntil("scene 0", () -> num("controller.stage.scene") == 0 && num("controller.stage.pendingScene") == -1);
        call(canvas, "keyReleased", LEFT);
        waitUntil("the player placed at the right edge on the floor", () -> num("controller.stage.stage.playerX") > 20 * tile()
                && Math.abs(num("controller.stage.stage.playerY") - 9 * tile()) < tile() / 4);
    }

    /**
     * Setting offEdgeTicks ends the player's life. The retry question is menu state 21 while the
     * stage is in state 4, and FIRE there restarts the stage at column 15 with health 99.
     */
    @Test
    public void i_deathAsksToRetryAndYesRestartsTheStageAtItsStart() throws Exception {
        set("controller.stage.stage.offEdgeTicks", 31);
        waitUntil("the retry question", () -> num("controller.stage.state") == 4 && num("menu.currentState") == 21);
        press(FIRE);
        waitUntil("the stage to restart with the start message", () -> num("controller.stage.state") == 8);
        assertEquals(15 * tile(), num("controller.stage.stage.playerX"));
        assertEquals(99, num("controller.stage.stage.health"));
        assertEquals(257, num("controller.stage.stage.playerState"));
        press(FIRE);
        playing();
    }

    /**
     * Walking right from column 29 of scene 1 clears stage 1. The clearing message comes first
     * (state 8, stageCleared 1), then the cleared screen (state 7), which raises unlockedStage to
     * 1. With Continue present, stage n sits at slot n + 1, so stage 2 is slot 3, and its lock bit
     * 0x40000 is now clear.
     */
    @Test
    public void j_clearingStageOneOpensStageTwoAndSavesIt() throws Exception {
        teleport(1, 29, 8);
        call(canvas, "keyPressed", RIGHT);
        waitUntil("the clearing message", () -> num("controller.stage.state") == 8);
        call(canvas, "keyReleased", RIGHT);
        assertEquals(1, num("controller.stage.stageCleared"));
        press(FIRE);
        waitUntil("the cleared screen", () -> num("controller.stage.state") == 7);
        press(FIRE);
        menu(18);
        assertEquals(1, num("controller.unlockedStage"));
        assertEquals("Continue", slot(1));
        assertEquals("stage 2 can take focus", 0, ((int[]) get(engine, "menu.slotFlags"))[3] & 0x40000);
        assertEquals(127, record()[0]);
        assertEquals(1, record()[4]);
    }

    /**
     * The list opens with focus on Continue, which starts level 1. The test then returns to the
     * main menu for the next one.
     */
    @Test
    public void k_continueStartsTheSavedStage() throws Exception {
        assertEquals("Continue has the focus", 1, num("menu.focusIndex"));
        press(FIRE);
        waitUntil("stage 2", () -> num("controller.state") == 4 && get(engine, "controller.stage") != null
                && num("controller.stage.level") == 1 && num("controller.stage.loading") == 0);
        backToMainMenu();
    }

    /**
     * Setting the flag alone does not show the cheats item. Visiting options and going back
     * rebuilds the main menu with it at slot 5, which UP reaches by wrapping. Cheats is menu state
     * 29. Opening the stages sets unlockedStage to 5 and removes Continue, so "Stage 1" is back at
     * slot 1.
     */
    @Test
    public void l_cheatsOpenAllStages() throws Exception {
        set("cheatsEnabled", true);
        press(DOWN);
        press(FIRE);
        menu(12);
        press(SOFT_RIGHT);
        menu(1);
        assertEquals("-= CHEATS =-", slot(5));
        press(UP);
        press(FIRE);
        menu(29);
        assertEquals("God mode - Off", slot(0));
        press(FIRE);
        waitUntil("god mode on", () -> "God mode - On".equals(slot(0)));
        press(FIRE);
        press(UP);
        press(FIRE);
        waitUntil("stages opened", () -> "Stages are opened".equals(slot(3)));
        press(SOFT_RIGHT);
        menu(1);
        press(FIRE);
        menu(18);
        assertEquals(5, num("controller.unlockedStage"));
        assertEquals("no continue with every stage open", "Stage 1", slot(1));
        assertEquals("the last stage can take focus", 5, num("menu.maxSlot"));
    }

    /**
     * With no Continue, stage k + 1 is slot k + 1, so k + 1 DOWN presses from the top reach it.
     * Each stage must finish loading with the player on the floor row, and the loop reopens the
     * stage list after each one.
     */
    @Test
    public void ll_everyStageStartsWithThePlayerOnTheFloor() throws Exception {
        for (int stage = 0; stage < 5; stage++) {
            for (int i = 0; i <= stage; i++) {
                press(DOWN);
            }
            press(FIRE);
            int level = stage;
            waitUntil("stage " + (stage + 1), () -> num("controller.state") == 4 && get(engine, "controller.stage") != null
                    && num("controller.stage.level") == level && num("controller.stage.loading") == 0);
            assertEquals(9 * tile(), num("controller.stage.stage.playerY"), tile() / 4);
            backToMainMenu();
            press(FIRE);
            menu(18);
        }
    }

    /**
     * Two UPs from the top wrap to slot 5 and then slot 4, which is level 3. Calling matchScene
     * with true forces the entry that a2 found to start the boxing round, state 9. Each exchange
     * waits for a phase that is a multiple of 4 and presses FIRE. While phase is 1, a second FIRE
     * lands when the marker is within 4000 of the target. Phase 4 ends the round with the player,
     * winner 0, at 65535 health and the opponent below 0.
     */
    @Test
    public void m_boxingRoundIsWonByTimedStrikes() throws Exception {
        press(UP);
        press(UP);
        press(FIRE);
        waitUntil("stage 4", () -> num("controller.state") == 4 && get(engine, "controller.stage") != null
                && num("controller.stage.level") == 3 && num("controller.stage.loading") == 0);
        waitUntil("the stage's first message", () -> num("controller.stage.state") == 8);
        press(FIRE);
        playing();
        teleport(11, 20, 18);
        call(get(engine, "controller.stage"), "matchScene", 3, 11, 28, 16, true);
        waitUntil("the fight's message", () -> num("controller.stage.state") == 8);
        assertEquals(1, num("controller.stage.startsBoxing"));
        press(FIRE);
        waitUntil("the boxing round", () -> num("controller.stage.state") == 9);
        while (num("controller.stage.boxing.phase") != 4) {
            waitUntil("a new exchange", () -> num("controller.stage.boxing.phase") % 4 == 0);
            press(FIRE);
            waitUntil("the marker to reach the target", () -> num("controller.stage.boxing.phase") != 1
                    || num("controller.stage.boxing.targetX") - num("controller.stage.boxing.markerX") < 4000);
            if (num("controller.stage.boxing.phase") == 1) {
                press(FIRE);
            }
            waitUntil("the exchange to end", () -> num("controller.stage.boxing.phase") != 1 && num("controller.stage.boxing.phase") != 2);
        }
        assertEquals("the player won", 0, num("controller.stage.boxing.winner"));
        assertTrue(((int[]) get(engine, "controller.stage.boxing.health"))[1] < 0);
        assertEquals(65535, ((int[]) get(engine, "controller.stage.boxing.health"))[0]);
        waitUntil("the win text", () -> num("controller.stage.boxingWon") == 1);
        press(FIRE);
        waitUntil("the result message", () -> num("controller.stage.state") == 8 && num("controller.stage.messageText") == 29);
        press(FIRE);
        playing();
    }

    /**
     * isPaused reports AppManager state 3, and stateFrames staying fixed shows the stage does not
     * advance meanwhile. On resume AppManager calls GameEngine.onStart, which opens the pause menu
     * over the running stage, so play needs FIRE on Resume.
     */
    @Test
    public void n_hidingPausesAndShowingResumesUnderThePauseMenu() throws Exception {
        Class<?> app = engine.getClass().getClassLoader().loadClass("AppManager");
        call(canvas, "hideNotify");
        assertEquals(true, app.getMethod("isPaused").invoke(null));
        int frames = num("controller.stage.stage.stateFrames");
        Thread.sleep(300);
        assertEquals("the stage stands still", frames, num("controller.stage.stage.stateFrames"));
        call(canvas, "showNotify");
        assertEquals(false, app.getMethod("isPaused").invoke(null));
        waitUntil("the pause menu", () -> num("controller.stage.paused") == 1 && num("menu.currentState") == 13);
        press(FIRE);
        playing();
    }

    /**
     * Moving startTime 61 s into the past lets the next check pass the sixty-second limit and show
     * menu state 28. The flag is reset so the later tests play normally.
     */
    @Test
    public void o_theDemoEndsAfterSixtySecondsOfPlay() throws Exception {
        set("demoEnabled", true);
        set("controller.stage.startTime", System.currentTimeMillis() - 61000);
        waitUntil("the demo-over page", () -> num("controller.stage.timedOut") == 1 && num("menu.currentState") == 28);
        set("demoEnabled", false);
    }

    /**
     * Cheats are turned off first; the stages they opened stay open. With progress saved, New game
     * asks question 30. Its first answer returns to the stage list, and DOWN then FIRE starts
     * over, resetting unlockedStage and byte 0 of the record to -1.
     */
    @Test
    public void p_newGameWithProgressAsksFirstAndYesClearsIt() throws Exception {
        set("cheatsEnabled", false);
        press(SOFT_RIGHT);
        menu(1);
        press(FIRE);
        menu(18);
        assertEquals(5, num("controller.unlockedStage"));
        press(FIRE);
        menu(30);
        press(FIRE);
        menu(18);
        press(FIRE);
        menu(30);
        press(DOWN);
        press(FIRE);
        waitUntil("stage 1", () -> num("controller.state") == 4 && get(engine, "controller.stage") != null
                && num("controller.stage.level") == 0 && num("controller.stage.loading") == 0);
        assertEquals(-1, num("controller.unlockedStage"));
        assertEquals("no progress in the record", -1, record()[0]);
    }

    /**
     * The images array has a fixed number of slots. Counting the non-null entries before and after
     * a trip to scene 0 and back shows that the scene's images are reused, not loaded into new
     * slots.
     */
    @Test
    public void q_sceneChangesDoNotUseUpImageSlots() throws Exception {
        waitUntil("the start message", () -> num("controller.stage.state") == 8);
        press(FIRE);
        playing();
        teleport(1, 10, 8);
        int used = 0;
        for (Object image : (Object[]) get(engine, "screen.images")) {
            used += image == null ? 0 : 1;
        }
        teleport(0, 20, 18);
        teleport(1, 10, 8);
        int after = 0;
        for (Object image : (Object[]) get(engine, "screen.images")) {
            after += image == null ? 0 : 1;
        }
        assertEquals(used, after);
    }

    /**
     * Demo mode 2 puts the buy item first in the main menu. Choosing it opens the URL, and the
     * game then closes as in ExitTest: the audio worker ends and the loop's stop flag is set.
     */
    @Test
    public void r_buyingFromTheDemoMenuClosesTheGame() throws Exception {
        set("demoEnabled", true);
        set("demoMode", 2);
        set("demoUrl", "http://localhost/buy");
        backToMainMenu();
        assertEquals("Get full game", slot(0));
        press(FIRE);
        Class<?> cache = engine.getClass().getClassLoader().loadClass("PlayerCache");
        waitUntil("the audio worker to end", () -> !((Thread) get(cache, "worker")).isAlive());
        assertEquals(1, num("stopped"));
    }
}
