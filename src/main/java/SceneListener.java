/*
 * GameMIDlet's loop calls tick on the current scene each pass, startGame when it becomes current,
 * update after each drawn frame and paint inside repaintNow; keys arrive as a key code plus a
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
   public abstract void update(int frameTime, int totalTime);
   public abstract void paint(Graphics g, boolean fullRepaint);
   public abstract void onKeyPressed(int keyCode, int gameAction);
   public abstract void onKeyReleased(int keyCode, int gameAction);
   public abstract void onKeyRepeated(int keyCode, int gameAction);
   public abstract void onCommand(Command cmd);
}
