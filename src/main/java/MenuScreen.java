/**
 * Drives a menu as a state machine of screens. updateMenu reads the controller's key bits once per
 * call, moves focus and lets the current screen's handler react. When nextState then differs from
 * currentState, it records a back target, runs the matching build method and recomputes the focus
 * range. Builders fill 32 shared parallel slot arrays (text, flags, position, size) and place them
 * with layoutSlots, and drawSlots paints whatever those arrays hold. Handlers find the chosen
 * entry by counting from firstItem in the order their builder filled the slots, so each builder
 * and handler must change together. bindModel supplies the screen, controller and sound objects
 * the rest of the code uses, so it runs first.
 */
public final class MenuScreen {

  public GameEngine model;
  public SpriteScreen resources;
  public MapRenderer map;
  public GameCanvasController game;
  /**
   * Refreshed from the controller at the start of each updateMenu, along with player and map;
   * handleTryAgainInput needs level and player to be non-null.
   */
  public GameCore level;
  public SoundManager audio;
  public GameWorld player;

  /**
   * Screen ids double as indexes into slotNext, so every id must stay below ITEM_COUNT (32).
   */
  public static final int STATE_MAIN_BATTERY = 0;
  public static final int STATE_MAIN = 1;
  public static final int STATE_EXIT_CONFIRM = 4;
  public static final int STATE_QUIT_CONFIRM = 5;
  public static final int STATE_HELP1 = 6;
  public static final int STATE_HELP2 = 7;
  public static final int STATE_HELP3 = 8;
  public static final int STATE_ABOUT1 = 9;
  public static final int STATE_ABOUT2 = 10;
  public static final int STATE_SOUND_PROMPT = 11;
  public static final int STATE_OPTIONS = 12;
  public static final int STATE_PAUSE = 13;
  public static final int STATE_LANGUAGE = 17;
  public static final int STATE_STAGE_SELECT = 18;
  public static final int STATE_RESTART = 19;
  public static final int STATE_ABORT = 20;
  public static final int STATE_TRY_AGAIN = 21;
  public static final int STATE_GAME_OVER = 22;
  public static final int STATE_PAUSE_HELP1 = 23;
  public static final int STATE_PAUSE_HELP2 = 24;
  public static final int STATE_PAUSE_HELP3 = 25;
  public static final int STATE_MORE_GAMES = 26;
  public static final int STATE_DEMO_INTRO = 27;
  public static final int STATE_DEMO_OVER = 28;
  public static final int STATE_CHEATS = 29;
  public static final int STATE_NEW_GAME_CONFIRM = 30;
  public static final int STATE_MAIN_MENU_CONFIRM = 31;

  /**
   * Length of every slot array. computeRange considers slots 0-29, slot 28 holds the footer, whose
   * flags keep it out of focus, and slots 30 and 31 hold the two soft key labels.
   */
  public static final int ITEM_COUNT = 32;

  /**
   * In drawSlots this flag picks TEXTURE_PRESSED and overrides FLAG_BUTTON.
   */
  public static final int FLAG_ENABLED = 0x10000;
  /**
   * Slots with this bit are still drawn; computeRange leaves them out of focus and drawSlots gives
   * them no focus shadow.
   */
  public static final int FLAG_INVISIBLE = 0x40000;
  /**
   * Drawn with drawWrappedTextBox instead of drawTextScaled.
   */
  public static final int FLAG_WRAP_TEXT = 0x200000;
  /**
   * layoutSlots grows such a slot's height by half, so 20 becomes 30.
   */
  public static final int FLAG_PRELOADED_IMAGE = 0x100000;
  public static final int FLAG_BUTTON = 0x8000;
  /**
   * Turns shadowText on in drawSlots whether or not the slot has focus.
   */
  public static final int FLAG_PULSE = 0x0040;
  /**
   * The texture bits are read in priority order by slotTexture.
   */
  public static final int FLAG_TEXTURE_3 = 0x1000;
  public static final int FLAG_TEXTURE_4 = 0x0800;
  public static final int FLAG_TEXTURE_5 = 0x0400;
  public static final int FLAG_TEXTURE_CUSTOM = 0x0100;

  /**
   * LEFT, RIGHT and CENTER set slotX; BOTTOM, HCENTER and VCENTER set the starting offset down the
   * list. Within each group, the bit that layoutSlots tests last wins when several are set.
   */
  public static final int LAYOUT_LEFT = 0x01;
  public static final int LAYOUT_RIGHT = 0x02;
  public static final int LAYOUT_CENTER = 0x04;
  public static final int LAYOUT_HCENTER = 0x10;
  public static final int LAYOUT_VCENTER = 0x20;
  public static final int LAYOUT_BOTTOM = 0x40;

  public static final int TEXTURE_FOCUS = 0;
  public static final int TEXTURE_NORMAL = 1;
  public static final int TEXTURE_PRESSED = 2;

  /**
   * Focus range of the main column and of slots flagged 0x80000, set by computeRange;
   * useRightColumn switches moveFocus and drawSlots to the latter.
   */
  public int firstItem;
  public int maxSlot;
  public int minRightSlot;
  public int maxRightSlot;
  public int useRightColumn;
  public int focusIndex;
  public int focusRightIndex;
  /**
   * One-shot focus slot a builder can request; computeRange applies it instead of the first
   * focusable slot, then resets it to -1.
   */
  public int pendingFocus = -1;
  /**
   * The next updateMenu treats this like a back press, so a handler can leave its screen through
   * the back target.
   */
  public boolean advanceRequested = false;

  public final int[] slotX = new int[ITEM_COUNT];
  public final int[] slotOffset = new int[ITEM_COUNT];
  public final int[] slotHeight = new int[ITEM_COUNT];
  public final int[] slotWidth = new int[ITEM_COUNT];
  public final int[] slotFlags = new int[ITEM_COUNT];
  public final String[] slotTexts = new String[ITEM_COUNT];
  /**
   * Back target per screen id, -1 for none. updateMenu writes the screen just left here on each
   * forward move, and builders may overwrite it afterwards.
   */
  public final int[] slotNext = new int[ITEM_COUNT];

  /**
   * Copy of game.keyPressed taken each updateMenu. Bit 1 steps focus to the previous slot, bit 2
   * to the next, any of 0x30 selects and any of 0x20040 goes back.
   */
  public int inputFlags;
  public int currentState;
  public int nextState;
  /**
   * Screen left on the last transition; buildDemoOverMenu and handleDemoOverInput branch on
   * whether it is STATE_PAUSE.
   */
  public int previousState;
  public int menuMode;
  public boolean confirmed = false;

  /**
   * Image handles from resources.loadImage. 0 means not loaded, which lets loadResources skip
   * reloading and releaseResources skip freeing.
   */
  public int menuBarId;
  public int gluId;

  public boolean godMode = false;
  public boolean showLocation = false;
  public boolean stagesOpened = false;

  /**
   * Must run before loadResources, which loads images through resources, and before updateMenu,
   * which reads the controller.
   */
  public void bindModel(GameEngine model) {
    this.model = model;
    resources = this.model.screen;
    game = this.model.controller;
    audio = this.model.sound;
  }

  /**
   * Both states go to -1, so nothing is built until a state is requested. It clears every back
   * target and slot, and loads each image only while its handle is 0, so repeated calls load
   * nothing twice.
   */
  public boolean loadResources() {
    currentState = -1;
    nextState = -1;
    for (int index = 0; index < ITEM_COUNT; index++) slotNext[index] = -1;
    menuMode = 1;
    clearSlots();
    menuMode = 0;
    if (menuBarId == 0) menuBarId = resources.loadImage("menub");
    if (gluId == 0) gluId = resources.loadImage("glu");
    return true;
  }

  /**
   * Setting currentState to -1 makes the next updateMenu rebuild even when state equals the
   * current screen. The transition then records -1 as the new screen's back target, so it has none
   * unless its builder sets one.
   */
  public void requestState(int state) {
    nextState = state;
    currentState = -1;
  }

  /**
   * Each freed handle is zeroed, so a second call or a later loadResources acts as if nothing was
   * loaded.
   */
  public boolean releaseResources() {
    advanceRequested = false;
    if (menuBarId != 0) { resources.freeImage(menuBarId); menuBarId = 0; }
    if (gluId != 0) { resources.freeImage(gluId); gluId = 0; }
    return true;
  }

  /**
   * Returns false when back is pressed on STATE_PAUSE, when the screen has no back target, or when
   * a handler returns false. Otherwise it returns true, including when back is swallowed on
   * STATE_TRY_AGAIN and STATE_SOUND_PROMPT.
   */
  public boolean updateMenu() {
    boolean ok = true;
    // level, player and map are replaced only by non-null values, so they keep their previous
    // values when the core has none.
    level = game.stage;
    if (level != null) {
      if (level.stage != null) player = level.stage;
      if (level.map != null) map = level.map;
    }
    int index = 0;
    inputFlags = game.keyPressed;
    if ((inputFlags & 0x20040) != 0 || advanceRequested) {
      if (currentState == STATE_TRY_AGAIN || currentState == STATE_SOUND_PROMPT) return true;
      if (currentState == STATE_PAUSE) return false;
      advanceRequested = false;
      // A back target of -1 means this screen has none, so the back key is ignored, as it is
      // while no screen is built yet (currentState -1). The target is cleared once used, so a
      // second back press on the same screen stays put unless a builder sets it again.
      if (currentState == -1 || slotNext[currentState] == -1) return false;
      // index 1 marks a back move, so the transition below does not record the old screen as the
      // target's back target. Example: MAIN to OPTIONS stores slotNext[OPTIONS] = MAIN; back from
      // OPTIONS goes to MAIN and clears that entry without setting slotNext[MAIN] = OPTIONS.
      nextState = slotNext[currentState];
      slotNext[currentState] = -1;
      index = 1;
    }
    // Focus moves before the handler runs, so a move bit pressed together with select acts on the
    // newly focused slot.
    moveFocus();
    // HELP3, PAUSE_HELP3 and MORE_GAMES have no case here and react only to back.
    switch (currentState) {
      case STATE_MAIN_BATTERY:
      case STATE_MAIN:
        handleMainInput();
        break;
      case STATE_EXIT_CONFIRM:
        handleExitConfirmInput();
        break;
      case STATE_QUIT_CONFIRM:
        handleQuitConfirmInput();
        break;
      case STATE_HELP1:
      case STATE_PAUSE_HELP1:
        // alt is true only on STATE_PAUSE_HELP1 here and STATE_PAUSE_HELP2 below, which keeps
        // pause help paging inside the pause help screens.
        handleHelpPage1Input(currentState == STATE_PAUSE_HELP1 || currentState == STATE_PAUSE_HELP2);
        break;
      case STATE_HELP2:
      case STATE_PAUSE_HELP2:
        handleHelpPage2Input(currentState == STATE_PAUSE_HELP1 || currentState == STATE_PAUSE_HELP2);
        break;
      case STATE_ABOUT1:
        handleAboutPage1Input();
        break;
      case STATE_ABOUT2:
        handleAboutPage2Input();
        break;
      case STATE_SOUND_PROMPT:
        handleSoundInput();
        break;
      case STATE_OPTIONS:
        handleOptionsInput();
        break;
      case STATE_PAUSE:
        ok = handlePauseInput();
        break;
      case STATE_LANGUAGE:
        handleLanguageInput();
        break;
      case STATE_STAGE_SELECT:
        handleStageSelectInput();
        break;
      case STATE_RESTART:
        handleIdleInput();
        break;
      case STATE_ABORT:
        handleBackToTitle();
        break;
      case STATE_TRY_AGAIN:
        ok = handleTryAgainInput();
        break;
      case STATE_GAME_OVER:
        handleGameOverInput();
        break;
      case STATE_DEMO_INTRO:
        handleDemoIntroInput();
        break;
      case STATE_DEMO_OVER:
        handleDemoOverInput();
        break;
      case STATE_CHEATS:
        ok = handleCheatToggles();
        break;
      case STATE_NEW_GAME_CONFIRM:
        handleResetInput();
        break;
      case STATE_MAIN_MENU_CONFIRM:
        handleMainMenuConfirmInput();
        break;
      default:
        break;
    }
    // A false handler result ends the tick before any transition, even if nextState changed.
    if (!ok) return false;
    if (currentState != nextState) {
      previousState = currentState;
      advanceRequested = false;
      game.resetInput();
      // Builders run after this line, so one that writes slotNext[nextState] itself overrides the
      // recorded screen.
      if (index == 0) slotNext[nextState] = currentState;
      currentState = nextState;
      switch (currentState) {
        case STATE_MAIN_BATTERY:
        case STATE_MAIN:
          buildMainMenu();
          break;
        case STATE_EXIT_CONFIRM:
          buildExitConfirm();
          break;
        case STATE_QUIT_CONFIRM:
          buildConfirmMenu();
          break;
        case STATE_HELP1:
        case STATE_HELP2:
        case STATE_HELP3:
          buildHelpPage(currentState - STATE_HELP1, false);
          break;
        case STATE_ABOUT1:
        case STATE_ABOUT2:
          buildAboutPage(currentState - STATE_ABOUT1);
          break;
        case STATE_SOUND_PROMPT:
          buildSoundPrompt();
          break;
        case STATE_OPTIONS:
          buildOptionsMenu();
          break;
        case STATE_PAUSE:
          buildPauseMenu();
          break;
        case STATE_LANGUAGE:
          buildLanguageMenu();
          break;
        case STATE_STAGE_SELECT:
          buildStageMenu();
          break;
        case STATE_RESTART:
          buildOptionMenu();
          break;
        case STATE_ABORT:
          buildBackToTitleMenu();
          break;
        case STATE_TRY_AGAIN:
          buildTryAgainMenu();
          break;
        case STATE_GAME_OVER:
          buildGameOverMenu();
          break;
        case STATE_PAUSE_HELP1:
        case STATE_PAUSE_HELP2:
        case STATE_PAUSE_HELP3:
          buildHelpPage(currentState - STATE_PAUSE_HELP1, true);
          break;
        case STATE_MORE_GAMES:
          buildMoreGamesMenu();
          break;
        case STATE_DEMO_INTRO:
          buildDemoIntroMenu();
          break;
        case STATE_DEMO_OVER:
          buildDemoOverMenu();
          break;
        case STATE_CHEATS:
          buildCheatToggleMenu();
          break;
        case STATE_NEW_GAME_CONFIRM:
          buildNewGameConfirm();
          break;
        case STATE_MAIN_MENU_CONFIRM:
          buildMainMenuConfirm();
          break;
        default:
          break;
      }
      // Runs after the builder, so the new slots decide the focus range and any pendingFocus is
      // applied.
      computeRange();
    }
    return true;
  }

  /**
   * Entries are filled in the order handleMainInput counts through them. Soft keys 196608
   * (0x30000) pick codes[3] = 17 on the left and codes[0] = 0 on the right.
   */
  public void buildMainMenu() {
    resetMenu();
    if (model.demoEnabled) {
      setFooterText(textOf(60));
    }
    int index = 0;
    if (model.demoEnabled) {
      if (model.demoMode == 2) {
        slotTexts[index++] = textOf(62);
      }
      slotTexts[index++] = textOf(61);
    } else {
      slotTexts[index++] = textOf(34);
    }
    if (model.upSellEnabled) {
      // The up-sell entry gets texture 5; the flag is set before index moves on.
      slotFlags[index] |= FLAG_TEXTURE_5;
      slotTexts[index++] = textOf(58);
    }
    slotTexts[index++] = textOf(2);
    slotTexts[index++] = textOf(36);
    slotTexts[index++] = textOf(12);
    slotTexts[index++] = textOf(3);
    if (model.cheatsEnabled) slotTexts[index++] = "-= CHEATS =-";
    buildButtons(196608);
    layoutSlots(0, index, LAYOUT_VCENTER | LAYOUT_CENTER);
  }

  /**
   * Stops all sound on entry. The entry order must match handlePauseInput; 196617 (0x30009) gives
   * soft key codes 17 and 70.
   */
  public void buildPauseMenu() {
    audio.stopAll();
    resetMenu();
    int index = 0;
    slotTexts[index++] = textOf(70);
    slotTexts[index++] = textOf(2);
    slotTexts[index++] = textOf(36);
    slotTexts[index++] = textOf(33);
    if (model.demoEnabled) {
      slotTexts[index++] = textOf(69);
    }
    if (model.cheatsEnabled) slotTexts[index++] = "-= CHEATS =-";
    setFooterText(textOf(57));
    buildButtons(196617);
    layoutSlots(0, index, LAYOUT_VCENTER | LAYOUT_CENTER);
  }

  /**
   * In handleExitConfirmInput, slot 0 stops the model and slot 1 leaves through the back target.
   */
  public void buildExitConfirm() {
    resetMenu();
    setFooterText(textOf(3));
    slotTexts[0] = textOf(4);
    slotTexts[1] = textOf(5);
    layoutSlots(0, 2, LAYOUT_VCENTER | LAYOUT_CENTER);
  }

  /**
   * Soft keys are replaced only when game.state is 6. That is the same case in which
   * handleLanguageInput goes on to the sound prompt instead of going back.
   */
  public void buildLanguageMenu() {
    resetMenu();
    slotTexts[0] = textOf(21);
    if (game.state == 6) buildButtons(196608);
    layoutSlots(0, GameCanvasController.resourceNames.length, LAYOUT_VCENTER | LAYOUT_CENTER);
  }

  /**
   * Example with unlockedStage 2: slot 0, then an extra slot 1 focused through pendingFocus with
   * selectedStage set to 2, then stages 0-4 in slots 2-6, of which slots 5 and 6 are locked. With
   * -1 every stage is locked and only slot 0 can take focus; with 5 all stages are open and there
   * is no extra slot.
   */
  public void buildStageMenu() {
    // Overrides the back target that updateMenu recorded; clearSlots in resetMenu leaves slotNext
    // alone, so this survives.
    slotNext[nextState] = STATE_MAIN;
    int index = 0;
    resetMenu();
    slotTexts[index] = textOf(1);
    // The cheat sets unlockedStage to 5, which opens every stage and drops the extra entry.
    if (model.cheatsEnabled && stagesOpened) {
      game.unlockedStage = 5;
    }
    if (game.unlockedStage != -1 && game.unlockedStage != 5) {
      index++;
      game.selectedStage = game.unlockedStage;
      slotTexts[index] = textOf(35);
      pendingFocus = 1;
    }
    // The entry right before the stage list, slot 0 or the extra slot 1, gets 1.5 times its height
    // as spacing.
    slotFlags[index++] |= FLAG_PRELOADED_IMAGE;
    slotTexts[index] = textOf(51);
    // Stage k is locked while unlockedStage < k: it is drawn with texture 4 but cannot take focus.
    if (game.unlockedStage < 0) slotFlags[index] |= FLAG_INVISIBLE | FLAG_TEXTURE_4;
    index++;
    slotTexts[index] = textOf(52);
    if (game.unlockedStage < 1) slotFlags[index] |= FLAG_INVISIBLE | FLAG_TEXTURE_4;
    index++;
    slotTexts[index] = textOf(53);
    if (game.unlockedStage < 2) slotFlags[index] |= FLAG_INVISIBLE | FLAG_TEXTURE_4;
    index++;
    slotTexts[index] = textOf(54);
    if (game.unlockedStage < 3) slotFlags[index] |= FLAG_INVISIBLE | FLAG_TEXTURE_4;
    index++;
    slotTexts[index] = textOf(55);
    if (game.unlockedStage < 4) slotFlags[index] |= FLAG_INVISIBLE | FLAG_TEXTURE_4;
    index++;
    layoutSlots(0, index, LAYOUT_VCENTER | LAYOUT_CENTER);
  }

  /**
   * Built for STATE_RESTART, whose handler ignores select, so only back leaves it.
   */
  public void buildOptionMenu() {
    resetMenu();
    setFooterText(textOf(6));
    slotTexts[0] = textOf(4);
    slotTexts[1] = textOf(5);
    layoutSlots(0, 2, LAYOUT_VCENTER | LAYOUT_CENTER);
  }

  /**
   * Either branch ends with both soft keys set by buildButtons(196608). pendingFocus = soundOn
   * starts focus on slot 0 when sound is off and slot 1 when on, matching handleSoundInput.
   */
  public void buildSoundPrompt() {
    if (game.savedIndex == -1) {
      resetMenu();
    } else {
      clearSlots();
    }
    buildButtons(196608);
    setFooterText(textOf(27));
    slotTexts[0] = textOf(5);
    slotTexts[1] = textOf(4);
    pendingFocus = game.soundOn;
    layoutSlots(0, 2, LAYOUT_VCENTER | LAYOUT_CENTER);
  }

  /**
   * Soft keys 65536 give codes[1] = 15 on the left and codes[0] = 0 on the right.
   */
  public void buildBackToTitleMenu() {
    resetMenu();
    slotTexts[0] = textOf(48);
    buildButtons(65536);
    layoutSlots(0, 1, LAYOUT_VCENTER | LAYOUT_CENTER);
  }

  /**
   * handleTryAgainInput maps slot 0 to restarting the level and slot 1 to game.setState(3).
   */
  public void buildTryAgainMenu() {
    audio.stopAll();
    resetMenu();
    setFooterText(textOf(29));
    slotTexts[0] = textOf(4);
    slotTexts[1] = textOf(5);
    buildButtons(196608);
    layoutSlots(0, 2, LAYOUT_VCENTER | LAYOUT_CENTER);
  }

  public void buildGameOverMenu() {
    resetMenu();
    slotTexts[0] = textOf(50);
    buildButtons(65536);
    layoutSlots(0, 1, LAYOUT_VCENTER | LAYOUT_CENTER);
  }

  /**
   * Built for STATE_QUIT_CONFIRM; its handler stops the model on slot 0 and goes back on slot 1.
   */
  public void buildConfirmMenu() {
    resetMenu();
    setFooterText(textOf(6));
    slotTexts[0] = textOf(4);
    slotTexts[1] = textOf(5);
    layoutSlots(0, 2, LAYOUT_VCENTER | LAYOUT_CENTER);
  }

  /**
   * Select pages forward; back uses the target set by buildHelpPage.
   */
  public void handleHelpPage1Input(boolean alt) {
    if ((inputFlags & 0x30) == 0) return;
    nextState = alt ? STATE_PAUSE_HELP2 : STATE_HELP2;
  }

  public void handleHelpPage2Input(boolean alt) {
    if ((inputFlags & 0x30) == 0) return;
    nextState = alt ? STATE_PAUSE_HELP3 : STATE_HELP3;
  }

  public void handleAboutPage1Input() {
    if ((inputFlags & 0x30) == 0) return;
    nextState = STATE_ABOUT2;
  }

  /**
   * On the last about page select does nothing, so only back leaves it.
   */
  public void handleAboutPage2Input() {
    if ((inputFlags & 0x30) == 0) return;
  }

  /**
   * Bumps first once per entry present, in buildMainMenu's order, so first == focus matches one
   * entry. Example without demo, up-sell or cheats, with firstItem 0: focus 0 opens stage select,
   * 1 options, 2 help, 3 about and 4 exit confirm.
   */
  public void handleMainInput() {
    int first = firstItem;
    int focus = focusIndex;
    if ((inputFlags & 0x30) == 0) return;
    if (model.demoEnabled) {
      if (model.demoMode == 2) {
        if (first == focus) {
          try {
            // Any failure from openUrl is swallowed, so model.stopped is set either way.
            AppManager.openUrl(model.demoUrl);
          } catch (Throwable ignored) {
          }
          model.stopped = true;
        }
        first++;
      }
      if (first == focus) {
        nextState = STATE_DEMO_INTRO;
      }
      first++;
    } else {
      if (first == focus) {
        nextState = STATE_STAGE_SELECT;
      }
      first++;
    }
    if (model.upSellEnabled) {
      if (first == focus) {
        if (model.upSellMode == 1) {
          nextState = STATE_MORE_GAMES;
        } else {
          try {
            AppManager.openUrl(model.upSellUrl);
          } catch (Throwable ignored) {
          }
          model.stopped = true;
        }
      }
      first++;
    }
    if (first == focus) {
      nextState = STATE_OPTIONS;
    }
    if (++first == focus) {
      nextState = STATE_HELP1;
    }
    if (++first == focus) {
      nextState = STATE_ABOUT1;
    }
    if (++first == focus) {
      nextState = STATE_EXIT_CONFIRM;
    }
    // && short-circuits, so first is bumped only when the cheat entry exists.
    if (model.cheatsEnabled && ++first == focus) {
      nextState = STATE_CHEATS;
    }
  }

  /**
   * Slot firstItem returns false, which makes updateMenu return false without building anything.
   * The other entries follow buildPauseMenu's order.
   */
  public boolean handlePauseInput() {
    int first = firstItem;
    int focus = focusIndex;
    if ((inputFlags & 0x30) == 0) return true;
    if (first == focus) return false;
    if (++first == focus) {
      nextState = STATE_OPTIONS;
    }
    if (++first == focus) {
      nextState = STATE_PAUSE_HELP1;
    }
    if (++first == focus) {
      nextState = STATE_MAIN_MENU_CONFIRM;
    }
    if (model.demoEnabled && ++first == focus) {
      nextState = STATE_DEMO_OVER;
    }
    if (model.cheatsEnabled && ++first == focus) {
      nextState = STATE_CHEATS;
    }
    return true;
  }

  /**
   * The second slot sets advanceRequested, so the next updateMenu leaves through the back target.
   */
  public void handleExitConfirmInput() {
    int first = firstItem;
    int focus = focusIndex;
    if ((inputFlags & 0x30) == 0) return;
    if (first == focus) {
      model.stopped = true;
    }
    if (++first == focus) {
      advanceRequested = true;
    }
  }

  public void handleLanguageInput() {
    int first = firstItem;
    int focus = focusIndex;
    if ((inputFlags & 0x30) == 0) return;
    // The focused slot number itself, not its offset from firstItem, is stored in game.slot before
    // the strings are reloaded and the state saved.
    game.slot = focus;
    game.loadStrings();
    game.saveState(true);
    if (game.state == 6) {
      nextState = STATE_SOUND_PROMPT;
    } else {
      advanceRequested = true;
    }
  }

  /**
   * nextState is set to the current screen, so the menu does not rebuild; the game moves on
   * through game.setState(4). Every select press ends in audio.stopAll, whichever entry matched.
   */
  public void handleStageSelectInput() {
    int first = firstItem;
    int focus = focusIndex;
    if ((inputFlags & 0x30) == 0) return;
    if (first == focus) {
      // With no progress the first entry starts over at once, setting both stage values to -1 and
      // all 12 stageProgress entries to 0. Otherwise it asks for confirmation first.
      if (game.unlockedStage == -1) {
        game.setState(4);
        nextState = STATE_STAGE_SELECT;
        game.unlockedStage = -1;
        game.selectedStage = -1;
        for (int i = 0; i < 12; i++) game.stageProgress[i] = 0;
      } else {
        nextState = STATE_NEW_GAME_CONFIRM;
      }
    }
    first++;
    if (game.unlockedStage != -1 && game.unlockedStage != 5) {
      if (first == focus) {
        // The extra entry keeps selectedStage as buildStageMenu set it, equal to unlockedStage.
        game.setState(4);
        nextState = STATE_STAGE_SELECT;
      }
      first++;
    }
    if (first == focus) {
      game.setState(4);
      nextState = STATE_STAGE_SELECT;
      game.selectedStage = 0;
    }
    if (++first == focus) {
      game.setState(4);
      nextState = STATE_STAGE_SELECT;
      game.selectedStage = 1;
    }
    if (++first == focus) {
      game.setState(4);
      nextState = STATE_STAGE_SELECT;
      game.selectedStage = 2;
    }
    if (++first == focus) {
      game.setState(4);
      nextState = STATE_STAGE_SELECT;
      game.selectedStage = 3;
    }
    if (++first == focus) {
      game.setState(4);
      nextState = STATE_STAGE_SELECT;
      game.selectedStage = 4;
    }
    audio.stopAll();
  }

  /**
   * STATE_RESTART reads select but changes nothing.
   */
  public void handleIdleInput() {
    int first = firstItem;
    int focus = focusIndex;
    if ((inputFlags & 0x30) == 0) return;
  }

  public void handleSoundInput() {
    int first = firstItem;
    int focus = focusIndex;
    if ((inputFlags & 0x30) == 0) return;
    // soundOn becomes 0 for slot firstItem and 1 for any other slot, then is saved before
    // game.setState(2).
    game.soundOn = 1;
    if (first == focus) {
      game.soundOn = 0;
    }
    game.saveState(true);
    game.setState(2);
  }

  /**
   * Select hands control to game.setState(1), as in handleGameOverInput.
   */
  public void handleBackToTitle() {
    if ((inputFlags & 0x30) == 0) return;
    game.setState(1);
  }

  public void handleGameOverInput() {
    if ((inputFlags & 0x30) == 0) return;
    game.setState(1);
  }

  /**
   * Returns false on any select, so updateMenu stops before a transition, and true otherwise. Slot
   * firstItem restarts the level through player and level; the next slot calls game.setState(3).
   */
  public boolean handleTryAgainInput() {
    int first = firstItem;
    int focus = focusIndex;
    if ((inputFlags & 0x30) == 0) return true;
    if (first == focus) {
      confirmed = true;
      game.setState(4);
      player.leaveLevel();
      model.clearInts(level.flags);
      player.startLevel();
      player.initAnimations();
      player.levelStartedFlag = false;
    }
    if (++first == focus) {
      game.setState(3);
    }
    return false;
  }

  /**
   * In the same way as the exit confirm, slot firstItem stops the model and the next slot goes
   * back through advanceRequested.
   */
  public void handleQuitConfirmInput() {
    int first = firstItem;
    int focus = focusIndex;
    if ((inputFlags & 0x30) == 0) return;
    if (first == focus) {
      model.stopped = true;
    }
    if (++first == focus) {
      advanceRequested = true;
    }
  }

  /**
   * Clears geometry, flags and text but leaves slotNext, so back targets survive a rebuild.
   */
  public void clearSlots() {
    for (int index = 0; index < ITEM_COUNT; index++) {
      slotX[index] = 0;
      slotOffset[index] = 0;
      slotWidth[index] = 0;
      slotHeight[index] = 0;
      slotFlags[index] = 0;
      slotTexts[index] = null;
    }
  }

  /**
   * Each slot is stacked below the previous one by its height. Example with VCENTER on a non-logo
   * screen: heights totalling 10000 give a first offset of (87381 - 10000) >> 1 = 38690. If slot
   * 28 holds text, the footer is laid out again around the new slot 0.
   */
  public void layoutSlots(int start, int count, int align) {
    int offset = 0;
    int full = 65536;
    for (int index = start; index < start + count; index++) {
      int flag = 0;
      if ((slotFlags[index] & 0x01) != 0) flag = 1;
      // low 16 bits hold the measured extent along the list, high 16 bits across it
      int measured = resources.measureText(slotTexts[index], flag, resources.unitsToX(55536));
      // slotHeight is the step down the list; slotX below places the text by slotWidth.
      slotHeight[index] = measured & 0xFFFF;
      slotWidth[index] = (measured >> 16) & 0xFFFF;
      if ((slotFlags[index] & FLAG_PRELOADED_IMAGE) != 0) {
        slotHeight[index] += slotHeight[index] >> 1;
      }
    }
    // Checked in the order BOTTOM, HCENTER, VCENTER; a later set bit replaces the earlier value.
    if ((align & LAYOUT_BOTTOM) != 0) {
      offset = 87381 - resources.fontHeightUnits(1);
    }
    if ((align & LAYOUT_HCENTER) != 0) {
      // The block is placed so its last slot ends at 87381.
      offset = 87381;
      for (int index = 0; index < count; index++) offset -= slotHeight[start + index];
    }
    if ((align & LAYOUT_VCENTER) != 0) {
      int total = 0;
      boolean glu = currentState == STATE_DEMO_INTRO || currentState == STATE_DEMO_OVER;
      glu |= currentState == STATE_MORE_GAMES;
      // On logo screens half the gluId height is taken off the total, which moves the centred
      // block down by a quarter of that height.
      if (glu) total = -(resources.imageHeightUnits(gluId) >> 1);
      for (int index = 0; index < count; index++) total += slotHeight[start + index];
      offset = (87381 - total) >> 1;
    }
    for (int index = 0; index < count; index++) {
      if ((align & LAYOUT_LEFT) != 0) {
        slotX[start + index] = 1092;
      }
      if ((align & LAYOUT_RIGHT) != 0) {
        // Keeps the same 1092 margin from the far edge that LAYOUT_LEFT keeps from the near one.
        slotX[start + index] = full - slotWidth[start + index] - 1092;
      }
      if ((align & LAYOUT_CENTER) != 0) {
        slotX[start + index] = (full - slotWidth[start + index]) >> 1;
      }
      slotOffset[start + index] = offset;
      offset += slotHeight[start + index];
    }
    // The start != 28 test stops the call back in from layoutFooter from recursing.
    if (start != 28 && slotTexts[28] != null) {
      layoutFooter(align);
    }
  }

  /**
   * Slot 28 is laid out centred at offset 0 and its height stretched by half, so 20 becomes 30.
   * Under VCENTER, slots 0-24 move down by 15 and the footer sits just above slot 0. The height is
   * measured again on each call, so the stretch does not build up.
   */
  public void layoutFooter(int align) {
    layoutSlots(28, 1, LAYOUT_CENTER);
    slotHeight[28] = slotHeight[28] * 3 >> 1;
    int shift = 0;
    if ((align & LAYOUT_VCENTER) != 0) shift = slotHeight[28] >> 1;
    if (shift != 0) {
      for (int index = 0; index < 25; index++) {
        slotOffset[index] += shift;
      }
    }
    // Needs slotOffset[0] final, which is why layoutSlots calls this only after setting its own
    // offsets.
    slotOffset[28] = slotOffset[0] - slotHeight[28];
  }

  /**
   * The flags keep the footer out of focus, give it TEXTURE_NORMAL and keep its shadow on. This
   * placement is against whatever slot 0 holds now, and the builder's later layoutSlots places it
   * again.
   */
  public void setFooterText(String text) {
    slotTexts[28] = text;
    slotFlags[28] = FLAG_INVISIBLE | FLAG_TEXTURE_CUSTOM | FLAG_PULSE;
    layoutFooter(0);
  }

  // the high 16 bits pick the left soft key label, the low 16 bits the right one
  public void buildButtons(int mask) {
    // Each half of mask is taken modulo 11 into this table of text ids. Example: 196616 is
    // 0x30008, which gives codes[3] = 17 on the left and codes[8] = 32 on the right.
    int[] codes = {0, 15, 16, 17, 18, 64, 65, 63, 32, 70, 57};
    int count = 11;
    slotTexts[30] = textOf(codes[(mask >> 16) % count]);
    // Bit 0x01 is the style bit that layoutSlots passes to measureText and drawSlots passes as
    // pixelStyle.
    slotFlags[30] |= FLAG_BUTTON | 0x01;
    layoutSlots(30, 1, LAYOUT_BOTTOM | LAYOUT_LEFT);
    slotTexts[31] = textOf(codes[(mask & 0xFFFF) % count]);
    slotFlags[31] |= FLAG_BUTTON | 0x01;
    layoutSlots(31, 1, LAYOUT_BOTTOM | LAYOUT_RIGHT);
  }

  /**
   * Paints the background with either the gluId image centred at the top (logo screens) or
   * menuBarId centred down the screen. It then draws every slot with text in index order,
   * focusable or not.
   */
  public void drawSlots() {
    boolean glu = currentState == STATE_DEMO_INTRO || currentState == STATE_DEMO_OVER;
    glu |= currentState == STATE_MORE_GAMES;
    if (glu) {
      resources.fillRectScaled(0, 0, 65536, 87381, 255);
      resources.drawImageScaled(gluId, (65536 >> 1) - (resources.imageWidthUnits(gluId) >> 1), 2500);
    } else {
      resources.fillRectScaled(0, 0, 65536, 87381, 0xFFFFFF);
      resources.drawImageScaled(menuBarId, 0, (87381 >> 1) - (resources.imageHeightUnits(menuBarId) >> 1));
    }
    int maxSlotLocal = maxSlot;
    int focus = focusIndex;
    // With useRightColumn set, the highlight follows the right column's focus.
    if (useRightColumn != 0) {
      maxSlotLocal = maxRightSlot;
      focus = focusRightIndex;
    }
    for (int index = 0; index < ITEM_COUNT; index++) {
      if (slotTexts[index] != null) {
        int pixelStyle = 0;
        if ((slotFlags[index] & 0x01) != 0) pixelStyle = 1;
        int gpTexture = TEXTURE_NORMAL;
        if ((slotFlags[index] & FLAG_BUTTON) != 0) gpTexture = TEXTURE_FOCUS;
        if ((slotFlags[index] & FLAG_ENABLED) != 0) gpTexture = TEXTURE_PRESSED;
        // reset after each draw, so the shadow can't carry over to the next slot.
        resources.shadowText = (index == focus && (slotFlags[index] & FLAG_INVISIBLE) == 0) || (slotFlags[index] & FLAG_PULSE) != 0;
        if ((slotFlags[index] & FLAG_WRAP_TEXT) == 0) {
          // Only the unwrapped branch gives the focused slot TEXTURE_FOCUS; wrapped text always
          // takes slotTexture's choice.
          resources.drawTextScaled(slotTexts[index], pixelStyle, gpTexture, index == focus ? TEXTURE_FOCUS : slotTexture(index),
              slotX[index], slotOffset[index]);
        } else {
          resources.drawWrappedTextBox(slotTexts[index], pixelStyle, gpTexture, slotTexture(index),
              slotX[index], slotOffset[index], 55536);
        }
        resources.shadowText = false;
      }
    }
  }

  /**
   * Example: a locked stage with FLAG_TEXTURE_4 gets 4, and 7 is used when no texture bit is set.
   */
  private int slotTexture(int index) {
    if ((slotFlags[index] & FLAG_TEXTURE_CUSTOM) != 0) return TEXTURE_NORMAL;
    if ((slotFlags[index] & FLAG_TEXTURE_3) != 0) return TEXTURE_FOCUS;
    if ((slotFlags[index] & FLAG_TEXTURE_5) != 0) return 5;
    if ((slotFlags[index] & FLAG_TEXTURE_4) != 0) return 4;
    return 7;
  }

  /**
   * The lowest focusable slot in each column sets the start and the first focus, unless
   * pendingFocus overrides it. With no focusable slot maxSlot stays Integer.MIN_VALUE, which
   * moveFocus treats as an empty list.
   */
  public void computeRange() {
    firstItem = Integer.MAX_VALUE;
    minRightSlot = Integer.MAX_VALUE;
    maxSlot = Integer.MIN_VALUE;
    maxRightSlot = Integer.MIN_VALUE;
    for (int index = 0; index < 30; index++) {
      if ((slotFlags[index] & FLAG_INVISIBLE) == 0 && slotTexts[index] != null) {
        if ((slotFlags[index] & 0x80000) == 0) {
          if (index > maxSlot) maxSlot = index;
          if (index < firstItem) {
            firstItem = index;
            focusIndex = index;
            if (pendingFocus != -1) focusIndex = pendingFocus;
          }
        } else {
          if (index > maxRightSlot) maxRightSlot = index;
          if (index < minRightSlot) {
            minRightSlot = index;
            focusRightIndex = index;
            if (pendingFocus != -1) focusRightIndex = pendingFocus;
          }
        }
      }
    }
    // Cleared and the main column made active whether or not pendingFocus was used.
    pendingFocus = -1;
    useRightColumn = 0;
  }

  /**
   * Example: first 0, last 4 and focus 4 with bit 2 give 5, which wraps to 0. When bits 1 and 2
   * are both set, bit 1's -1 wins. Any move bit resets game.pauseTicks. Returns 0 without changes
   * when the column is empty.
   */
  public int moveFocus() {
    int delta = 0;
    int next = 0;
    int first = firstItem;
    int last = maxSlot;
    int focus = focusIndex;
    if (useRightColumn != 0) {
      first = minRightSlot;
      last = maxRightSlot;
      focus = focusRightIndex;
    }
    if (last < 0) return 0;
    if ((inputFlags & 2) != 0) {
      game.pauseTicks = 0;
      delta = 1;
    }
    if ((inputFlags & 1) != 0) {
      game.pauseTicks = 0;
      delta = -1;
    }
    int target = focus + delta;
    if (target > last) target = first;
    if (target < first) target = last;
    if (useRightColumn == 0) {
      focusIndex = target;
    } else {
      focusRightIndex = target;
    }
    return target;
  }

  /**
   * Entries come from buildOptionsLabels, which handleOptionsInput also calls after each toggle.
   */
  public void buildOptionsMenu() {
    resetMenu();
    int index = 1;
    if (game.hasVibration()) index++;
    index += 1;
    setFooterText(textOf(2));
    buildOptionsLabels();
  }

  /**
   * Slot firstItem toggles sound, then stops audio or starts the title music and saves. The next
   * slot exists only with vibration; it toggles vibration and calls game.vibrate(500) when turning
   * it on. The labels are rebuilt so the change shows without a screen switch.
   */
  public void handleOptionsInput() {
    int first = firstItem;
    int focus = focusIndex;
    if ((inputFlags & 0x30) == 0) return;
    if (first == focus) {
      game.soundOn ^= 1;
      if (game.soundOn == 0) audio.stopAll();
      else audio.playTitleMusic();
      game.saveState(true);
    }
    first++;
    if (game.hasVibration()) {
      if (first == focus) {
        game.vibrationOn ^= 1;
        if (game.vibrationOn != 0) game.vibrate(500);
        game.saveState(true);
      }
      first++;
    }
    buildOptionsLabels();
  }

  public void buildOptionsLabels() {
    int index = 0;
    // textOf(13 + flag) needs soundOn and vibrationOn to be 0 or 1. The XOR toggles in
    // handleOptionsInput keep them there.
    String s = " " + textOf(13 + game.soundOn);
    // Example: soundOn 1 gives textOf(56) + " " + textOf(14).
    slotTexts[index++] = textOf(56) + s;
    if (game.hasVibration()) {
      s = " " + textOf(13 + game.vibrationOn);
      slotTexts[index++] = textOf(28) + s;
    }
    layoutSlots(0, index, LAYOUT_VCENTER | LAYOUT_CENTER);
  }

  /**
   * All three branches return game.strings[id]; an id outside the array throws
   * ArrayIndexOutOfBoundsException.
   */
  public String textOf(int id) {
    if (id == 46) return game.strings[id];
    if (id == 40) return game.strings[id];
    return game.strings[id];
  }

  /**
   * Default soft keys 196616 give codes 17 left and 32 right, and builders may replace them.
   */
  public void resetMenu() {
    clearSlots();
    buildButtons(196616);
  }

  /**
   * Page 0 joins two texts with "::" and uses soft keys 131080 (0x20008: codes 16 and 32); page 1
   * uses 8, which leaves the left key at code 0. FLAG_INVISIBLE keeps the body out of focus, and
   * back always leads to STATE_MAIN.
   */
  public void buildAboutPage(int mode) {
    resetMenu();
    slotTexts[0] = mode == 0
        ? textOf(39) + "::" + textOf(40)
        : textOf(41);
    slotFlags[0] = FLAG_WRAP_TEXT | FLAG_INVISIBLE | 0x01;
    slotNext[nextState] = STATE_MAIN;
    if (mode == 0) {
      buildButtons(131080);
    } else {
      buildButtons(8);
    }
    layoutSlots(0, 1, LAYOUT_VCENTER | LAYOUT_CENTER);
  }

  /**
   * mode 0-2 selects text 45-47. right makes STATE_PAUSE the back target instead of STATE_MAIN, so
   * help opened from pause returns there. Pages 0 and 1 get soft keys 131080 and the last page
   * gets 8.
   */
  public void buildHelpPage(int mode, boolean right) {
    resetMenu();
    slotTexts[0] = textOf(45 + mode);
    slotFlags[0] = FLAG_WRAP_TEXT | FLAG_INVISIBLE;
    slotNext[nextState] = right ? STATE_PAUSE : STATE_MAIN;
    if (mode == 0 || mode == 1) {
      slotFlags[0] |= 0x01;
      buildButtons(131080);
    } else {
      slotFlags[0] |= 0x01;
      buildButtons(8);
    }
    layoutSlots(0, 1, LAYOUT_VCENTER | LAYOUT_CENTER);
  }

  /**
   * layoutSlots and drawSlots treat STATE_MORE_GAMES as a logo screen. Soft keys 4 give codes 0
   * and 18, both marked with texture 3.
   */
  public void buildMoreGamesMenu() {
    resetMenu();
    slotTexts[0] = textOf(59);
    slotFlags[0] = FLAG_WRAP_TEXT | FLAG_INVISIBLE | FLAG_TEXTURE_3;
    slotNext[nextState] = STATE_MAIN;
    buildButtons(4);
    slotFlags[30] |= FLAG_TEXTURE_3;
    slotFlags[31] |= FLAG_TEXTURE_3;
    layoutSlots(0, 1, LAYOUT_VCENTER | LAYOUT_CENTER);
  }

  /**
   * Swaps the first '#' of the joined text for the number 60, so "a#b" becomes "a60b". The text
   * must contain '#', since indexOf gives -1 otherwise and deleteCharAt(-1) throws. Soft keys
   * 327686 (0x50006) give codes 64 and 65.
   */
  public void buildDemoIntroMenu() {
    resetMenu();
    StringBuffer buffer = new StringBuffer(textOf(39));
    buffer.append(textOf(67));
    int indexOf = buffer.toString().indexOf('#');
    buffer.deleteCharAt(indexOf).insert(indexOf, 60);
    slotTexts[0] = buffer.toString();
    slotFlags[0] = FLAG_WRAP_TEXT | FLAG_INVISIBLE | FLAG_TEXTURE_3;
    slotNext[nextState] = STATE_MAIN;
    buildButtons(327686);
    slotFlags[30] |= FLAG_TEXTURE_3;
    slotFlags[31] |= FLAG_TEXTURE_3;
    layoutSlots(0, 1, LAYOUT_VCENTER | LAYOUT_CENTER);
  }

  /**
   * By the time this runs, updateMenu has already turned a back press into a move to STATE_MAIN,
   * and this sets model.stopped in the same tick.
   */
  public void handleDemoIntroInput() {
    if ((inputFlags & 0x20040) != 0) {
      model.stopped = true;
    }
    if ((inputFlags & 0x30) != 0) {
      nextState = STATE_STAGE_SELECT;
    }
  }

  public void buildDemoOverMenu() {
    resetMenu();
    if (model.demoMode == 2) {
      slotTexts[0] = textOf(39) + textOf(68);
    } else {
      slotTexts[0] = textOf(66);
    }
    slotFlags[0] = FLAG_WRAP_TEXT | FLAG_INVISIBLE | FLAG_TEXTURE_3 | 0x01;
    int index = 0;
    int count;
    if (previousState == STATE_PAUSE) {
      count = 6;
      // On the way from PAUSE, the back target is this screen itself. No transition happens, and
      // handleDemoOverInput acts on the same back press.
      slotNext[nextState] = STATE_DEMO_OVER;
    } else {
      count = 8;
      slotNext[nextState] = STATE_MAIN;
    }
    if (model.demoMode == 2) {
      count |= 0x70000;
    }
    // Example: 6 gives codes 0 and 65, and 8 gives 0 and 32; demoMode 2 adds 0x70000, so the left
    // key becomes codes[7] = 63.
    buildButtons(count);
    layoutSlots(0, 1, LAYOUT_VCENTER | LAYOUT_CENTER);
    slotFlags[30] |= FLAG_TEXTURE_3;
    slotFlags[31] |= FLAG_TEXTURE_3;
  }

  /**
   * In demoMode 2 a select press opens the demo link and stops the model before back is looked at.
   * Otherwise back stops the model when reached from pause and calls game.setState(3) when not.
   */
  public void handleDemoOverInput() {
    if (model.demoMode == 2 && (inputFlags & 0x30) != 0) {
      try {
        AppManager.openUrl(model.demoUrl);
      } catch (Throwable ignored) {
      }
      model.stopped = true;
      return;
    }
    if ((inputFlags & 0x20040) != 0) {
      if (previousState == STATE_PAUSE) {
        model.stopped = true;
      } else {
        game.setState(3);
      }
    }
  }

  public void buildCheatToggleMenu() {
    resetMenu();
    buildCheatLabels();
    buildButtons(196616);
  }

  /**
   * Entries follow buildCheatLabels' order; the fourth only ever sets stagesOpened to true. The
   * labels are rebuilt so each toggle shows at once.
   */
  public boolean handleCheatToggles() {
    if ((inputFlags & 0x30) == 0) return true;
    int first = firstItem;
    int focus = focusIndex;
    if (first == focus) godMode = !godMode;
    if (++first == focus) showLocation = !showLocation;
    if (++first == focus) {
      GameWorld.flying = !GameWorld.flying;
      // flyState mirrors flying as 1 or 0.
      GameWorld.flyState = GameWorld.flying ? 1 : 0;
    }
    if (++first == focus) stagesOpened = true;
    buildCheatLabels();
    return true;
  }

  public void buildCheatLabels() {
    int index = 0;
    slotTexts[index++] = new StringBuffer("God mode - ").append(godMode ? "On" : "Off").toString();
    slotTexts[index++] = new StringBuffer("Show location - ").append(showLocation ? "On" : "Off").toString();
    slotTexts[index++] = new StringBuffer("Fly - ").append(GameWorld.flying ? "On" : "Off").toString();
    slotTexts[index++] = stagesOpened ? "Stages are opened" : "Open all stages";
    layoutSlots(0, index, LAYOUT_VCENTER | LAYOUT_CENTER);
  }

  /**
   * handleResetInput reads slot 0 as going back to stage select and slot 1 as wiping progress.
   */
  public void buildNewGameConfirm() {
    resetMenu();
    setFooterText(textOf(1) + ":" + textOf(6));
    slotFlags[28] |= FLAG_WRAP_TEXT;
    slotTexts[0] = textOf(5);
    slotTexts[1] = textOf(4);
    buildButtons(196616);
    layoutSlots(0, 2, LAYOUT_VCENTER | LAYOUT_CENTER);
  }

  /**
   * After game.setState(4), slot 1 clears both stage values and all 12 stageProgress entries.
   * nextState stays on this screen, so no menu transition follows.
   */
  public void handleResetInput() {
    if ((inputFlags & 0x30) == 0) return;
    int first = firstItem;
    int focus = focusIndex;
    if (first == focus) {
      nextState = STATE_STAGE_SELECT;
    }
    if (++first == focus) {
      game.setState(4);
      game.selectedStage = -1;
      game.unlockedStage = -1;
      for (int i = 0; i < 12; i++) game.stageProgress[i] = 0;
      return;
    }
  }

  public void buildMainMenuConfirm() {
    resetMenu();
    setFooterText(textOf(33) + "?");
    slotFlags[28] |= FLAG_WRAP_TEXT;
    slotTexts[0] = textOf(5);
    slotTexts[1] = textOf(4);
    buildButtons(196616);
    layoutSlots(0, 2, LAYOUT_VCENTER | LAYOUT_CENTER);
  }

  /**
   * Slot 0 goes back to the pause menu; slot 1 calls game.setState(3).
   */
  public void handleMainMenuConfirmInput() {
    if ((inputFlags & 0x30) == 0) return;
    int first = firstItem;
    int focus = focusIndex;
    if (first == focus) {
      nextState = STATE_PAUSE;
    }
    if (++first == focus) {
      game.setState(3);
    }
  }
}
