import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Intro, game, menu, success and failure music play through MMAPI while music is on. */
public class MusicTest extends Emulator {
	@Test
	public void eachPartOfTheGamePlaysItsTrack() throws Exception {
		toMainMenu();
		assertEquals("the intro", 21, track());
		GameStage stage = play("Missions", "Level 1");
		await("the game music plays", () -> track() == 22);
		closeText(stage);
		await("the first mission succeeds", () -> (Integer) get(stage, "state") == 0x19, 60000);
		assertEquals("success", 24, track());
		// A ride with no keys scores about 400 to 650, so one of the next missions, 600 and then 700
		// points, fails.
		int state;
		do {
			await("the result shows", () -> text().contains("Well done!"));
			closeText(stage);
			await("the game music plays again", () -> track() == 22);
			closeText(stage);
			await("the next mission ends", () -> (Integer) get(stage, "state") == 0x19 || (Integer) get(stage, "state") == 0x1b, 60000);
			state = (Integer) get(stage, "state");
		} while (state == 0x19);
		assertEquals("failure", 25, track());
		press(RIGHT_SOFT);
		await("the menu music plays", () -> track() == 23);
	}
}
