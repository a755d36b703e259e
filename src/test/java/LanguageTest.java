/*
 * Checks that the language chosen at the first start, setting 14, is stored, loads its strings and
 * is kept over a restart without asking again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The language chosen (setting 14) loads its strings and is kept; one language hides the item. */
public class LanguageTest extends Emulator {
	@Test
	public void chosenLanguageIsLoadedAndKept() throws Exception {
		toMainMenu();
		assertEquals(0, GameProgress.getSetting(14));
		assertEquals("the language choice is stored", 0, MusicSettingTest.storedSetting(3));
		assertEquals("its strings are loaded", "Mission", StringTable.getString(0));
		choose("Options");
		await("the options show", () -> text().contains("Music on"));
		// With one language available, the options list has no Language item.
		assertFalse("with one language the language scene is not offered", text().contains("Language"));

		destroy();
		restart();
		assertEquals(0, GameProgress.getSetting(14));
		// After the restart the main menu highlights New game.
		assertEquals("New game", highlighted());
	}
}
