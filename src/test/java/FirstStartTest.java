/*
 * Runs one first start on empty stores with sound answered no, then a restart with sound answered
 * yes, checking setting 11 after each answer and how long the splash and loading take.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The first start asks for the language and the sound, shows the intro and the main menu. */
public class FirstStartTest extends Emulator {
	@Test
	public void firstStartAsksLanguageAndSoundAndALaterStartSkipsTheLanguageList() throws Exception {
		start();
		await("the language list shows", () -> text().contains("English"));
		press(FIRE);
		await("the sound question shows", () -> text().contains("Do you want sound?"));
		press(RIGHT_SOFT);
		await("the splash shows", () -> midlet().gameState == 3);
		assertEquals(1, GameProgress.getSetting(11));
		long splash = System.currentTimeMillis();
		await("the main menu shows", () -> text().contains("New game"));
		// No key is pressed here, so the splash and loading screens run their full time.
		assertTrue("the splash and the loading screen show for 2 s and 5 s",
				System.currentTimeMillis() - splash >= 7000);

		// The restart reuses the stores kept in Emulator, so the language is already known.
		destroy();
		start();
		await("the sound question shows without a language list", () -> text().contains("Do you want sound?"));
		press(LEFT_SOFT);
		assertEquals(0, GameProgress.getSetting(11));
		skipIntro();
	}
}
