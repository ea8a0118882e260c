/**
 * Runs one level session as a state machine. update switches to nextState when it differs from
 * state, creating or releasing the code entry, message box and boxing screens along the way, and
 * then advances the current state. render draws whichever screen owns the frame. Scene changes
 * wait in pendingScene and pendingLevel until swapScene runs at the start of a state 0 frame.
 * While threadState is nonzero, a second thread runs run to draw a loading screen during course
 * loading. bind must come before start, since start reads the context, renderer and controller
 * that bind copies in.
 */
public final class GameCore implements Runnable {
   /**
    * Filled once in the static block with 117 shorts, so 39 entries. matchScene uses the first
    * entry that matches, so entry order decides which message wins.
    */
   public static final short[] messageTable;
   public SpriteScreen renderer;
   public GameEngine context;
   public SoundManager effects;
   public CodeEntry codeEntry;
   public MessageBox messageBox;
   public MapRenderer map;
   public BoxingRound boxing;
   public GameWorld stage;
   public GameCanvasController controller;
   public MenuScreen menu;
   public SmsPromo smsPromo;
   /**
    * scene and level are tested together by the message, boxing and code-entry branches of update,
    * and swapScene overwrites both from the pending pair. level also indexes
    * MapRenderer.levelStartScenes, so it must be a valid index there.
    */
   public byte scene = 0;
   public byte level = 1;
   public short counter = 0;
   public byte loadedScene = 0;
   public byte loadedLevel = 0;
   /**
    * A value of -1 means no scene change is queued. Any other value makes the next state 0 frame
    * call swapScene, which puts both back to -1 before loading.
    */
   public byte pendingScene = -1;
   public byte pendingLevel = -1;
   public int frame;
   /**
    * Both are overwritten by each matchScene hit and read when the message box closes:
    * stageCleared leads to code entry or the controller, and startsBoxing opens a boxing round
    * once.
    */
   public boolean stageCleared = false;
   public boolean startsBoxing = false;
   /**
    * Taken from the high and low byte of the matched entry's third short, and passed to the
    * message box when state 8 is entered.
    */
   public short messageIcon = 0;
   public short messageText = 0;
   public byte arg1 = 0;
   public byte arg2 = 0;
   public byte arg3 = 0;
   /**
    * Read when state 9 is left. True records the win through setFlag and matchScene, and false
    * queues the current level's start scene again.
    */
   public boolean boxingWon;
   public int entryX;
   public int entryY;
   public int entryEdge;
   /**
    * state is the screen that owns the current frame and nextState the one requested. update
    * applies the request at the top of its next call, so a change made during a frame takes effect
    * one frame later. State 0 is play, 1, 4, 5 and 6 are menus, 7 is code entry, 8 the message
    * box, 9 the boxing round and 10 the promo.
    */
   public int state;
   public int nextState;
   public long startTime;
   public long elapsed;
   /**
    * A bit set of game flags. With a single int, only flag numbers 0 to 31 are in range for
    * hasFlag, setFlag and toggleFlag.
    */
   public int[] flags = new int[1];
   /**
    * Image handles from renderer.loadImage. A handle of 0 means not loaded, which is why start and
    * loadCourse load only on 0 and release puts 0 back after freeing.
    */
   public int bgSprite;
   public int loadBridgeSprite;
   /**
    * True while start is running. setThreadState skips its onPause call while this is set.
    */
   public boolean loading = true;
   public boolean timedOut;
   public boolean paused;
   /**
    * The course icon handles are reloaded by every loadCourse. The hud icon handles load lazily in
    * drawHud the first time each one is needed.
    */
   public int stickerIcon;
   public int courseBackIcon;
   public int courseStartIcon;
   public int courseFinishIcon;
   public int coursePointIcon;
   public int courseTailIcon;
   public int menubarIcon;
   public int hudKeyIcon;
   public int hudBellyIcon;
   public int hudFootIcon;
   public int hudHandIcon;
   public int hudHeadIcon;
   public int hudBrainIcon;
   public String caption = null;
   /**
    * Shared with the loader thread. volatile lets the loop in run see the write that ends it.
    */
   public volatile int threadState;
   public volatile boolean threadDone = false;
   private Thread worker;

   /**
    * Queues state 3 with two arguments and a zeroed third. In this class, state 3 neither updates
    * nor draws anything.
    */
   public void beginIntro(int firstArg, int secondArg) {
      this.arg1 = (byte)firstArg;
      this.arg2 = (byte)secondArg;
      this.nextState = 3;
      this.arg3 = 0;
   }

   static {
      // Entries of three shorts each, read by matchScene.
      short[] lu = new short[117];
      lu[1] = 7442;
      lu[2] = 2049;
      lu[4] = 1030;
      lu[5] = 2306;
      lu[7] = 3080;
      lu[8] = 2307;
      lu[9] = 1;
      lu[10] = 5910;
      lu[11] = 2308;
      lu[12] = 1;
      lu[13] = 3336;
      lu[14] = 2340;
      lu[15] = 2;
      lu[16] = 1310;
      lu[17] = 517;
      lu[18] = 3;
      lu[19] = 2578;
      lu[20] = 2330;
      lu[21] = 8193;
      lu[22] = 7944;
      lu[23] = 2310;
      lu[24] = 65;
      lu[25] = 3856;
      lu[26] = 2328;
      lu[27] = 66;
      lu[28] = 5138;
      lu[29] = 2312;
      lu[30] = 76;
      lu[31] = 514;
      lu[32] = 2341;
      lu[33] = 8269;
      lu[34] = 17954;
      lu[35] = 2313;
      lu[36] = 128;
      lu[37] = 26640;
      lu[38] = 2314;
      lu[39] = 128;
      lu[40] = 23570;
      lu[41] = 1055;
      lu[42] = 128;
      lu[43] = 257;
      lu[44] = 1056;
      lu[45] = 128;
      lu[46] = 19986;
      lu[47] = 523;
      lu[48] = 129;
      lu[49] = 22290;
      lu[50] = 524;
      lu[51] = 131;
      lu[52] = 786;
      lu[53] = 525;
      lu[54] = 130;
      lu[55] = 15378;
      lu[56] = 526;
      lu[57] = 131;
      lu[58] = 28690;
      lu[59] = 550;
      lu[60] = 8325;
      lu[61] = 28178;
      lu[62] = 1295;
      lu[63] = 133;
      lu[64] = 28434;
      lu[65] = 1040;
      lu[66] = 8647;
      lu[67] = 1799;
      lu[68] = 2575;
      lu[69] = 194;
      lu[70] = 7952;
      lu[71] = 2321;
      lu[72] = 16587;
      lu[73] = 7184;
      lu[74] = 2322;
      lu[75] = 203;
      lu[76] = 10250;
      lu[77] = 2333;
      lu[78] = 199;
      lu[79] = 786;
      lu[80] = 1566;
      lu[81] = 8389;
      lu[82] = 1554;
      lu[83] = 2323;
      lu[84] = 256;
      lu[85] = 272;
      lu[86] = 1300;
      lu[87] = 257;
      lu[88] = 14;
      lu[89] = 1813;
      lu[90] = 2;
      lu[91] = 5406;
      lu[92] = 2327;
      lu[93] = 74;
      lu[94] = 2578;
      lu[95] = 2329;
      lu[96] = 76;
      lu[97] = 2832;
      lu[98] = 2331;
      lu[99] = 16640;
      lu[100] = 514;
      lu[101] = 2593;
      lu[102] = 257;
      lu[104] = 2595;
      lu[105] = 256;
      lu[107] = 2594;
      lu[108] = 258;
      lu[109] = 1799;
      lu[110] = 3367;
      lu[111] = 258;
      lu[112] = 2056;
      lu[113] = 1320;
      lu[114] = 8450;
      lu[115] = 2313;
      lu[116] = 2089;
      messageTable = lu;
   }

   public GameCore() {
      this.map = new MapRenderer();
      this.stage = new GameWorld();
   }

   /**
    * Drops the stage and controller built by the constructor; start recreates them when needed.
    * engine must supply the screen, sound, controller and menu objects read here.
    */
   public void bind(GameEngine engine) {
      this.stage = null;
      this.map = null;
      this.context = engine;
      this.renderer = this.context.screen;
      this.effects = this.context.sound;
      this.controller = this.context.controller;
      this.menu = this.context.menu;
   }

   /**
    * Readies a level session and returns true. The background, bridge and player sprites are
    * loaded before the loader thread starts, so its frames can draw them.
    */
   public boolean start() {
      // loading stays true until the thread has been joined, so setThreadState(0) at the end does
      // not call onPause.
      this.loading = true;
      this.context.clearInts(this.flags);
      this.renderer.resetScreen();
      // Must be loaded before setThreadState(1) starts run, which reads the bridge width and
      // height only once, before its drawing loop.
      if (this.loadBridgeSprite == 0) {
         this.loadBridgeSprite = this.renderer.loadImage("loadbridge");
      }

      if (this.bgSprite == 0) {
         this.bgSprite = this.renderer.loadImage("bg");
      }

      this.frame = 0;
      // bind and release leave map and stage null, so they are rebuilt here.
      if (this.map == null) {
         this.map = new MapRenderer();
      }

      if (this.stage == null) {
         this.stage = new GameWorld();
      }

      this.stage.firstFrame = true;
      this.stage.attach(this);
      this.map.bind(this);
      // The map is set to the stage index chosen in the controller.
      this.map.setLevel(this.controller.selectedStage);
      this.controller.saveState(false);
      this.stage.startLevel();
      this.stage.loadPlayerSprites();
      // Starts the loader thread, so every step up to setThreadState(0) runs under the loading
      // screen. loadCourse then sees threadState 1 and leaves the thread running.
      this.setThreadState(1);
      this.stage.bind(this);
      this.stage.initAnimations();
      this.loadCourse();
      this.state = 0;
      this.startTime = System.currentTimeMillis();
      this.pendingScene = -1;
      this.pendingLevel = -1;
      // beginIntro stores its arguments, but the next line replaces its state 3 request, so play
      // begins directly in state 0.
      this.beginIntro(0, 3);
      this.nextState = 0;
      this.state = this.nextState;
      // Joins the loader thread before state 0 begins.
      this.setThreadState(0);
      this.loading = false;
      return true;
   }

   /**
    * Frees the session images and drops the map, world and any open sub-screens, then returns
    * true. unloadAll must run before map and stage are nulled, because it calls into both.
    */
   public boolean release() {
      // Resetting each handle to 0 lets a later start load it again.
      if (this.bgSprite != 0) {
         this.renderer.freeImage(this.bgSprite);
         this.bgSprite = 0;
      }

      if (this.loadBridgeSprite != 0) {
         this.renderer.freeImage(this.loadBridgeSprite);
         this.loadBridgeSprite = 0;
      }

      this.unloadAll();
      this.map.isReady();
      this.map = null;
      this.stage.isActive();
      this.stage.noOp();
      this.stage = null;
      this.unloadHud();
      if (this.messageBox != null) {
         this.messageBox.release();
         this.messageBox = null;
      }

      if (this.codeEntry != null) {
         this.codeEntry.release();
         this.codeEntry = null;
      }

      if (this.boxing != null) {
         this.boxing.release();
         this.boxing = null;
      }

      return true;
   }

   /**
    * Returns false when the renderer stops running, or when code entry closes after a cleared
    * stage.
    */
   public boolean update() {
      // The clock is held in states 1 and 4. Example: if elapsed is 30000 when a menu opens,
      // startTime becomes now minus 30000 on every frame, so elapsed is still 30000 when play
      // resumes.
      if (this.state != 1 && this.state != 4) {
         this.elapsed = System.currentTimeMillis() - this.startTime;
      } else {
         this.startTime = System.currentTimeMillis() - this.elapsed;
      }

      // Applies only in demo mode. After 60000 ms of play time, timedOut is latched once and play
      // is forced back to state 0, where the demo-over menu is opened.
      if (!this.timedOut && this.elapsed > 60000L && this.context.demoEnabled) {
         this.timedOut = true;
         this.nextState = 0;
      }

      if (this.nextState != this.state) {
         // States 1, 4, 5 and 6 call menu.updateMenu every frame, so their resources are kept.
         if (this.nextState != 1 && this.nextState != 6 && this.nextState != 4 && this.nextState != 5) {
            this.menu.releaseResources();
         }

         // Leaving code entry after a cleared stage saves, asks controller for state 3, and
         // returns before state is reassigned.
         if (this.state == 7) {
            this.codeEntry.release();
            this.codeEntry = null;
            if (this.stageCleared) {
               this.controller.saveState(false);
               this.controller.forceTitle = true;
               this.controller.setState(3);
               return false;
            }
         }

         // Leaving the boxing round. Only the level/scene pairs 3/11 and 4/0 are handled. When
         // boxingWon, the result entry is looked up at once, and matchScene sets nextState to 8.
         // Otherwise the current level is queued again and play resumes.
         if (this.state == 9) {
            this.boxing.release();
            this.boxing = null;
            if (this.level == 3 && this.scene == 11) {
               if (this.boxingWon) {
                  this.setFlag(14);
                  this.matchScene(3, 11, 40, 10, true);
               } else {
                  this.stage.firstFrame = true;
                  this.pendingScene = MapRenderer.levelStartScenes[this.level];
                  this.pendingLevel = this.level;
                  this.nextState = 0;
               }
            } else if (this.level == 4 && this.scene == 0) {
               if (this.boxingWon) {
                  this.setFlag(12);
                  this.matchScene(4, 0, 0, 0, true);
               } else {
                  this.stage.firstFrame = true;
                  this.pendingScene = MapRenderer.levelStartScenes[this.level];
                  this.pendingLevel = this.level;
                  this.nextState = 0;
               }
            }
         }

         // Leaving the message box. A cleared stage goes to code entry, except in level 4, which
         // saves slot 5 and hands controller state 3. Otherwise a boxing round opens once per
         // startsBoxing while flag 14 or 12 is unset. Flag 11 makes the level 4, scene 1 entry
         // fire only once.
         if (this.state == 8) {
            this.messageBox.release();
            this.messageBox = null;
            if (this.stageCleared) {
               if (this.level == 4) {
                  this.controller.unlockedStage = 5;
                  this.controller.saveState(false);
                  this.controller.forceTitle = false;
                  this.controller.setState(3);
               } else {
                  this.nextState = 7;
               }
            } else if (this.level == 3 && this.scene == 11 && !this.hasFlag(14) && this.startsBoxing) {
               this.startsBoxing = false;
               this.nextState = 9;
            } else if (this.level == 4 && this.scene == 0 && !this.hasFlag(12) && this.startsBoxing) {
               this.startsBoxing = false;
               this.nextState = 9;
            } else if (this.level == 4 && this.scene == 1 && !this.hasFlag(11)) {
               this.setFlag(11);
               this.matchScene(4, 1, 0, 0, true);
            }
         }

         // The branches above may already have replaced nextState, so this assignment applies
         // their choice.
         this.state = this.nextState;
         // Leaving 7, 8 or 9 releases and nulls that slot, so entering one of these states creates
         // a fresh screen.
         if (this.state == 7 && this.codeEntry == null) {
            // Code entry takes over from the level, so the course icons, level and map textures
            // are unloaded first.
            this.unloadAll();
            this.codeEntry = new CodeEntry();
            this.codeEntry.start(this, 0);
         }

         if (this.state == 9 && this.boxing == null) {
            this.boxing = new BoxingRound();
            // The round is given 1 in level 4 and 0 in any other level.
            this.boxing.init(this, this.level == 4 ? 1 : 0);
         }

         if (this.state == 8 && this.messageBox == null) {
            this.messageBox = new MessageBox();
            // stageCleared, messageIcon and messageText come from the last matchScene hit.
            this.messageBox.setup(this, this.stageCleared, this.messageIcon, this.messageText);
         }
      }

      switch (this.state) {
         case 0:
            // A queued scene change is carried out before this frame's input and updates, so they
            // already run on the new course.
            if (this.pendingScene != -1) {
               this.swapScene();
            }

            // Any key in mask 131136 pauses through the context.
            if ((this.controller.keyPressed & 131136) != 0) {
               this.context.onPause();
            }

            // With cheats on, a key in mask 4112 ends flight. The &= -4113 clears exactly the bits
            // of 4112, so the same press is not handled again.
            if (this.context.cheatsEnabled && (this.controller.keyPressed & 4112) != 0 && GameWorld.flying) {
               GameWorld.flying = false;
               GameWorld.flyState = 0;
               this.controller.keyPressed &= -4113;
            }

            // timedOut stays true, so every state 0 frame after the timeout resets the player and
            // requests the demo-over menu.
            if (this.timedOut) {
               this.stage.resetPlayer();
               this.showMenu(MenuScreen.STATE_DEMO_OVER);
            }

            // Order per frame: scroll, tick, entities, then the player.
            this.map.updateScroll();
            this.tick();
            this.stage.updateEntities();
            this.stage.updatePlayer();
            // A scene change queued during this frame starts a renderer transition. The swap
            // itself happens at the top of the next state 0 frame.
            if (this.pendingScene != -1) {
               this.renderer.setTransition(2);
            }

            if (!this.renderer.isActive()) {
               return false;
            }
            break;
         case 1:
         case 6:
            // When the menu reports it is finished, play resumes without reloading the course.
            if (!this.menu.updateMenu()) {
               this.nextState = 0;
            }
            break;
         case 2:
         case 3:
         default:
            break;
         // Closing the try-again menu reloads the course at index level, via swapScene on the next
         // frame.
         case 4:
            if (!this.menu.updateMenu()) {
               this.nextState = 0;
               this.stage.resetPlayer();
               // Example: if levelStartScenes[level] is 2, scene and pendingScene both become 2,
               // and swapScene reloads that course on the next frame.
               this.scene = MapRenderer.levelStartScenes[this.level];
               this.pendingScene = this.scene;
               this.pendingLevel = this.level;
            }
            break;
         case 5:
            if (!this.menu.updateMenu()) {
               this.nextState = 0;
            }
            break;
         case 7:
            if (!this.codeEntry.handleInput()) {
               this.nextState = 0;
            }
            break;
         case 8:
            // A closed message box requests code entry. The leaving-8 branch of the next update
            // may replace that with 9, or with 8 through matchScene.
            if (!this.messageBox.update()) {
               this.nextState = 7;
            }
            break;
         case 9:
            // When the round ends, play is requested, and the leaving-9 branch then records a win
            // or requeues the level.
            if (!this.boxing.update()) {
               this.nextState = 0;
            }
            break;
         // smsPromo must be set before state 10 is entered.
         case 10:
            if (!this.smsPromo.update()) {
               this.nextState = 0;
            }
      }

      return true;
   }

   public boolean render() {
      // The level is not drawn on a frame where a switch to state 8, 9, 1 or 10, or to controller
      // state 3, is pending.
      if (this.state == 0) {
         if (this.nextState != 8
            && this.nextState != 9
            && this.nextState != 1
            && this.nextState != 10
            && this.controller.nextState != 3) {
            this.map.drawLayer(0);
            this.map.drawLayer(1);
            // layer2OverSprites decides whether layer 2 is drawn over the entities and player or
            // under them.
            if (this.map.layer2OverSprites) {
               this.stage.drawEntities(0);
               this.stage.drawPlayer();
               this.map.drawLayer(2);
            } else {
               this.map.drawLayer(2);
               this.stage.drawEntities(0);
               this.stage.drawPlayer();
            }

            // The HUD is drawn last, so it lies over all three layers and the sprites.
            this.drawHud();
         }
      } else if (this.state == 3) {
         // State 3 draws nothing.
         ;
      } else if (this.state == 7) {
         this.codeEntry.draw();
      } else if (this.state == 8) {
         this.messageBox.paint();
      } else if (this.state == 10) {
         // State 10 draws the level as state 0 does, but with layer 2 always under the sprites. It
         // then draws the menu bar at 87381 minus its height, and the promo on top.
         this.map.drawLayer(0);
         this.map.drawLayer(1);
         this.map.drawLayer(2);
         this.stage.drawEntities(0);
         this.stage.drawPlayer();
         int barHeight = this.renderer.imageHeightUnits(this.menubarIcon);
         this.renderer.drawImageScaled(this.menubarIcon, 0, 87381 - barHeight);
         if (this.smsPromo != null) {
            this.smsPromo.drawStage();
         }
      } else if (this.state == 9) {
         // The boxing round supplies the scroll position before the layers are drawn.
         this.map.scrollX = this.boxing.scrollX;
         this.map.scrollY = this.boxing.scrollY;
         this.map.drawLayer(0);
         this.map.drawLayer(1);
         this.boxing.render();
      } else {
         // Every other state, the menus among them, draws the menu slots.
         this.menu.drawSlots();
      }

      return true;
   }

   /**
    * Used by swapScene, release and the entry into code entry. It frees the course icons, leaves
    * the level and releases map textures, but not the background, bridge or hud icon images.
    */
   public void unloadAll() {
      this.unloadCourseIcons();
      this.stage.leaveLevel();
      this.map.releaseTextures();
   }

   /**
    * When the try-again menu closes, state 4 sends the player back to the start scene of the
    * current level.
    */
   public void showTryAgain() {
      // Resources load first because state 4 calls menu.updateMenu every frame.
      this.menu.loadResources();
      this.menu.requestState(MenuScreen.STATE_TRY_AGAIN);
      this.nextState = 4;
   }

   /**
    * Follows the same pattern as showTryAgain, but state 5 only returns to play when the menu
    * closes, with no reload.
    */
   public void showFail() {
      this.menu.loadResources();
      this.menu.requestState(MenuScreen.STATE_GAME_OVER);
      this.nextState = 5;
   }

   /**
    * Loads the background images if missing, then the map level, player sprites, level entities,
    * player state and course icons.
    */
   public void loadCourse() {
      if (this.loadBridgeSprite == 0) {
         this.loadBridgeSprite = this.renderer.loadImage("loadbridge");
      }

      if (this.bgSprite == 0) {
         this.bgSprite = this.renderer.loadImage("bg");
      }

      // threadState 0 means no loader thread is running, so this call starts its own under state
      // 2.
      if (this.threadState == 0) {
         this.setThreadState(2);
      }

      this.map.loadLevel();
      this.stage.loadPlayerSprites();
      this.stage.enterLevel();
      this.stage.startPlayerState();
      this.loadCourseIcons();
      // Only a thread this call started is stopped. The 1 set by start is left for start to end.
      if (this.threadState == 2) {
         this.setThreadState(0);
      }
   }

   /**
    * State 1 returns to play, unchanged, when the menu closes.
    */
   public void showMenu(int menuState) {
      this.menu.loadResources();
      this.menu.requestState(menuState);
      this.nextState = 1;
   }

   /**
    * Called by each loadCourse. unloadCourseIcons frees the same seven handles.
    */
   public void loadCourseIcons() {
      this.stickerIcon = this.renderer.loadImage("sticon");
      this.menubarIcon = this.renderer.loadImage("menubar");
      this.courseBackIcon = this.renderer.loadImage("courback");
      this.courseStartIcon = this.renderer.loadImage("courstart");
      this.courseFinishIcon = this.renderer.loadImage("courfinish");
      this.coursePointIcon = this.renderer.loadImage("courpoint");
      this.courseTailIcon = this.renderer.loadImage("courtail");
   }

   public void unloadCourseIcons() {
      this.renderer.freeImage(this.stickerIcon);
      this.renderer.freeImage(this.menubarIcon);
      this.renderer.freeImage(this.courseBackIcon);
      this.renderer.freeImage(this.courseStartIcon);
      this.renderer.freeImage(this.courseFinishIcon);
      this.renderer.freeImage(this.coursePointIcon);
      this.renderer.freeImage(this.courseTailIcon);
   }

   /**
    * Draws the HUD: the menu bar, a label, shot-charge stickers, a course bar whose fill follows
    * health, and a row of status icons. The bars use scaled units through drawImageScaled, while
    * the icon row uses plain drawImage coordinates.
    */
   public void drawHud() {
      int barHeight = this.renderer.imageHeightUnits(this.menubarIcon);
      this.renderer.drawImageScaled(this.menubarIcon, 0, 87381 - barHeight);
      int textIndex = 57;
      int font = 1;
      int textY = 87381 - this.renderer.fontHeightUnits(font);
      int textPad = 2000;
      int textWidth = this.renderer.toUnitsScaled(this.renderer.textWidth(this.controller.strings[textIndex], font));
      // Stickers start left of the label. With textWidth 10000, the first sits at 65536 - 10000 -
      // 2000 - 2184 - 400 - 12000 = 38952, and each next one 4000 further along.
      int stickerX = 65536 - textWidth - textPad - 2184 - 400 - 12000;
      int stickerY = barHeight + this.renderer.imageHeightUnits(this.stickerIcon);
      // Half of bar height plus sticker height. Stickers are drawn at 87381 minus this value.
      stickerY >>= 1;

      if (this.stage.shotCharge > 0) {
         // One sticker per 5 of shotCharge, rounded down: 12 draws 2 stickers, 4 draws none.
         int stickerCount = this.stage.shotCharge / 5;

         for(int i = 0; i < stickerCount; ++i) {
            this.renderer.drawImageScaled(this.stickerIcon, stickerX, 87381 - stickerY);
            stickerX += 4000;
         }
      }

      int backHeight = this.renderer.imageHeightUnits(this.courseBackIcon);
      int backWidth = this.renderer.imageWidthUnits(this.courseBackIcon);

      // The tile count rounds up by one. With backWidth 10000 it is 6 + 1 = 7 tiles, placed from 0
      // to 60000.
      for(int i = 0; i < 65536 / backWidth + 1; ++i) {
         this.renderer.drawImageScaled(this.courseBackIcon, i * backWidth, 87381 - barHeight - backHeight);
      }

      int startWidth = this.renderer.imageWidthUnits(this.courseStartIcon);
      this.renderer.drawImageScaled(this.courseStartIcon, 0, 87381 - barHeight - backHeight);
      this.renderer.drawImageScaled(this.courseFinishIcon, 65536 - startWidth, 87381 - barHeight - backHeight);
      int pointX = startWidth;
      int pointWidth = this.renderer.imageWidthUnits(this.coursePointIcon);
      // Course bar filled in proportion to health.
      int pointCount = (65536 - 2 * startWidth) * this.stage.health / this.stage.maxHealth / pointWidth;

      // Multiplying before dividing keeps the fraction, and maxHealth must not be 0. Example: with
      // startWidth 4000, health 50 of 100 and pointWidth 2000, pointCount is 57536 * 50 / 100 /
      // 2000 = 14, so 13 points are drawn and the tail sits at 4000 + 13 * 2000 = 30000.
      for(int i = 0; i < pointCount - 1; ++i) {
         this.renderer.drawImageScaled(this.coursePointIcon, pointX, 87381 - barHeight - backHeight);
         pointX += pointWidth;
      }

      // When pointCount is 1 or less, no points are drawn and the tail sits right after the start
      // piece.
      this.renderer.drawImageScaled(this.courseTailIcon, pointX, 87381 - barHeight - backHeight);
      if (this.hudKeyIcon == 0) {
         this.hudKeyIcon = this.renderer.loadImage("hud_key");
      }

      // iconY works out to 320 - ((bar height + key height) >> 1), because + binds tighter than
      // >>.
      int barPixelHeight = this.renderer.imageHeight(this.menubarIcon);
      int iconWidth = this.renderer.imageWidth(this.hudKeyIcon);
      int iconY = this.renderer.imageHeight(this.hudKeyIcon);
      iconY = barPixelHeight + iconY >> 1;
      iconY = 320 - iconY;
      // iconX starts one icon width before 8, and each shown icon first adds iconWidth. With
      // iconWidth 16, the first shown icon lands at 8 and the next at 24, with no gaps for icons
      // not shown.
      int iconX = 8 - iconWidth;
      int step = 1;
      this.renderer.drawTextScaled(this.controller.strings[textIndex], font, 0, 16777215, 65536 - textWidth - textPad, textY);
      // The key icon shows while flag 0 is set and flag 9 is not.
      if (this.hasFlag(0) && !this.hasFlag(9)) {
         iconX += step * iconWidth;
         this.renderer.drawImage(this.hudKeyIcon, iconX, iconY);
      }

      // One icon for each bit set in GameWorld.flagBits, placed left to right.
      if ((GameWorld.flagBits & 1) != 0) {
         // Each icon image is loaded on first use and kept until unloadHud.
         if (this.hudBellyIcon == 0) {
            this.hudBellyIcon = this.renderer.loadImage("hud_iorek_belly");
         }

         iconX += step * iconWidth;
         this.renderer.drawImage(this.hudBellyIcon, iconX, iconY);
      }

      if ((GameWorld.flagBits & 2) != 0) {
         if (this.hudFootIcon == 0) {
            this.hudFootIcon = this.renderer.loadImage("hud_iorek_foot");
         }

         iconX += step * iconWidth;
         this.renderer.drawImage(this.hudFootIcon, iconX, iconY);
      }

      if ((GameWorld.flagBits & 4) != 0) {
         if (this.hudHandIcon == 0) {
            this.hudHandIcon = this.renderer.loadImage("hud_iorek_hand");
         }

         iconX += step * iconWidth;
         this.renderer.drawImage(this.hudHandIcon, iconX, iconY);
      }

      if ((GameWorld.flagBits & 8) != 0) {
         if (this.hudHeadIcon == 0) {
            this.hudHeadIcon = this.renderer.loadImage("hud_iorek_head");
         }

         iconX += step * iconWidth;
         this.renderer.drawImage(this.hudHeadIcon, iconX, iconY);
      }

      if ((GameWorld.flagBits & 16) != 0) {
         if (this.hudBrainIcon == 0) {
            this.hudBrainIcon = this.renderer.loadImage("hud_iorek_brain");
         }

         iconX += step * iconWidth;
         this.renderer.drawImage(this.hudBrainIcon, iconX, iconY);
      }

   }

   /**
    * Frees the menu bar, the course bar pieces and the lazily loaded hud icons. Called from
    * release.
    */
   public void unloadHud() {
      this.renderer.freeImage(this.menubarIcon);
      this.renderer.freeImage(this.courseBackIcon);
      this.renderer.freeImage(this.courseStartIcon);
      this.renderer.freeImage(this.courseFinishIcon);
      this.renderer.freeImage(this.coursePointIcon);
      this.renderer.freeImage(this.courseTailIcon);
      this.renderer.freeImage(this.hudKeyIcon);
      this.renderer.freeImage(this.hudBellyIcon);
      this.renderer.freeImage(this.hudFootIcon);
      this.renderer.freeImage(this.hudHandIcon);
      this.renderer.freeImage(this.hudHeadIcon);
      this.renderer.freeImage(this.hudBrainIcon);
   }

   /**
    * Called once per state 0 frame, between scrolling and the entity update. It does nothing here.
    */
   public void tick() {
   }

   // Starts the loading thread when leaving state 0 and joins it when returning to 0.
   public void setThreadState(int newState) {
      int oldState = this.threadState;
      this.threadState = newState;
      // A thread starts only on a change from 0 to nonzero, so moving between 1 and 2 keeps the
      // running thread.
      if (oldState == 0 && this.threadState != 0) {
         this.threadDone = false;
         this.worker = new Thread(this);
         this.worker.start();
      }

      // Setting 0 blocks until run sees threadState 0 and returns, which can take up to one 80 ms
      // sleep.
      if (this.threadState == 0) {
         if (this.worker != null) {
            try {
               this.worker.join();
            } catch (Exception ignored) {
            }
         }

         this.worker = null;
         // onPause is called only when threadDone was set and start is not in progress.
         if (this.threadDone) {
            this.threadDone = false;
            if (!this.loading) {
               this.context.onPause();
            }
         }
      }

      // This runs on every call, so keys pressed during loading are dropped.
      this.controller.resetInput();
      this.controller.clearKeyStack();
   }

   // Draws the loading screen until the thread state returns to 0.
   public void run() {
      this.stage.stateFrames = 0;
      int dotCount = 0;
      int frameCount = 0;
      int bridgeWidth = 0;
      int scrollStep = 0;
      int bridgeHeight = 0;
      // Bridge sizes are read only here. If no bridge sprite is loaded, bridgeWidth and scrollStep
      // stay 0 and the bridge is not drawn.
      if (this.renderer != null && this.loadBridgeSprite != 0) {
         bridgeWidth = this.renderer.imageWidthUnits(this.loadBridgeSprite);
         bridgeHeight = this.renderer.imageHeightUnits(this.loadBridgeSprite);
         scrollStep = bridgeWidth / 10;
      }

      while(true) {
         // Each pass draws one loading frame and then sleeps 80 ms.
         while(this.threadState != 0) {
            ++frameCount;
            if (this.renderer != null) {
               if (this.bgSprite != 0) {
                  this.renderer.drawImage(this.bgSprite, 0, 0);
               }

               String text = this.controller.strings[74];
               if (this.stage != null) {
                  // The world's player is forced into a fixed state, velocity and camera offset
                  // each frame, so drawPlayer draws it at the same place.
                  this.stage.playerState = 257;
                  this.stage.velocityX = 1;
                  ++this.stage.stateFrames;
                  this.stage.cameraOffsetX = 65536 >> 1;
                  this.stage.cameraOffsetY = 87381 - bridgeHeight;
                  this.stage.drawPlayer();
               }

               if (this.loadBridgeSprite != 0) {
                  int offset;
                  if (this.stage.facingDir > 0) {
                     offset = -frameCount * scrollStep;
                  } else {
                     offset = frameCount * scrollStep;
                  }

                  // Six copies start one bridge width left of 0. frameCount climbs to 10 before
                  // resetting, so the offset moves at most one width. With bridgeWidth 20000,
                  // scrollStep is 2000, and frame 10 gives an offset of -20000 or 20000 depending
                  // on facingDir.
                  for(int i = 0; i < 6; ++i) {
                     this.renderer.drawImageScaled(this.loadBridgeSprite, (i - 1) * bridgeWidth + offset, 87381 - bridgeHeight);
                  }

                  if (frameCount > 9) {
                     frameCount = 0;
                  }
               }

               // textX is computed before dots are appended, so the text does not shift as dots
               // appear. It centres by (65536 - width) >> 1, because subtraction binds tighter
               // than >>.
               int textX = 65536 - this.renderer.textWidthUnits(text, 0) >> 1;
               // dotCount cycles through 1, 2, 3 and 0, and that many dots are appended to the
               // text.
               dotCount = (dotCount + 1) % 4;

               for(int i = 0; i < dotCount; ++i) {
                  text = (new StringBuffer(String.valueOf(text))).append(".").toString();
               }

               this.renderer.drawTextScaled(text, 0, 0, 16777215, textX, 87381 - 7000);
               this.renderer.renderFrame();
            }

            try {
               Thread.sleep(80L);
            } catch (Exception ignored) {
            }
         }

         // The outer loop runs only once. run returns as soon as threadState reads 0, which
         // setThreadState(0) waits for through join.
         return;
      }
   }

   // Each messageTable entry is three shorts: bits 6-10 level and bits 0-5 scene with
   // result flags from bit 13, then x << 8 | y, then messageIcon << 8 | messageText.
   public boolean matchScene(int level, int scene, int x, int y, boolean playSound) {
      int foundScene = 0;
      int foundLevel = 0;
      int foundX = 0;
      int foundY = 0;
      int step = 1;

      // The index advances three times per pass, once in the for header and twice inside, so each
      // pass reads one whole entry. The first matching entry wins.
      for(int index = 0; index < messageTable.length; ++index) {
         short key = messageTable[index];
         short position = messageTable[++index];
         short score = messageTable[++index];
         // A match needs all four fields. With no match the method returns false and leaves
         // stageCleared, startsBoxing, messageIcon, messageText and nextState unchanged.
         if (((key & 2047) >> 6) == level && (key & 63) == scene && (position >> 8) == x && (position & 255) == y) {
            // >> binds tighter than &, so stageCleared is bit 13 and startsBoxing is bit 14.
            this.stageCleared = (key >> 13 & 1) != 0;
            this.startsBoxing = (key >> 13 & 2) != 0;
            this.messageIcon = (short)(score >> 8);
            this.messageText = (short)(score & 255);
            this.nextState = 8;
            // With playSound set, all audio is flushed and sound 165 plays, which playSfx splits
            // into clip 5 at priority 5.
            if (playSound) {
               this.effects.stopAll();
               this.effects.playSfx(165);
            }

            return true;
         }
      }

      return false;
   }

   /**
    * flag / 32 picks the word and flag & 31 the bit. For example, flag 14 tests word 0 with mask 1
    * << 14 = 16384.
    */
   public boolean hasFlag(int flag) {
      return (this.flags[flag / 32] & 1 << (flag & 31)) != 0;
   }

   public void setFlag(int flag) {
      this.flags[flag / 32] |= 1 << (flag & 31);
   }

   /**
    * XOR flips the bit, so two calls with the same flag restore it.
    */
   public void toggleFlag(int flag) {
      this.flags[flag / 32] ^= 1 << (flag & 31);
   }

   public void swapScene() {
      // The pending fields are cleared before loading, so the request runs only once. scene
      // takes the pending scene and level takes the pending level.
      byte scene = this.pendingScene;
      byte level = this.pendingLevel;
      this.pendingScene = -1;
      this.pendingLevel = -1;
      // unloadAll runs while scene and level still hold the old values, and loadCourse runs after
      // they hold the new ones.
      this.unloadAll();
      this.scene = scene;
      this.level = level;
      this.loadCourse();
   }

   /**
    * Moves the player 10000 back in x and drops any queued scene change, so a swap requested this
    * frame does not happen.
    */
   public void penalize() {
      this.stage.playerX -= 10000;
      this.pendingScene = -1;
      this.pendingLevel = -1;
   }


}
