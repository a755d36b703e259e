/*
 * Walks the main menu through the Emulator helpers. Key presses move the highlight, FIRE enters a
 * scene and the right soft key goes back, and each check waits on the shown text or on
 * GameProgress.currentScene. The run ends by leaving the MIDlet from the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menu script drives the scenes; highlight, confirm, back; a scene keeps its row. */
public class MenuTest extends Emulator {
	@Test
	public void menuMovesConfirmsGoesBackAndRemembersTheRow() throws Exception {
		toMainMenu();
		assertFalse("continue is hidden while no level is paused", text().contains("Continue"));
		assertEquals("New game", highlighted());
		// From "New game", two DOWN presses pass "High scores" and land on "Options", as the next
		// two checks show.
		press(DOWN);
		press(DOWN);
		assertEquals("Options", highlighted());
		press(UP);
		assertEquals("High scores", highlighted());
		press(DOWN);
		press(FIRE);
		await("the options show", () -> text().contains("Music on"));
		assertEquals(5, GameProgress.currentScene);
		press(RIGHT_SOFT);
		await("the main menu shows again", () -> GameProgress.currentScene == 1 && text().contains("New game"));
		assertEquals("the main menu keeps its row", "Options", highlighted());

		choose("New game");
		await("the modes show", () -> text().contains("Tournament"));
		choose("Missions");
		await("the levels show", () -> text().contains("Level 10"));
		assertTrue("levels not yet open are shown shut", text().contains("Level 2 (shut)"));
		assertFalse(text().contains("Level 1 (shut)"));
		press(DOWN);
		press(FIRE);
		// When a shut level is refused nothing on screen changes, so there is nothing to await.
		// The fixed pause gives FIRE time to act before the scene number is checked.
		Thread.sleep(300);
		assertEquals("a shut level can't be chosen", 9, GameProgress.currentScene);
		press(RIGHT_SOFT);
		await("back leads to the modes", () -> GameProgress.currentScene == 8);
		press(RIGHT_SOFT);
		await("back leads to the main menu", () -> GameProgress.currentScene == 1);

		// The exit command on the right soft key ends the MIDlet.
		press(RIGHT_SOFT);
		ExitTest.awaitEnd(midlet());
	}
}
