/*
 * Plays a tournament whose round count is read from setting 38. It waits for each round's text and
 * result with no keys pressed, then one more result text, then the menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The tournament runs its rounds as races, shows the text once more, then the menu. */
public class TournamentTest extends Emulator {
	@Test
	public void tournamentRunsItsRoundsThenReturnsToTheMenu() throws Exception {
		toMainMenu();
		GameStage stage = play("Tournament");
		assertEquals("the tournament has two rounds", 2, GameProgress.getSetting(38));
		for (int round = 1; round <= 2; round++) {
			int number = round;
			await("round " + round + " shows", () -> text().contains("Tournament round " + number + ":"));
			// The mission index is 19 plus the round, so round 1 uses index 20 and round 2 uses
			// index 21.
			assertEquals(19 + round, get(stage, "missionIndex"));
			closeText(stage);
			await("the round is raced to the finish", () -> text().contains("Well done!"), 60000);
			closeText(stage);
		}
		await("the text shows once more", () -> text().contains("Well done!"));
		closeText(stage);
		await("the menu returns", () -> GameProgress.getPhase() == 0 && text().contains("New game"));
	}
}
