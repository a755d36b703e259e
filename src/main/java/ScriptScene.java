/*
 * Runs menu, message and text scenes described by a binary resource, building each scene's Dialog,
 * list entries and soft commands and writing choices to GameProgress settings. Input handlers only
 * set pending flags. update consumes those flags in order (build, move, fire, back), and tick
 * applies a pending phase change. loadScene reopens the resource and seeks to a scene record, but
 * leaves the record's body for buildScene to read from the same stream position on the next
 * update. All state is static, so every instance shares one scene and one host.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScriptScene implements SceneListener {
  private static final String resourcePath = "m";
  private static int[] tableValues;
  /**
   * One row per visible list entry: 0 setting id, 1 target scene, 2 action mask, 3 option count, 4
   * first text index, 5 value count, 6 first value index, 7 entry state (actions run only when it
   * is 0).
   */
  private static int[][] itemTable;
  /**
   * Option labels built as the entry label, a space and the option name, grouped per entry
   * starting at column 4.
   */
  private static String[] texts;
  /**
   * Setting id and value pairs, written out by action bit 5.
   */
  private static int[] values;
  private static int itemCount;
  private static int okTarget;
  private static int cancelTarget;
  private static int sceneType;
  private static DataInputStream dataStream;
  private static boolean pendingBuild = false;
  private static boolean fireRequested = false;
  private static boolean backRequested = false;
  /**
   * Direction queued by key presses, -1 for up and 1 for down; update consumes it and resets it to
   * 0.
   */
  private static int pendingMove;
  private static GameScreen2 host;
  private static Command[] commands;
  private static boolean pendingEffect;
  private static int effectId;

  public ScriptScene(GameScreen2 host) {
    // The static host is replaced by each new instance.
    this.host = host;
    dataStream = new DataInputStream(getClass().getResourceAsStream(resourcePath));
    tableValues = new int[10];
    // Header layout: an unsigned byte scene count, that many two-byte offsets (skipped here), then
    // ten ints, the first of which also becomes the host colour.
    int count = readValue(2);
    readValue(-count * 2);
    int firstValue = readValue(4);
    tableValues[0] = firstValue;
    host.setColor(firstValue);
    for (int i = 1; i < 10; i++) {
      tableValues[i] = readValue(4);
    }
    // One remembered selection per scene, indexed by scene number minus one.
    GameProgress.sceneSelections = new int[count];
    loadScene(1);
  }

  public int[] getTableValues() {
    return tableValues;
  }

  public void setup(int type, int count) {
    sceneType = type;
    itemCount = count;
    GameProgress.selectedIndex = 0;
  }

  public void loadScene(int index) {
    // Reopens the stream on every load because the format is only walked forward with skips, never
    // rewound; the one it replaces is closed first.
    try {
      dataStream.close();
    } catch (Exception error) {
    }
    dataStream = new DataInputStream(getClass().getResourceAsStream(resourcePath));
    // Skipping 2*index-1 bytes lands on the index-th offset after the count byte; for example,
    // index 2 skips 3 bytes and reads bytes 3-4. That short is then skipped, counted from just
    // after it, to reach the scene record.
    readValue(-(2 * index - 1));
    readValue(-readValue(3));
    sceneType = readValue(2);
    if (sceneType == 6) {
      // Type 6 is a redirect: it skips as many bytes as the named setting's value, then follows
      // the scene number stored there, so a setting value of 2 picks the third byte.
      readValue(-GameProgress.getSetting(readValue(2)));
      loadScene(readValue(2));
    } else {
      okTarget = readValue(2);
      cancelTarget = readValue(2);
      // Types 3, 4 and 5 only request phases 1, 2 and 3. Every other type also schedules
      // buildScene, which depends on the stream still being positioned just after the two targets.
      switch (sceneType) {
      case 3:
	effectId = 1;
	break;
      case 4:
	effectId = 2;
	break;
      case 5:
	effectId = 3;
	break;
      default:
	effectId = 0;
	pendingBuild = true;
	break;
      }
      // The phase change waits for tick and is not queued when the phase already matches.
      if (GameProgress.getPhase() != effectId) {
	pendingEffect = true;
      }
      GameProgress.currentScene = index;
    }
    // The outgoing scene's soft commands are removed from the host; buildScene adds the new ones.
    if (commands != null) {
      for (int i = 0; i < commands.length; i++) {
	if (commands[i] != null) {
	  host.removeOption(commands[i]);
	}
      }
    }
    commands = null;
  }

  private void buildScene() {
    int firstValue = readValue(2);
    int layout = readValue(3);
    itemTable = new int[1][8];
    // Type 2 records hold only a colour byte and a string id; other types continue with an image,
    // commands and a body.
    if (sceneType != 2) {
      Image image = StringTable.createImage(readValue(3), "r");
      int commandCount = readValue(2);
      commands = new Command[commandCount];
      for (int i = 0; i < commandCount; i++) {
	// Each command is a string id followed by a one-byte command type, which later decides the
	// side addOption puts it on.
	commands[i] = new Command(StringTable.getString(readValue(3)), readValue(2), 1);
      }
      if (sceneType == 1) {
	int messageId = readValue(3);
	itemTable[0][7] = 0;
	itemTable[0][1] = okTarget;
	itemTable[0][2] = readValue(2);
	int valueCount = readValue(2);
	itemTable[0][5] = valueCount;
	values = new int[valueCount * 2];
	for (int i = 0; i < valueCount; i++) {
	  values[i] = readValue(2);
	}
	Dialog.openImage(image, layout, firstValue, 0, 0, -1, -1);
	Dialog.setText(StringTable.getString(messageId));
      } else {
	itemCount = 0;
	// Scene 2 lists the strings from StringTable.readLanguages instead of stream entries and
	// starts on the selection held in setting 14.
	if (GameProgress.currentScene == 2) {
	  String[] ss = StringTable.readLanguages();
	  Dialog.openList(ss.length, image, layout, firstValue, 0, 0, -1, -1);
	  for (int i = 0; i < ss.length; i++) {
	    Dialog.setItem(i, null, ss[i], 0);
	    itemCount++;
	  }
	  GameProgress.selectedIndex = GameProgress.getSetting(14);
	} else {
	  int itemTotal = readValue(2);
	  Dialog.openList(itemTotal, image, layout, firstValue, 0, 0, -1, -1);
	  itemTable = new int[itemTotal][8];
	  texts = new String[readValue(2)];
	  values = new int[readValue(2) * 2];
	  int textIndex = 0;
	  int valueIndex = 0;
	  for (int i = 0; i < itemTotal; i++) {
	    int entryId = readValue(2);
	    int entryType = readValue(2);
	    // A nonzero stored type is replaced by the entry's progress value; state 1 hides the
	    // entry, which then takes no row and does not advance itemCount.
	    if (entryType != 0) {
	      entryType = GameProgress.getProgress(entryId);
	    }
	    itemTable[itemCount][7] = entryType;
	    if (entryType != 1) {
	      itemTable[itemCount][0] = entryId;
	      String label = StringTable.getString(readValue(3));
	      Image icon = StringTable.createImage(readValue(3), "r");
	      itemTable[itemCount][1] = readValue(2);
	      itemTable[itemCount][2] = readValue(2);
	      int subCount = readValue(2);
	      itemTable[itemCount][3] = subCount;
	      itemTable[itemCount][4] = textIndex;
	      if (subCount > 0) {
		// The row shows the option matching the current setting: label A with options x and y and
		// setting 1 shows texts[start + 1], "A y".
		int textStart = textIndex + GameProgress.getSetting(entryId);
		for (int j = 0; j < subCount; j++) {
		  texts[textIndex] = new StringBuffer().append(label).append(" ").append(StringTable.getString(readValue(3))).toString();
		  textIndex++;
		}
		label = texts[textStart];
	      }
	      int valueTotal = readValue(2);
	      itemTable[itemCount][5] = valueTotal;
	      itemTable[itemCount][6] = valueIndex;
	      if (valueTotal > 0) {
		for (int j = 0; j < valueTotal; j++) {
		  values[valueIndex] = readValue(2);
		  valueIndex++;
		}
	      }
	      Dialog.setItem(itemCount, icon, label, entryType);
	      itemCount++;
	    } else {
	      // Hidden entries skip their fixed 6 bytes (label and icon shorts, target and mask
	      // bytes), then their option shorts and value bytes, so the stream stays aligned with the
	      // next entry.
	      readValue(-6);
	      readValue(-readValue(2) * 2);
	      readValue(-readValue(2));
	    }
	  }
	}
      }
      // Restores this scene's last selection; runActions bit 0 resets the target scene's entry to
      // 0.
      GameProgress.selectedIndex = GameProgress.sceneSelections[GameProgress.currentScene - 1];
      for (int i = 0; i < commandCount; i++) {
	host.addOption(commands[i], null);
      }
      Dialog.moveSelection(0);
    } else {
      Dialog.open(14, 14, 100, 100, 255, firstValue, -1);
      Dialog.setText(StringTable.getString(layout));
    }
  }

  private void runActions(int mask) {
    // Walks the bits from 7 down, subtracting each set bit, so masks are expected in 0..255.
    // Higher bits run first: mask 37 does bit 5 (write values), then bit 2 (cycle), then bit 0
    // (navigate), so settings are written before loadScene switches scenes. Bits 3, 4, 6 and 7 are
    // consumed with no action.
    for (int bit = 7; bit >= 0; bit--) {
      int bitValue = 1;
      for (int shift = 0; shift < bit; shift++) {
	bitValue <<= 1;
      }
      if (mask >= bitValue) {
	switch (bit) {
	case 0:
	  int target = itemTable[GameProgress.selectedIndex][1];
	  GameProgress.sceneSelections[target - 1] = 0;
	  loadScene(target);
	  break;
	case 1:
	  effectId = 4;
	  pendingEffect = true;
	  break;
	case 2:
	  // Cycles the entry's setting modulo its option count, so 2 of 3 wraps to 0, then relabels
	  // that row.
	  int next = (GameProgress.getSetting(itemTable[GameProgress.selectedIndex][0]) + 1) % itemTable[GameProgress.selectedIndex][3];
	  GameProgress.saveSetting(itemTable[GameProgress.selectedIndex][0], next);
	  Dialog.setItem(GameProgress.selectedIndex, null, texts[itemTable[GameProgress.selectedIndex][4] + next], 0);
	  Dialog.moveSelection(0);
	  break;
	case 5:
	  int count = itemTable[GameProgress.selectedIndex][5];
	  int start = itemTable[GameProgress.selectedIndex][6];
	  for (int j = 0; j < count; j += 2) {
	    GameProgress.saveSetting(values[start + j], values[start + j + 1]);
	  }
	  break;
	}
	mask -= bitValue;
      }
    }
  }
  
  public void selectOption(int option) {
    // The phase is reset to 0 before navigating; option 1 follows the OK target and option 2 the
    // cancel target, while any other value only resets the phase.
    GameProgress.setPhase(0);
    switch(option) {
    case 1:
      loadScene(okTarget);
      break;
    case 2:
      loadScene(cancelTarget);
      break;
    default:
      break;
    }
  }
  
  public void tick() {
    if (pendingEffect) {
      GameProgress.setPhase(effectId);
      pendingEffect = false;
    }
  }

  public void startGame() { }

  public void update(int frameTime, int totalTime) {
    if (pendingBuild) {
      buildScene();
      pendingBuild = false;
    }
    if (pendingMove != 0) {
      if (sceneType == 0) {
	// List scenes keep the selection within 0..itemCount-1 and remember the new index for this
	// scene.
	if (GameProgress.selectedIndex + pendingMove >= 0 && GameProgress.selectedIndex + pendingMove < itemCount) {
	  GameProgress.selectedIndex += pendingMove;
	  Dialog.moveSelection(pendingMove);
	  GameProgress.sceneSelections[GameProgress.currentScene - 1] = GameProgress.selectedIndex;
	}
      } else if (sceneType == 2) {
	// In text scenes, a down press at the end closes the dialog and leaves through the cancel
	// target.
	if (pendingMove == 1 && Dialog.isAtEnd()) {
	  Dialog.close();
	  loadScene(cancelTarget);
	} else {
	  Dialog.moveSelection(pendingMove);
	}
      } else {
	Dialog.moveSelection(pendingMove);
      }
      pendingMove = 0;
    }
    if (fireRequested) {
      fireRequested = false;
      if (sceneType == 2) {
	Dialog.close();
	loadScene(cancelTarget);
      } else if (GameProgress.currentScene == 2) {
	// In scene 2, firing passes the selected row to StringTable.loadBlock, then closes the dialog
	// and moves to the OK target.
	StringTable.loadBlock(GameProgress.selectedIndex);
	Dialog.close();
	loadScene(okTarget);
      } else if (itemTable[GameProgress.selectedIndex][7] == 0) {
	runActions(itemTable[GameProgress.selectedIndex][2]);
      }
    }
    if (backRequested) {
      loadScene(cancelTarget);
      backRequested = false;
    }
  }

  public void paint(Graphics graphics, boolean fullRepaint) {
    Dialog.paint(graphics);
  }

  public void onKeyPressed(int keyCode, int gameAction) {
    if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
      pendingMove = -1;
    } else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
      pendingMove = 1;
    } else if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
      fireRequested = true;
    }
  }

  public void onKeyReleased(int keyCode, int gameAction) { }

  public void onKeyRepeated(int keyCode, int gameAction) { }

  public void onCommand(Command command) {
    switch (command.getCommandType()) {
    case Command.BACK:
    case Command.CANCEL:
      // Back only leaves list and message scenes; other types ignore it.
      if (sceneType == 0 || sceneType == 1) {
	backRequested = true;
      }
      break;
    case Command.OK:
      fireRequested = true;
      break;
    case Command.EXIT:
      // EXIT runs mask 2 (bit 1), which queues phase 4 for tick.
      runActions(2);
      break;
    default:
      break;
    }
  }
  
  // a negative kind skips that many bytes instead of reading
  private static int readValue(int kind) {
    // Read errors are swallowed and return 0, so a truncated resource reads as zeros.
    int value = 0;
    try {
      switch (kind) {
      case 1:
	value = dataStream.readByte();
	break;
      case 2:
	value = dataStream.readUnsignedByte();
	break;
      case 3:
	value = dataStream.readShort();
	break;
      case 4:
	value = dataStream.readInt();
	break;
      default:
	dataStream.skipBytes(-kind);
	break;
      }
    } catch (Exception error) {
    }
    return value;
  }
}
