/*
 * Keeps an eight-place score table per level, stored in the "HoF" record through GameProgress and
 * shown with Dialog plus soft commands registered on the shared GameScreen2 handler. init loads or
 * creates the table, then start or submitScore sets a state code, and update rebuilds the screen
 * for that code on the next frame. Input callbacks only set state, keyPending or pendingAction,
 * and update and tick act on these later. tick ends the screen by passing 1 or 2 to
 * ScriptScene.selectOption.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class HighScoreScreen implements EffectsProvider, CommandListener {

    private Display display;
    /**
     * Indexed [row][level] with nine rows: rows 0 to 7 are the ranked entries, best first, and row
     * 8 only receives the entry insertScore pushes off the bottom, so it is never saved.
     */
    private String[][] names = null;
    private int[][] scores = null;
    private String playerName;
    private int playerScore;
    private int index;
    private int newRank;
    private GameMIDlet midlet;
    private ScriptScene screenManager;
    /**
     * Pending screen code: 5 is the level list, 2 a table, 4 the table after a submitted score,
     * and -1 and -2 are exits. 0 means nothing is pending, and previousState keeps the code last
     * built.
     */
    private int state;
    private int previousState;
    private int nextState;
    private boolean keyPending;
    private Command[] commands;
    private int pendingAction = 0;
    private static GameScreen2 commandHandler;
    private static boolean scorePending = false;
    private static boolean unusedFlag = false;
    private static int[] levels;
    private static Command backCommand = null;
    private static Command okCommand = null;
    private static Command retryCommand = null;

    public void init(GameMIDlet midlet, ScriptScene screenManager, GameScreen2 commandHandler) {
        HighScoreScreen.commandHandler = commandHandler;
        this.midlet = midlet;
        this.screenManager = screenManager;
        display = Display.getDisplay(midlet);
        levels = this.midlet.getLevels();
        names = new String[9][levels.length];
        scores = new int[9][levels.length];
        try {
            DataInputStream stream = GameProgress.openForRead("HoF", 1);
            // With no stored record, a blank table of " " names and zero scores is written so that
            // load always finds the expected layout.
            if (stream == null) {
                GameProgress.closeStores();
                playerName = " ";
                for (int i = 0; i < levels.length; i++) {
                    for (int j = 0; j < 8; j++) {
                        names[j][i] = " ";
                        scores[j][i] = 0;
                    }
                }
                save();
            } else {
                stream.close();
                GameProgress.closeStores();
                load();
                return;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Writes playerName, then for each level eight UTF names, each followed by an int score; load
     * must read in this same order.
     */
    private void save() {
        try {
            DataOutputStream stream = GameProgress.openForWrite("HoF", 1);
            stream.writeUTF(playerName);
            for (int i = 0; i < levels.length; i++) {
                for (int j = 0; j < 8; j++) {
                    stream.writeUTF(names[j][i]);
                    stream.writeInt(scores[j][i]);
                }
            }
            stream.close();
            GameProgress.closeStores();
        } catch (Exception ex) {
        }
    }

    public void start() {
        scorePending = false;
        state = 5;
    }

    /**
     * Returns the new rank from 1 to 8, or 9 when the score does not beat the current eighth
     * place, for example a score equal to scores[7][index]. In either case the after-game table,
     * state 4, is built on the next update.
     */
    public int submitScore(int index, int score) {
        scorePending = true;
        newRank = 9;
        playerScore = score;
        this.index = index;
        if (playerScore > scores[7][index]) {
            insertScore(playerScore, " ");
            state = 4;
        } else {
            state = 4;
        }
        return newRank;
    }

    public void startGame() {
    }

    /**
     * Removes the previous screen's commands first, then builds the dialog and commands for state.
     * With only one level, state 5 falls through to the table of level 0 by recursion.
     */
    private void updateState() {
        int i;
        
        if (commands != null) {
            for (i = 0; i < commands.length; i++) {
                commandHandler.removeOption(commands[i]);
            }
            commands = null;
        }
        if (state == 5) {
            if (levels.length != 1) {
                screenManager.setup(0, levels.length);
                Dialog.openList(levels.length, null, 124, 0, 0, 0, -1, -1);
                for (i = 0; i < levels.length; i++) {
                    Dialog.setItem(i, null, StringTable.getString(levels[i]), 0);
                }
                nextState = -2;
                // The command showing string 70 has type OK, so onCommand treats it as the
                // confirm. The one showing string 71 has type BACK and leads to nextState.
                backCommand = new Command(StringTable.getString(70), Command.OK, 1);
                okCommand = new Command(StringTable.getString(71), Command.BACK, 1);
                commands = new Command[]{backCommand, okCommand};
            } else {
                index = 0;
                state = 2;
                updateState();
            }
        } else if (state == 2) {
            nextState = -2;
            screenManager.setup(1, 1);
            Dialog.openImage(null, levels[index], 0, 0, 0, -1, -1);
            Dialog.setText(buildScoreText());
            retryCommand = new Command(StringTable.getString(123), Command.OK, 1);
            okCommand = new Command(StringTable.getString(71), Command.BACK, 1);
            commands = new Command[]{okCommand};
        } else if (state == 4) {
            nextState = -2;
            screenManager.setup(1, 1);
            Dialog.openImage(null, levels[index], 0, 0, 0, -1, -1);
            Dialog.setText(buildScoreText());
            retryCommand = new Command(StringTable.getString(123), Command.OK, 1);
            backCommand = new Command(StringTable.getString(70), Command.BACK, 1);
            commands = new Command[]{backCommand};
        }
        // Going back from a table returns to the level list only when there is more than one level
        // to choose from.
        if (state == 2) {
            if (levels.length != 1) {
                nextState = 5;
            } else {
                nextState = -2;
            }
        }
        // Exit codes build no dialog; tick later forwards pendingAction to the scene manager.
        if (state == -2) {
            pendingAction = 2;
        }
        if (state == -1) {
            pendingAction = 1;
        }
        previousState = state;
        if (commands != null) {
            for (i = 0; i < commands.length; i++) {
                commandHandler.addOption(commands[i], null);
            }
        }
    }

    /**
     * Runs a confirm noted by keyPending against the screen now shown: on the level list it opens
     * the table for GameProgress.selectedIndex. The new state is built on the following update.
     */
    public void handleKeyAction() {
        switch (previousState) {  
            case 2:
            case 4:
                state = 1;
                break;

            case 5:
                index = GameProgress.selectedIndex;
                state = 2;
                break;
        }
    }

    /**
     * If the record is short or missing, the exception is dropped and the unread cells keep null
     * or zero.
     */
    private void load() {
        try {
            DataInputStream stream = GameProgress.openForRead("HoF", 1);
            playerName = stream.readUTF();
            for (int i = 0; i < levels.length; i++) {
                for (int j = 0; j < 8; j++) {
                    names[j][i] = stream.readUTF();
                    scores[j][i] = stream.readInt();
                }
            }
            stream.close();
            GameProgress.closeStores();
        } catch (Exception ex) {
        }
    }

    /**
     * Starts with string 119 and the rank, or string 120 and 8 when the score did not place, then
     * adds eight "rank. name score" rows joined by a backslash and n rather than a newline
     * character. Clearing scorePending means that first line appears only once.
     */
    private String buildScoreText() {
        StringBuffer buffer = new StringBuffer();
        if (newRank <= 8 && scorePending) {
            buffer.append(StringTable.getString(119) + newRank + "\\n");
        } else if (scorePending) {
            buffer.append(StringTable.getString(120) + 8 + "\\n");
        }
        for (int i = 0; i < 8; i++) {
            buffer.append((i + 1) + ". " + names[i][index] + " " + formatScore(scores[i][index]));
            if (i < 7) {
                buffer.append("\\n");
            }
        }
        scorePending = false;
        return buffer.toString();
    }

    // Formats the score by a picture pattern: letters stand for digit places, other characters are inserted literally
    private static String formatScore(int score) {
        // With the one-letter pattern "S" the loop runs once with k 0, which never exceeds the
        // digit count, so 1234 comes back as "1234".
        char[] cs = "S".toCharArray();
        int count = 0;
        int k;
        String digits = Integer.toString(score);
        StringBuffer buffer = new StringBuffer(digits);
        for (int i = cs.length - 1; i >= 0; i--) {
            if ((cs[i] >= 'a') && (cs[i] <= 'z') || (cs[i] >= 'A') && (cs[i] <= 'Z')) {
                k = cs.length - i - 1;
                if (k > buffer.length()) {
                    buffer.insert(0, "0");
                    count++;
                }
            } else {
                count++;
                buffer.insert(digits.length() - (cs.length - i - 1), cs[i]);
            }
        }
        return buffer.toString();
    }

    /**
     * Walks up from row 7: each lower score moves one row down and newRank drops by one, and the
     * score lands just below the first row it does not beat, or at row 0. For example, rows
     * 100,90,80,70,60,50,40,30 and score 75 move rows 7 to 3 down, place 75 at row 3 and leave
     * newRank 4. Ties go below the existing entry, and callers must check that score beats row 7.
     */
    private void insertScore(int score, String name) {
        System.out.println("Player score = " + score);
        int inserted = 0;
        int k;
        for (k = 7; k >= 0; k--) {
            if (score > scores[k][index] && inserted == 0) {
                scores[k + 1][index] = scores[k][index];
                names[k + 1][index] = names[k][index];
                newRank--;
                if (k == 0) {
                    scores[k][index] = score;
                    names[k][index] = name;
                    inserted = 1;
                }
            }
            if (score <= scores[k][index] && inserted == 0) {
                scores[k + 1][index] = score;
                names[k + 1][index] = name;
                inserted = 1;
            }
        }
        save();
    }

    public void commandAction(Command command, Displayable displayable) {
    }

    public void tick() {
        if (pendingAction != 0) {
            screenManager.selectOption(pendingAction);
            pendingAction = 0;
        }
    }

    public void stop() {
    }

    public void update(int frameTime, int totalTime) {
        // A non-zero state marks a pending screen change; the rebuild runs here on the next
        // frame instead of inside the key or command handler.
        if (state != 0) {
            updateState();
            state = 0;
        }
        if (keyPending) {
            handleKeyAction();
            keyPending = false;
        } else {
            screenManager.update(frameTime, totalTime);
        }
    }

    public void paint(Graphics graphics, boolean fullRepaint) {
        Dialog.paint(graphics);
    }

    public void onKeyPressed(int keyCode, int gameAction) {
        // The centre key or FIRE counts as a confirm only on the level list; all other keys go to
        // the scene manager.
        if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
            if (previousState == 5) {
                keyPending = true;
            }
        } else {
            screenManager.onKeyPressed(keyCode, gameAction);
        }
    }

    public void onKeyReleased(int keyCode, int gameAction) {
    }

    public void onKeyRepeated(int keyCode, int gameAction) {
    }

    /**
     * A BACK or CANCEL type requests nextState, and an OK type records a confirm for update to
     * handle.
     */
    public void onCommand(Command command) {
        for (int i = 0; i < commands.length; i++) {
            if (command == commands[i]) {
                switch (command.getCommandType()) {
                    case Command.CANCEL:
                    case Command.BACK:
                        state = nextState;
                        break;
                    case Command.OK:
                        keyPending = true;
                        break;
                }
            }
        }
    }
}
