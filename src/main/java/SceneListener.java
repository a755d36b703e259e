/*
 * GameMIDlet's loop calls tick on the current scene each pass, startGame when it becomes current,
 * onKeyDown after each drawn frame and paint inside repaintNow; keys arrive as a key code plus a
 * game action.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Callback interface that reacts to input, ticks, and presentation events.
 */
public abstract interface SceneListener {
   public abstract void tick();
   public abstract void startGame();
   public abstract void onKeyDown(int key, int localTime);
   public abstract void paint(Graphics g, boolean aa);
   public abstract void pointerPressed(int key, int gameAction);
   public abstract void pointerReleased(int key, int gameAction);
   public abstract void pointerDragged(int key, int gameAction);
   public abstract void onCommand(Command cmd);
}
