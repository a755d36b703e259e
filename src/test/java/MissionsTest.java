/*
 * Plays mission level 1 to success and checks the unlock in three places: the progress value, the
 * OpenLevels record store and the level list in the menu. The stage's state field, read with get,
 * is expected to pass through 0x17, then 0x18, then 0x19.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;

import org.junit.Test;

/** A timed mission from the chosen level: countdown, run, success music, the next level opens. */
public class MissionsTest extends Emulator {
	@Test
	public void successfulMissionOpensTheNextLevel() throws Exception {
		toMainMenu();
		GameStage stage = play("Missions", "Level 1");
		await("the mission text shows", () -> text().contains("Level 1: score at least 300 points"));
		closeText(stage);
		await("the countdown runs", () -> (Integer) get(stage, "state") == 0x17 && (Integer) get(stage, "countdownStep") > 0);
		await("the run starts", () -> (Integer) get(stage, "state") == 0x18, 8000);
		await("the mission succeeds", () -> (Integer) get(stage, "state") == 0x19, 60000);
		assertEquals("the success music plays", 24, track());
		assertEquals("level 2 opens", 0, GameProgress.getProgress(28));
		// Record 1 is read byte by byte. The first byte is skipped, and the second must match the
		// progress value just checked.
		DataInputStream in = GameProgress.openForRead("OpenLevels", 1);
		in.readByte();
		assertEquals("the OpenLevels store holds it", 0, in.readByte());
		GameProgress.closeStores();

		await("the result shows", () -> text().contains("Well done!"));
		closeText(stage);
		await("the next mission follows", () -> text().contains("Level 2: score at least 600 points"));
		closeText(stage);
		// RIGHT_SOFT leaves the level from the mission text, so the menu can be opened afresh to
		// show the newly opened level.
		press(RIGHT_SOFT);
		choose("New game");
		choose("Missions");
		await("the levels show", () -> text().contains("Level 10"));
		assertFalse("level 2 is open in the menu", text().contains("Level 2 (shut)"));
	}
}
