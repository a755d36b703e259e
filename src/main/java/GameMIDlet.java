/*
 * Base MIDlet that owns the game thread, frame timing and input routing for every scene. The run
 * loop has two modes. While menuActive is set, updateStates and renderState step through language
 * choice, the sound prompt and the subclass intro. Afterwards, GameProgress.getPhase chooses the
 * current SceneListener from the menu scene, this object and the effects scene, and the loop ticks
 * it, starts any newly chosen scene and repaints. Painting is synchronous through repaintNow, and
 * lifecycle callbacks stop the thread by setting paused or exiting and then joining it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Core MIDlet coordinator that drives the state machine, input routing, and rendering.
 */
public abstract class GameMIDlet extends MIDlet implements Runnable, CommandListener, SceneListener {
   /**
    * Milliseconds accumulated since resetTiming, uncapped; passed to scenes as the second time
    * argument.
    */
   private int totalTime = -1;
   private long lastFrameTime = -1L;
   /**
    * Next slot of frameTimes to overwrite, kept in 0..7.
    */
   private int timingIndex = -1;
   /**
    * Ring of the last eight frame durations, each capped at 500 ms.
    */
   private int[] frameTimes = null;
   /**
    * Running sum of frameTimes, kept in step with the ring so the average is a shift by 3.
    */
   private int frameTimeSum = -1;
   /**
    * Scene ticked on the last pass, or null while menuActive; input and painting are routed to it.
    */
   private SceneListener currentScreen = null;
   protected GameScreen2 canvas = null;
   protected Controller musicPlayer = null;
   protected SumeaVibra sumeaVibra = null;
   protected ScriptScene menuScreen = null;
   protected EffectsProvider effectsScreen = null;
   private boolean exiting = false;
   private boolean started = false;
   private boolean destroyCalled = false;
   private boolean paused = false;
   private boolean resourcesReleased = false;
   private boolean fullRepaint = false;
   /**
    * True only inside repaintNow; paint ignores repaints that arrive at any other time.
    */
   private boolean painting = false;
   /**
    * Set by each completed paint and consumed on the next loop pass, which then calls update on
    * the current scene.
    */
   private boolean updatePending = false;
   /**
    * True from the first start until the intro finishes; meanwhile selectCurrentScreen returns
    * null and the loop drives updateStates instead.
    */
   private boolean menuActive = false;
   /**
    * Menu-mode step: -1 loads images, 1 shows the language list, 2 shows the sound prompt, 3 runs
    * the subclass intro.
    */
   public int gameState = -1;
   /**
    * Command received in menu mode, held until updateStates consumes it on the game thread.
    */
   private Command lastCommand = null;
   private boolean optionsBuilt = false;
   private Command okCommand = null;
   private Command backCommand = null;
   /**
    * Highlighted language, kept within 0..languageCount-1 by handleKeyEvent.
    */
   private int languageIndex;
   private int languageCount;
   private boolean languageListBuilt = false;
   private Thread gameThread = null;
   public static int screenWidth;
   public static int screenHeight;
   private static GameMIDlet instance;

   /**
    * Initializes controllers, stores, and canvases needed for the game loop.
    */
   public GameMIDlet() {
      // Set first, so getInstance already returns this object during the rest of construction.
      instance = this;

      // Any failure in this block is swallowed, leaving the fields after it null.
      try {
         this.frameTimes = new int[8];
         this.resetTiming();
         this.canvas = SceneFactory.createStageLogic();
         screenWidth = ((Canvas)this.canvas).getWidth();
         screenHeight = ((Canvas)this.canvas).getHeight();
         this.musicPlayer = SceneFactory.createController();
         GameProgress.setProgress(12, 1);
         this.menuScreen = new ScriptScene(this.canvas);
         GameProgress.loadSettings();
         StringTable.init();
         // With a single language, progress key 14 is set to 1; that key appears twice in the
         // progress table, so this writes to its later slot.
         if(StringTable.readLanguages().length == 1) {
            GameProgress.setProgress(14, 1);
         }

         Dialog.setTable(this.menuScreen.getTableValues());
         GameProgress.setProgress(15, 1);
         // The effects scene is created last because its init receives this object, the menu scene
         // and the canvas.
         this.effectsScreen = SceneFactory.createEffectsProvider();
         this.effectsScreen.init(this, this.menuScreen, this.canvas);
      } catch(Throwable e) {
         ;
      }

   }

   public static GameMIDlet getInstance() {
      return instance;
   }

   private void releaseResources() {
      // The guard makes the string table close only once, however often destroy runs.
      if(!this.resourcesReleased) {
         this.initialize();
         StringTable.close();
         this.resourcesReleased = true;
      }

   }

   /**
    * Launches the application loop, creating the rendering thread and seeding settings.
    */
   protected void startApp() {
      try {
         // Starts after a pause go through resumeApp instead of repeating the one-time setup.
         if(this.started) {
            this.resumeApp();
         } else {
            // Menu mode is set before the thread starts, so the first loop pass runs updateStates.
            this.menuActive = true;
            GameProgress.setProgress(13, 1);
            this.loadOpenLevels();
            this.onInit();
            this.canvas.attachGame(this);
            this.canvas.setActive(true);
            // Checked so a second thread is never started while one exists.
            if(this.gameThread == null) {
               this.gameThread = new Thread(this);
               this.gameThread.start();
            }

            this.started = true;
         }
      } catch(Throwable e) {
         ;
      }

   }

   /**
    * Pauses execution when the MIDlet moves to the background.
    */
   protected void pauseApp() {
      try {
         // run returns once it sees paused, so the join below blocks until the current pass has
         // ended.
         this.paused = true;
         this.musicPlayer.stop();
         if(this.gameThread != null) {
            try {
               this.gameThread.join();
               this.gameThread = null;
            } catch(InterruptedException e) {
               ;
            }
         }

         // The subclass decides here what happens to a running level.
         this.pauseGame();
      } catch(Throwable e) {
         ;
      }

   }

   /**
    * Restores timers and rendering after the MIDlet resumes.
    */
   protected void resumeApp() {
      try {
         this.showMenu();
         // Resetting the frame clock keeps the time spent paused out of the next frame delta.
         this.lastFrameTime = System.currentTimeMillis();
         this.paused = false;
         // pauseApp nulls the thread after joining it, so a fresh thread is started here.
         if(this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
         }

         if(this.gameState != -1) {
            Dialog.moveSelection(0);
         }
      } catch(Throwable e) {
         ;
      }

   }

   /**
    * Shuts down all threads and storage hooks when the VM exits the MIDlet.
    */
   protected void destroyApp(boolean unconditional) {
      try {
         // destroyCalled stops run from calling notifyDestroyed for an exit the platform has
         // already begun.
         this.destroyCalled = true;
         this.exiting = true;
         this.musicPlayer.stop();
         // Called from run itself for an exit through phase 4, the thread does not wait for itself.
         if(this.gameThread != null && this.gameThread != Thread.currentThread()) {
            try {
               this.gameThread.join();
               this.gameThread = null;
            } catch(InterruptedException e) {
               ;
            }
         }

         this.onExit();
         this.onDestroy();
         // Scenes are torn down only after the thread has ended, so no loop pass can touch them
         // during shutdown.
         this.effectsScreen.stop();
         this.releaseResources();
      } catch(Throwable e) {
         ;
      }

   }

   /**
   * Main rendering loop that coordinates the active scenes and timers.
   */
   public void run() {
      try {
         do {
            // Checked at the top of every pass; a pause or exit ends the thread rather than
            // waiting inside it.
            if(this.exiting || this.paused) {
               // An exit requested through phase 4 has had no destroyApp call, so the MIDlet
               // runs the same shutdown and reports itself destroyed.
               if(this.exiting && !this.destroyCalled) {
                  // Leaving the screen on purpose, so its hide does not pause this thread.
                  this.canvas.setActive(false);
                  this.destroyApp(true);
                  this.notifyDestroyed();
               }

               return;
            }

            // Measured on every pass, so totalTime and the average stay current in both modes.
            int frameTime = this.measureFrameTime();
            this.currentScreen = this.selectCurrentScreen();
            if(this.currentScreen != null) {
               this.currentScreen.tick();
               // The tick may change the phase; selecting again afterwards lets a new scene start
               // on this same pass.
               SceneListener nextScreen = this.selectCurrentScreen();
               if(this.currentScreen != nextScreen) {
                  if(nextScreen != null) {
                     nextScreen.startGame();
                     this.resetTiming();
                     // The effects scene is started only when it is entered from the menu scene.
                     if(nextScreen == this.effectsScreen && this.currentScreen == this.menuScreen) {
                        this.effectsScreen.start();
                     }
                  }

                  this.currentScreen = nextScreen;
               } else if(this.currentScreen == this.menuScreen) {
                  // While the menu stays current, its music setting is re-read on each pass.
                  this.refreshMusicSetting();
               }

               // A tick may have caused a pause or exit; the check at the top of the loop then
               // ends the thread.
               if(this.exiting || this.paused) {
                  continue;
               }

               // Runs for every scene except this object, passing the average frame time and the
               // running total.
               if(this.currentScreen != this) {
                  this.updateOverview(frameTime, this.totalTime);
               }

               // update runs only if a paint has completed since its last call, pacing updates
               // to drawn frames.
               if(this.updatePending) {
                  this.currentScreen.update(frameTime, this.totalTime);
                  this.updatePending = false;
               }

               this.repaintNow();
            } else if(this.menuActive) {
               // updateStates returns false on the pass that ends the intro, and that pass skips
               // the repaint.
               boolean shouldRepaint = this.updateStates(frameTime, this.totalTime);
               if(!this.exiting && !this.paused && shouldRepaint) {
                  this.repaintNow();
               }
            }

            // A frame of at least 40 ms keeps the averaged frame time above 0 on a fast host.
            Thread.sleep(40);
         } while(true);
      } catch(Throwable e) {
         ;
      }
   }

   public void repaintNow() {
      // serviceRepaints blocks until the pending repaint is done, so the frame is drawn while
      // painting is true and before this method returns.
      this.painting = true;
      Canvas screen = (Canvas)this.canvas;
      screen.repaint();
      screen.serviceRepaints();
      this.painting = false;
   }

   public void paint(Graphics g) {
      if(this.painting) {
         if(this.currentScreen != null) {
            // A pending full redraw is drawn by the subclass first and then cleared, and the menu
            // is marked dirty.
            if(this.currentScreen != this && GameProgress.redrawPending) {
               this.paintBackground(g);
               GameProgress.redrawPending = false;
               GameProgress.menuDirty = true;
            }

            this.currentScreen.paint(g, this.fullRepaint);
         } else if(this.menuActive) {
            this.renderState(g);
         }

         // Any frame drawn, in either mode, allows the next update call.
         this.updatePending = true;
      }
   }

   public void keyPressed(int keyCode) {
      // Keys go to the current scene as a key code plus a game action, or in menu mode to
      // handleKeyEvent; releases and repeats are ignored in menu mode.
      if(this.currentScreen != null) {
         this.currentScreen.onKeyPressed(keyCode, this.canvas.getGameAction(keyCode));
      } else if(this.menuActive) {
         this.handleKeyEvent(keyCode, this.canvas.getGameAction(keyCode));
      }

   }

   public void keyReleased(int keyCode) {
      if(this.currentScreen != null) {
         this.currentScreen.onKeyReleased(keyCode, this.canvas.getGameAction(keyCode));
      } else if(this.menuActive) {
         ;
      }

   }

   public void keyRepeated(int keyCode) {
      if(this.currentScreen != null) {
         this.currentScreen.onKeyRepeated(keyCode, this.canvas.getGameAction(keyCode));
      } else if(this.menuActive) {
         ;
      }

   }

   public void commandAction(Command command, Displayable displayable) {
      if(this.currentScreen != null) {
         this.currentScreen.onCommand(command);
      } else if(this.menuActive) {
         // In menu mode commands are only stored; updateStates acts on them during the next pass.
         this.lastCommand = command;
      }

   }

   protected abstract void initialize();

   protected abstract void loadOpenLevels();

   protected abstract void showMenu();

   protected abstract void pauseGame();

   protected abstract void onDestroy();

   protected abstract void onInit();

   protected abstract void onExit();

   protected abstract void loadImages();

   protected abstract void releaseImages();

   protected abstract boolean updateIntro(int frameTime, int totalTime);

   protected abstract void paintIntro(Graphics g);

   protected abstract void paintBackground(Graphics g);

   protected abstract void updateOverview(int frameTime, int totalTime);

   protected abstract void refreshMusicSetting();

   public abstract int[] getLevels();

   public abstract void onKeyPressed(int keyCode, int action);

   private void loadResources() {
      this.loadImages();
   }

   private void unloadResources() {
      this.releaseImages();
   }

   /**
    * Maps hardware key actions for the language selection and title screens.
    *
    * @param keyCode raw key code reported by the device.
    * @param action game-defined action derived from the key code.
    */
   private void handleKeyEvent(int keyCode, int action) {
      // Only states 1 and 3 react to keys; the sound prompt in state 2 is answered by commands
      // alone.
      switch(this.gameState) {
      case 1: {
            // Key 8 or game action DOWN falls through to the forward move below; key 2 or UP moves
            // back; key 5 or FIRE acts as the OK command.
            if(keyCode != Canvas.KEY_NUM8 && action != Canvas.DOWN) {
               if(keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) {
                  if(this.languageIndex > 0) {
                     // GameProgress.selectedIndex, the Dialog selection and languageIndex move
                     // together and stop at the first and last entries.
                     GameProgress.selectedIndex = GameProgress.selectedIndex - 1;
                     Dialog.moveSelection(-1);
                     --this.languageIndex;
                  }
                  break;
               }

               if(keyCode != Canvas.KEY_NUM5 && action != Canvas.FIRE) {
                  break;
               }

               this.lastCommand = this.okCommand;
               break;
            }

            if(this.languageIndex < this.languageCount - 1) {
               GameProgress.selectedIndex = GameProgress.selectedIndex + 1;
               Dialog.moveSelection(1);
               ++this.languageIndex;
            }
            break;
         }
      case 3: {
            // During the subclass intro, keys go to its onKeyPressed.
            this.onKeyPressed(keyCode, action);
            break;
         }
      }

   }

   /**
    * Performs one menu-mode step and returns whether the loop should repaint afterwards.
    */
   private boolean updateStates(int localTime, int gameTime) {
      boolean status = true;
      switch(this.gameState) {
      case -1: {
            this.loadResources();
            this.gameState = 1;
            // Recurses once so the language step runs on the same pass that loads the images.
            status = this.updateStates(localTime, gameTime);
            break;
         }
      case 1: {
            // The language list appears only on a first run, when the settings store was empty;
            // otherwise the sound prompt comes next.
            if(!GameProgress.firstRun) {
               this.gameState = 2;
            } else if(!this.languageListBuilt) {
               String[] languageNames = StringTable.readLanguages();
               this.languageCount = languageNames.length;
               this.languageIndex = StringTable.findLocale();
               this.okCommand = new Command(StringTable.getString(69), Command.OK, 1);
               this.canvas.addOption(this.okCommand, null);
               Dialog.openList(languageNames.length, null, -1, 1, 0, 0, screenWidth, screenHeight);

               int locale;
               for(locale = 0; locale < languageNames.length; ++locale) {
                  Dialog.setItem(locale, null, languageNames[locale], 0);
               }

               // When findLocale returns -1, the first language is selected.
               if(this.languageIndex == -1) {
                  this.languageIndex = 0;
               }

               GameProgress.selectedIndex = this.languageIndex;
               this.languageListBuilt = true;
            } else if(this.lastCommand != null) {
               if(this.lastCommand == this.okCommand) {
                  // The chosen language's strings are loaded before the sound prompt fetches its
                  // labels.
                  StringTable.loadBlock(this.languageIndex);
                  Dialog.close();
                  this.canvas.removeOption(this.okCommand);
                  this.okCommand = null;
                  this.gameState = 2;
               }

               this.lastCommand = null;
            }
            break;
         }
      case 2: {
            // The prompt is built once; later passes only wait for OK or back.
            if(!this.optionsBuilt) {
               this.okCommand = new Command(StringTable.getString(73), Command.OK, 1);
               this.backCommand = new Command(StringTable.getString(74), Command.CANCEL, 1);
               this.canvas.addOption(this.okCommand, null);
               this.canvas.addOption(this.backCommand, null);
               Dialog.openImage(StringTable.createImage(0, "r"), -1, 1, 0, 0, screenWidth, screenHeight);
               Dialog.setText(StringTable.getString(75));
               GameProgress.menuDirty = true;
               this.optionsBuilt = true;
            } else if(this.lastCommand != null) {
               if(this.lastCommand == this.okCommand) {
                  // OK stores setting 11 as 0 (music on) and back stores 1 (music off); both are
                  // written through to the settings store.
                  GameProgress.saveSetting(11, 0);
                  if(this.musicPlayer != null) {
                     this.musicPlayer.setEnabled(true);
                  }
               } else if(this.lastCommand == this.backCommand) {
                  GameProgress.saveSetting(11, 1);
                  if(this.musicPlayer != null) {
                     this.musicPlayer.setEnabled(false);
                  }
               }

               Dialog.close();
               this.canvas.removeOption(this.okCommand);
               this.canvas.removeOption(this.backCommand);
               this.okCommand = null;
               this.backCommand = null;
               this.gameState = 3;
               // Clearing firstRun keeps the language list from coming back during this run.
               GameProgress.firstRun = false;
            }
            break;
         }
      case 3: {
            // When the intro ends, images are released and menu mode is left; from the next pass
            // on, the phase chooses the scene.
            if(!this.updateIntro(localTime, gameTime)) {
               this.unloadResources();
               this.gameState = -1;
               this.menuActive = false;
               status = false;
            }
            break;
         }
      }

      return status;
   }

   private void renderState(Graphics g) {
      switch(this.gameState) {
      case 1: {
            // The language list requests a full redraw on every paint.
            GameProgress.redrawPending = true;
            GameProgress.menuDirty = true;
            Dialog.paint(g);
            break;
         }
      case 2: {
            Dialog.paint(g);
            break;
         }
      case 3: {
            this.paintIntro(g);
         }
      }

   }

   /**
    * Resets the frame timing buffers.
    */
   protected void resetTiming() {
      this.totalTime = 0;
      this.lastFrameTime = System.currentTimeMillis();
      this.timingIndex = 0;

      for(int i = 0; i < 8; ++i) {
         // Seeding every slot with 40 ms makes the first average 320 >> 3 = 40 instead of starting
         // from zero.
         this.frameTimes[i] = 40;
      }

      this.frameTimeSum = 320;
   }

   // Returns the average duration of the last eight frames, each capped at 500 ms.
   private int measureFrameTime() {
      // Example: from the seeded state, a 600 ms gap adds 600 to totalTime but only 500 to the
      // ring, so the budget becomes 320 - 40 + 500 = 780 and the result is 780 >> 3 = 97.
      long now = System.currentTimeMillis();
      int delta = (int)(now - this.lastFrameTime);
      this.totalTime += delta;
      this.lastFrameTime = now;
      if(delta > 500) {
         delta = 500;
      }

      this.frameTimeSum -= this.frameTimes[this.timingIndex];
      this.frameTimeSum += delta;
      this.frameTimes[this.timingIndex] = delta;
      // Masking with 7 wraps the index from 7 back to 0.
      this.timingIndex = this.timingIndex + 1 & 7;
      return this.frameTimeSum >> 3;
   }

   /**
    * Maps the GameProgress phase to a scene: 0 is the menu, 1 this object and 2 the effects scene.
    * Phase 4 sets exiting and returns null, so the next check ends the loop; any other phase keeps
    * the current scene.
    */
   private SceneListener selectCurrentScreen() {
      if(this.menuActive) {
         return null;
      } else {
         switch(GameProgress.getPhase()) {
         case 0:
            return this.menuScreen;
         case 1:
            return this;
         case 2:
            return this.effectsScreen;
         case 3:
            return this.currentScreen;
         case 4:
            this.exiting = true;
            return null;
         default:
            return this.currentScreen;
         }
      }
   }
}
