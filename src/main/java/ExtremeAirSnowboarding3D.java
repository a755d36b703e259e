/*
 * Runs the game's intro sequence and then hands control to a GameStage. While the base class has
 * the menu active, updateIntro steps through two timed screens and a stepwise loading phase, which
 * paintIntro draws as a progress bar; returning false from updateIntro ends the intro. After that
 * the base loop calls the SceneListener methods here, which forward input, updates and drawing to
 * levelGame. pendingAction queues a switch to a menu option, and tick carries it out. Setting 11
 * in GameProgress decides whether music plays.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ExtremeAirSnowboarding3D extends GameMIDlet implements SceneListener
{
    /**
     * Intro phase: -1 before the first update, 0 and 1 for the two timed screens, 2 while loading,
     * and 3 once loading has completed and input goes to levelGame.
     */
    private int state = -1;
    /**
     * Absolute deadline, in the globTime clock, for the current timed screen.
     */
    private int stateTimer = -1;
    /**
     * Set by any key press before state 3 so the player can cut a timed screen short; it is
     * cleared on each transition, so one press skips only one screen.
     */
    private boolean skipRequested = false;
    private Image splashImage = null;
    private Image loadingImage = null;
    private Image bannerImage = null;
    private Image barImage = null;
    private GameStage levelGame;
    private boolean finished = false;
    /**
     * Action for tick to run on its next call: 2 leaves the level for menu option 2, 1 leaves it
     * for menu option 1, and 0 does nothing; tick always clears it.
     */
    private int pendingAction = 0;
    private Command menuCommand = null;
    private Image menuIcon = null;
    private int[] rgbColor = { 255, 255, 255 };
    private boolean musicOn = true;
    private boolean sfxOn = true;
    private boolean hudVisible = true;
    /**
     * Number of levelGame.load calls that have returned false so far; it is passed back in so
     * loading resumes at the next step, and it sizes the progress bar.
     */
    private int progressStep = 0;
    static final int[] levelTitles = { 82 };
    /**
     * Static so it survives scene switches; tick and pauseGame check it so the level is paused at
     * most once per startGame.
     */
    private static boolean levelPaused = false;

    protected void initialize() {
    }

    /**
     * Fills progress keys 27 to 36 with the open state of ten levels, read from record 1 of the
     * OpenLevels store. If that record can't be read, it writes a default of 2 for every level
     * instead, and closeStores flushes the buffer to the store. Any I/O error is swallowed,
     * leaving unread entries at 0, and EventSounds is initialised with whatever the array holds.
     */
    protected void loadOpenLevels() {
        GameProgress.setProgress(17, 1);
        byte[] levels = new byte[10];
        try {
            DataInputStream dis = GameProgress.openForRead("OpenLevels", 1);
            if (dis != null) {
                for (int i = 0; i < 10; ++i) {
                    levels[i] = dis.readByte();
                    GameProgress.setProgress(27 + i, levels[i]);
                }
            }
            else {
                DataOutputStream dos = GameProgress.openForWrite("OpenLevels", 1);
                for (int j = 0; j < 10; ++j) {
                    levels[j] = 2;
                    dos.writeByte(2);
                    GameProgress.setProgress(27 + j, 2);
                }
            }
            GameProgress.closeStores();
        }
        catch (Exception ex) {}
        EventSounds.init(levels, this.effectsScreen);
    }

    protected void showMenu() {
        GameMIDlet.getInstance().musicPlayer.play(23, -1);
    }

    /**
     * Called by the base class on pause. The first time after a game start it pauses the level and
     * queues action 2, so the next tick opens menu option 2; later calls only clear the queued
     * action.
     */
    protected void pauseGame() {
        if (!ExtremeAirSnowboarding3D.levelPaused) {
            this.levelGame.pause();
            ExtremeAirSnowboarding3D.levelPaused = true;
            this.pendingAction = 2;
        }
        else {
            this.pendingAction = 0;
        }
    }

    protected void onDestroy() {
    }

    protected void onInit() {
    }

    protected void onExit() {
    }

    /**
     * The three intro images and the banner are loaded by string-table index. The two timed-screen
     * images are dropped when loading begins, and releaseImages drops the bar image.
     */
    protected void loadImages() {
        this.splashImage = StringTable.createImage(4, "r");
        this.loadingImage = StringTable.createImage(5, "r");
        this.barImage = StringTable.createImage(2, "r");
        this.musicPlayer.setVolume(21);
        this.musicPlayer.setVolume(23);
        this.musicPlayer.setVolume(22);
        this.musicPlayer.setVolume(25);
        this.musicPlayer.setVolume(24);
        this.bannerImage = StringTable.createImage(6, "r");
    }

    protected void releaseImages() {
        this.barImage = null;
    }

    /**
     * Advances the intro once per loop pass and returns false only on the pass where loading
     * completes, which makes the base class leave menu mode. Example: a first call at globTime
     * 1000 sets a deadline of 3000; a call at 3001 moves to state 1 with a deadline of 8001; a
     * later call, or a key press, moves to loading.
     */
    protected boolean updateIntro(final int localTime, final int globTime) {
        boolean r = true;
        if (this.state == -1) {
            this.stateTimer = globTime + 2000;
            this.state = 0;
            this.levelGame = new GameStage();
        }
        // The deadline and the skip flag are re-armed before the state 1 check below, so the same
        // call can't fall straight through to loading.
        if (this.state == 0 && (this.stateTimer < globTime || this.skipRequested)) {
            this.stateTimer = globTime + 5000;
            this.state = 1;
            this.skipRequested = false;
            // Setting 11 equal to 0 means music is on, matching the answer stored by the base
            // class's sound prompt.
            if (GameProgress.getSetting(11) == 0) {
                this.musicPlayer.play(21, -1);
            }
        }
        if (this.state == 1) {
            if (this.stateTimer < globTime || this.skipRequested) {
                this.state = 2;
                this.skipRequested = false;
            }
        }
        else if (this.state == 2) {
            // The timed-screen images are no longer drawn, so they are released and a collection
            // is requested before each loading step.
            this.splashImage = null;
            this.loadingImage = null;
            System.gc();
            if (!this.finished) {
                // load returns false while loading is unfinished; each false bumps progressStep,
                // so the next pass asks for the following step and the bar grows.
                if (!this.levelGame.load(this.progressStep)) {
                    ++this.progressStep;
                }
                else {
                    this.finished = true;
                    r = false;
                    this.skipRequested = false;
                    this.state = 3;
                }
            }
        }
        return r;
    }

    /**
     * Draws the intro screen for the current state across the full screen; states -1 and 3 draw
     * nothing here.
     */
    protected void paintIntro(final Graphics g) {
        if (this.state == 0) {
            g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            g.setColor(16777215);
            g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            if (this.splashImage != null) {
                // Anchor 3 is HCENTER | VCENTER, centring the image on the screen midpoint; anchor
                // 20 below is TOP | LEFT.
                g.drawImage(this.splashImage, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        else if (this.state == 1) {
            g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            if (this.loadingImage != null) {
                g.drawImage(this.loadingImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
        else if (this.state == 2) {
            g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            g.setColor(7257558);
            g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            if (this.barImage != null) {
                g.drawImage(this.barImage, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                final int height = this.barImage.getHeight();
                final int width = this.barImage.getWidth();
                g.setColor(16777215);
                // The outline and the fill sit just below the bar image, as wide as that image and
                // 5 pixels high.
                g.drawRect((GameMIDlet.screenWidth >> 1) - (width >> 1), (GameMIDlet.screenHeight >> 1) + height, width, 5);
                // The fill grows by a tenth of the image width per step: with a 100-pixel image
                // and progressStep 4 it is 5 * 100 / 10 = 50 pixels.
                g.fillRect((GameMIDlet.screenWidth >> 1) - (width >> 1), (GameMIDlet.screenHeight >> 1) + height, (this.progressStep + 1) * width / 10, 5);
            }
        }
    }

    /**
     * The base loop calls this only after a paint has completed, so levelGame advances at most
     * once per drawn frame.
     */
    public void update(final int frameTime, final int totalTime) {
        this.levelGame.update(frameTime);
    }

    /**
     * Runs on every loop pass while the menu scene is current and re-reads setting 11. Track 23
     * restarts only when music goes from off to on, so turning music on in the menu takes effect
     * at once.
     */
    protected void refreshMusicSetting() {
        final boolean oldState = this.musicOn;
        if (GameProgress.getSetting(11) == 0) {
            this.musicOn = true;
        }
        else {
            this.musicOn = false;
        }
        this.musicPlayer.setEnabled(this.musicOn);
        if (!oldState && this.musicOn) {
            this.musicPlayer.play(23, -1);
        }
    }

    public void startGame() {
        // The icon is loaded on the first start and reused for every later one.
        if (this.menuCommand == null) {
            this.menuIcon = StringTable.createImage(3, "r");
            this.menuCommand = new Command(StringTable.getString(71), Command.BACK, 1);
        }
        // Setting 18 is outside the persisted part of the settings table, so it only holds a value
        // set during this run. When it is 1, the last saved dialog image and text are reopened
        // instead of resetting the level.
        if (GameProgress.getSetting(18) == 1) {
            if (Dialog.hasSavedImage) {
                Dialog.openImage(Dialog.savedImage, Dialog.savedSelection, Dialog.savedMode, Dialog.savedX, Dialog.savedY, Dialog.savedWidth, Dialog.savedHeight);
                Dialog.setText(Dialog.savedText);
            }
        }
        else {
            this.levelGame.reset();
        }
        this.musicPlayer.play(22, -1);
        this.levelGame.resume();
        // Re-arms the one-time pause done by tick and pauseGame.
        ExtremeAirSnowboarding3D.levelPaused = false;
        // A fresh command with an empty label is made on each start; onCommand and tick compare
        // against this instance, so it must be the one added to the canvas.
        this.menuCommand = new Command("", Command.BACK, 1);
        this.canvas.addOption(this.menuCommand, this.menuIcon);
        EventSounds.reset();
        // Key 17 stays 0 while a level is in progress; tick and loadOpenLevels set it back to 1.
        GameProgress.setProgress(17, 0);
    }

    public void tick() {
        // A finished level queues action 2, overriding any other action queued for this pass.
        if (this.levelGame.isFinished()) {
            GameProgress.setProgress(17, 1);
            this.pendingAction = 2;
        }
        switch (this.pendingAction) {
            case 1: {
                this.canvas.removeOption(this.menuCommand);
                this.menuScreen.selectOption(1);
                break;
            }
            case 2: {
                // Pauses the level only if nothing has paused it since the last startGame.
                if (!ExtremeAirSnowboarding3D.levelPaused) {
                    this.levelGame.pause();
                    ExtremeAirSnowboarding3D.levelPaused = true;
                }
                this.canvas.removeOption(this.menuCommand);
                this.menuScreen.selectOption(2);
                GameMIDlet.getInstance().musicPlayer.play(23, -1);
                break;
            }
        }
        // Cleared after every pass so each queued action runs once.
        this.pendingAction = 0;
    }

    public void paint(final Graphics g, final boolean fullRepaint) {
        this.levelGame.render(g);
    }

    /**
     * Before state 3 any press only requests a skip; after it, the key code and game action go to
     * levelGame.
     */
    public void onKeyPressed(final int keyCode, final int action) {
        if (this.state == 3) {
            this.levelGame.keyPressed(keyCode, action);
        }
        else {
            this.skipRequested = true;
        }
    }

    public void onKeyReleased(final int keyCode, final int action) {
        // Key releases reach the level only after the intro has finished.
        if (this.state == 3) {
            this.levelGame.keyReleased(keyCode, action);
        }
    }

    public void onKeyRepeated(final int keyCode, final int action) {
    }

    public void onCommand(final Command cmd) {
        // The menu command only queues action 2; the scene switch is left to tick in the loop.
        if (cmd == this.menuCommand) {
            this.pendingAction = 2;
        }
    }

    public int[] getLevels() {
        // Returns the same shared array on every call.
        return ExtremeAirSnowboarding3D.levelTitles;
    }

    /**
     * Called on each loop pass while another scene is current. It passes the averaged frame time
     * to levelGame.updateOverview and asks for a full redraw before the next paint.
     */
    protected void updateOverview(final int frameTime, final int totalTime) {
        GameProgress.redrawPending = true;
        this.levelGame.updateOverview(frameTime);
    }

    /**
     * Runs only when a redraw is pending. It fills the screen, draws the banner at the bottom-left
     * corner (anchor 36 is BOTTOM | LEFT) and then the track, and finally clears the flag and
     * marks the menu dirty.
     */
    protected void paintBackground(final Graphics g) {
        if (GameProgress.redrawPending) {
            g.setColor(7257558);
            g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            g.drawImage(this.bannerImage, 0, GameMIDlet.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            this.levelGame.drawOverview(g);
            GameProgress.redrawPending = false;
            GameProgress.menuDirty = true;
        }
    }

}
