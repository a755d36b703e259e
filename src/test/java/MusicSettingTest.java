/*
 * Toggles the music item in Options and follows the change into setting 11, int slot 2 of the
 * settings store and the playing track. It then restarts the MIDlet to see the choice read back.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

/** The music item cycles setting 11, stops and starts the menu music, and is kept. */
public class MusicSettingTest extends Emulator {
	@Test
	public void musicItemTurnsTheMenuMusicOffAndOnAndIsKept() throws Exception {
		toMainMenu();
		assertEquals("the intro music plays on into the first menu", 21, track());
		choose("Options");
		choose("Music on");
		await("the label says off", () -> text().contains("Music off"));
		assertEquals(1, GameProgress.getSetting(11));
		assertEquals("the settings store holds it", 1, storedSetting(2));
		await("the music stops", () -> track() == 0);

		press(FIRE);
		await("the label says on", () -> text().contains("Music on"));
		await("the menu music plays again", () -> track() == 23);
		press(FIRE);
		await("the label says off", () -> text().contains("Music off"));

		// Destroying and starting again runs the MIDlet from the beginning, so setting 11 can only
		// come back as 1 if it was read from the store.
		destroy();
		start();
		await("the sound question shows", () -> text().contains("Do you want sound?"));
		assertEquals("the choice is read back at the start", 1, GameProgress.getSetting(11));
	}

	/** The int at `slot` of record 1 of the settings store. */
	static int storedSetting(int slot) throws Exception {
		DataInputStream in = GameProgress.openForRead("settings", 1);
		in.skipBytes(4 * slot);
		int value = in.readInt();
		GameProgress.closeStores();
		return value;
	}
}
