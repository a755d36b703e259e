/*
 * Plays a whole race from the menu, then checks that its score shows in first place of the
 * high-score table and is still there after a restart.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A raced score enters the table, which the menu shows and a restart keeps. */
public class HighScoresTest extends Emulator {
	@Test
	public void racedScoreIsShownInTheTableAndKept() throws Exception {
		toMainMenu();
		choose("High scores");
		// An empty row shows as a rank and a 0.
		await("the empty table shows", () -> text().contains("1.   0"));
		press(RIGHT_SOFT);
		await("back returns to the menu", () -> text().contains("New game"));

		GameStage stage = play("Race");
		closeText(stage);
		// The race runs in real time, so the wait is longer here.
		await("the race ends", () -> text().contains("Well done!"), 60000);
		// The race ends in finishMission, which hands this score to the table.
		int score = EventSounds.getCounter();
		closeText(stage);
		await("the menu returns", () -> text().contains("New game"));
		choose("High scores");
		await("the table shows the score first", () -> text().contains("1.   " + score + " 2.   0"));
		press(RIGHT_SOFT);
		await("back returns to the menu", () -> text().contains("New game"));

		// The restart keeps the in-memory stores, so the table must survive it.
		destroy();
		restart();
		choose("High scores");
		await("the table is kept", () -> text().contains("1.   " + score + " 2.   0"));
		assertTrue(text().contains("High scores"));
	}
}
