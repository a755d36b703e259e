/*
 * Opens Help from the main menu twice and closes it two ways: once by paging past the end, found
 * through Dialog.isAtEnd, and once with FIRE. Each closing is seen as the menu text coming back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** A text scene pages down with DOWN and closes at its end or with FIRE. */
public class TextPagesTest extends Emulator {
	@Test
	public void helpPagesDownAndClosesAtTheEndOrWithFire() throws Exception {
		toMainMenu();
		choose("Help");
		await("the help text shows", () -> text().contains("Steer with"));
		assertFalse("the help is longer than a page", Dialog.isAtEnd());
		String first = text();
		press(DOWN);
		assertFalse("DOWN shows the next page", text().equals(first));
		// The cap of 20 presses keeps the loop finite if the end is never reported.
		for (int i = 0; i < 20 && !Dialog.isAtEnd(); i++) {
			press(DOWN);
		}
		assertEquals(6, GameProgress.currentScene);
		press(DOWN);
		await("DOWN at the end closes the text", () -> text().contains("New game"));

		choose("Help");
		await("the help text shows", () -> text().contains("Steer with"));
		press(FIRE);
		await("FIRE closes the text", () -> text().contains("New game"));
	}
}
