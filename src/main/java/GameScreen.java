/*
 * Full-screen canvas that passes painting, key presses and visibility changes to the attached
 * GameMIDlet, then draws up to two soft command labels over the game's frame. attachGame must run
 * before any callback, because every callback uses the midlet. Key codes -6 and -7 trigger the
 * stored left and right commands and never reach the game. setActive arms one-shot flags, so
 * switching to or away from this canvas does not also pause or resume the game.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements GameScreen2 {
  /**
   * Null until attachGame; every callback dereferences it, and any failure inside a callback is
   * swallowed.
   */
  protected GameMIDlet midlet = null;
  /**
   * One-shot flags set by setActive; the next matching notify clears its flag instead of calling
   * pauseApp or resumeApp.
   */
  private boolean ignoreNextShow = false;
  private boolean ignoreNextHide = false;
  /**
   * One command per side: addOption overwrites a side and removeOption clears it.
   */
  private Command leftCommand = null;
  private Command rightCommand = null;
  private Image leftIcon = null;
  private Image rightIcon = null;
  private int foreColor;
  private Font font;
  /**
   * Top y of each label, computed once in addOption from the screen height and the icon or font
   * height.
   */
  private int leftLabelY;
  private int rightLabelY;

  public GameScreen() {
    // Color -1 starts the foreground color as all bits set.
    super(false);
    setFullScreenMode(true);
    setColor(-1);
    font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
  }

  public void attachGame(GameMIDlet midlet) {
    this.midlet = midlet;
  }

  public void paint(Graphics graphics) {
    // A Throwable from the game's painting is swallowed, and drawCommands is then skipped for that
    // frame.
    try {
      midlet.paint(graphics);
      drawCommands(graphics);
    } catch(Throwable error) { }
  }

  protected void keyPressed(int keyCode) {
    try {
      // Codes -6 and -7 go only to the left and right commands; if that side has no command, the
      // press is dropped.
      if (keyCode == -6) {
	if (leftCommand != null) {
	  midlet.commandAction(leftCommand, this);
	}
      } else if (keyCode == -7) {
	if (rightCommand != null) {
	  midlet.commandAction(rightCommand, this);
	}
      } else {
	midlet.keyPressed(keyCode);
      }
    } catch (Throwable error) { }
  }

  protected void keyRepeated(int keyCode) {
    try {
      // The same two codes are filtered here, so the game never sees repeats or releases of keys
      // whose presses it never received.
      if (keyCode != -6 && keyCode != -7) {
	midlet.keyRepeated(keyCode);
      }
    } catch (Throwable error) {
    }
  }

  protected void keyReleased(int keyCode) {
    try {
      if (keyCode != -6 && keyCode != -7) {
	midlet.keyReleased(keyCode);
      }
    } catch (Throwable error) { }
  }

  protected void hideNotify() {
    try {
      if (ignoreNextHide) {
	ignoreNextHide = false;
      } else {
	midlet.pauseApp();
      }
    } catch(Throwable error) { }
  }

  protected void showNotify() {
    try {
      if (ignoreNextShow) {
	ignoreNextShow = false;
      } else {
	midlet.resumeApp();
      }
    } catch(Throwable error) { }
  }

  public void setActive(boolean active) {
    if (active) {
      // The flag is set before setCurrent so that the following showNotify consumes it rather than
      // resuming the game.
      ignoreNextShow = true;
      Display.getDisplay(midlet).setCurrent(this);
    } else {
      // Does not change the display; it only makes the next hideNotify skip pauseApp.
      ignoreNextHide = true;
    }
  }

  public void addOption(Command command, Image icon) {
    int baseY = GameMIDlet.screenHeight - 14;
    int labelY;
    if (icon == null) {
      // Centres the label vertically in a 14-pixel strip at the screen bottom. The subtraction
      // binds before the shift, so with screenHeight 320 and a 10-pixel font, baseY is 306 and
      // labelY is 306 + (4 >> 1) = 308. An item taller than 14 gets a negative offset and rises
      // above the strip.
      labelY = baseY + (14 - font.getHeight() >> 1);
    } else {
      labelY = baseY + (14 - icon.getHeight() >> 1);
    }
    // The command type picks the side; unlisted types are ignored, and a new command replaces
    // whatever that side held.
    switch (command.getCommandType()) {
    case Command.SCREEN:
    case Command.OK:
    case Command.HELP:
    case Command.ITEM:
      leftCommand = command;
      leftIcon = icon;
      leftLabelY = labelY;
      break;
    case Command.BACK:
    case Command.CANCEL:
    case Command.STOP:
    case Command.EXIT:
      rightCommand = command;
      rightIcon = icon;
      rightLabelY = labelY;
      break;
    default:
      break;
    }
  }

  public void removeOption(Command command) {
    // Clears a side by type alone, so any left-type or right-type command removes the current one
    // on that side; the stored label y is kept.
    switch (command.getCommandType()) {
    case Command.SCREEN:
    case Command.OK:
    case Command.HELP:
    case Command.ITEM:
      leftCommand = null;
      leftIcon = null;
      break;
    case Command.BACK:
    case Command.CANCEL:
    case Command.STOP:
    case Command.EXIT:
      rightCommand = null;
      rightIcon = null;
      break;
    default:
      break;
    }
  }

  public void setColor(int color) {
    foreColor = color;
  }
  
  private void drawCommands(Graphics graphics) {
    graphics.setFont(font);
    graphics.setColor(foreColor);
    if (leftCommand != null) {
      if (leftIcon != null) {
	graphics.drawImage(leftIcon, 2, leftLabelY, Graphics.TOP | Graphics.LEFT);
      } else {
	// Without an icon, the label is drawn four times in black at one-pixel offsets and then in
	// white on top, giving white text with a black outline.
	int x = 3;
	int y = leftLabelY;
	graphics.setColor(0);
	graphics.drawString(leftCommand.getLabel(), x - 1, y, Graphics.TOP | Graphics.LEFT);
	graphics.drawString(leftCommand.getLabel(), x, y - 1, Graphics.TOP | Graphics.LEFT);
	graphics.drawString(leftCommand.getLabel(), x + 1, y, Graphics.TOP | Graphics.LEFT);
	graphics.drawString(leftCommand.getLabel(), x, y + 1, Graphics.TOP | Graphics.LEFT);
	graphics.setColor(0xffffff);
	graphics.drawString(leftCommand.getLabel(), x, y, Graphics.TOP | Graphics.LEFT);
      }
    }
    if (rightCommand != null) {
      if (rightIcon != null) {
	// The right side anchors two pixels in from the right edge, so its label extends leftward.
	graphics.drawImage(rightIcon, (GameMIDlet.screenWidth - 2), rightLabelY, Graphics.TOP | Graphics.RIGHT);
      } else {
	int x = GameMIDlet.screenWidth - 2;
	int y = rightLabelY;
	graphics.setColor(0);
	graphics.drawString(rightCommand.getLabel(), x - 1, y, Graphics.TOP | Graphics.RIGHT);
	graphics.drawString(rightCommand.getLabel(), x, y - 1, Graphics.TOP | Graphics.RIGHT);
	graphics.drawString(rightCommand.getLabel(), x + 1, y, Graphics.TOP | Graphics.RIGHT);
	graphics.drawString(rightCommand.getLabel(), x, y + 1, Graphics.TOP | Graphics.RIGHT);
	graphics.setColor(0xffffff);
	graphics.drawString(rightCommand.getLabel(), x, y, Graphics.TOP | Graphics.RIGHT);
      }
    }
  }
}
