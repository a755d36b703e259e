/*
 * Checks lower-level rules against the one MIDlet that the class starts at the main menu: settings
 * and progress storage, reading packed entries, filling string placeholders, face lookup and
 * height on the built mesh, and frame timing. All tests share that running game and its record
 * stores, so each test reads back only what it wrote itself.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import org.microemu.MIDletBridge;

/** The rules under the jobs: the settings tables and store, the packed data, the mesh, the clock. */
public class DataRulesTest extends Emulator {
	@BeforeClass
	public static void startAtTheMenu() throws Exception {
		// Runs once for the whole class on the empty stores kept by Emulator, so every test below
		// finds the game already past its first start.
		toMainMenu();
	}

	@Test
	public void onlyTheFirstFourSettingsAreStored() throws Exception {
		// Setting 21 is only read back from memory, while setting 13 is expected to land in stored
		// slot 0.
		GameProgress.saveSetting(21, 3);
		assertEquals(3, GameProgress.getSetting(21));
		GameProgress.saveSetting(13, 7);
		assertEquals(7, MusicSettingTest.storedSetting(0));
		DataInputStream in = GameProgress.openForRead("settings", 1);
		// The settings record must hold exactly 16 bytes, four ints, however many settings have
		// been set.
		assertEquals("four ints are stored", 16, in.available());
		GameProgress.closeStores();
		GameProgress.setProgress(14, 1);
		// Key 14 is written and read through the same slot, so the read returns the 1 just
		// written.
		assertEquals("a key listed twice uses its later slot", 1, GameProgress.getProgress(14));
	}

	@Test
	public void packedEntriesReadTheSameInAnyOrder() {
		// Entry 25 then entry 2 then entry 25 again must give equal bytes, so the order of reads
		// must not change the result.
		byte[] music = StringTable.readBytes(25, "r");
		byte[] bar = StringTable.readBytes(2, "r");
		assertArrayEquals("read again after going back", music, StringTable.readBytes(25, "r"));
		assertArrayEquals(bar, StringTable.readBytes(2, "r"));
		assertEquals("MThd", new String(music, 0, 4));
		assertEquals(100, StringTable.createImage(2, "r").getWidth());
		// The id with its top bit set is read through another path than the packed entries and
		// must give 5 bytes.
		assertEquals("a separate file", 5, StringTable.readBytes(0x80000021, "r").length);
	}

	@Test
	public void stringPlaceholdersAreFilled() {
		// The backslash-n pair stays as two characters here, and Dialog.setText breaks lines at it
		// later.
		assertEquals("Well done!\\nScore: 42", StringTable.formatString(60, new String[] { "42" }));
		assertEquals("Landed +%U", StringTable.getString(31));
		// With two values the plain %U is left unfilled, as the message states.
		assertEquals("several values fill %0U, %1U and so on", "Landed +%U",
				StringTable.formatString(31, new String[] { "1", "2" }));
	}

	@Test
	public void meshFindsTheFaceUnderAPointAndItsHeight() {
		Mesh mesh = new Mesh();
		mesh.build();
		int[] pos = new int[3];
		float[] plane = new float[4];
		// A point above the ground gets face 1 and height -200, with x and y unchanged.
		assertEquals("ground", 1, mesh.intersect(mesh.findFace(new int[] { 100, 1000, 0 }), pos, plane));
		assertArrayEquals(new int[] { 100, 1000, -200 }, pos);
		assertTrue("the ground faces up", plane[2] > 0.9f);
		assertEquals("ramp", 30, mesh.intersect(mesh.findFace(new int[] { 0, 2200, 0 }), pos, plane));
		// A delta of 1 allows for rounding of the height, -440 + 75 = -365.
		assertEquals(-440 + 75, pos[2], 1);
		assertEquals("rail", 20, mesh.intersect(mesh.findFace(new int[] { 0, 3900, 0 }), pos, plane));
		assertEquals(-780 + 20, pos[2], 1);
		assertEquals("bank", 2, mesh.intersect(mesh.findFace(new int[] { -1500, 1000, 0 }), pos, plane));
		assertEquals(-200 + 500, pos[2], 1);
		assertEquals("a corner of the mesh", 2, mesh.intersect(mesh.findFace(new int[] { 2500, 9500, 0 }), pos, plane));
		// Face -1, where findFace found nothing, must give -1 back.
		assertEquals(-1, mesh.intersect(-1, pos, plane));
	}

	@Test
	public void frameTimeIsTheAverageOfEightCappedFrames() throws Exception {
		GameMIDlet game = midlet();
		// Pausing first keeps the game's own loop from measuring frames while the test calls the
		// private method; startApp resumes it at the end.
		MIDletBridge.getMIDletAccess(game).pauseApp();
		game.resetTiming();
		Method measure = GameMIDlet.class.getDeclaredMethod("measureFrameTime");
		measure.setAccessible(true);
		field(GameMIDlet.class, "lastFrameTime").set(game, System.currentTimeMillis() - 600);
		// 780 >> 3 is 97, because the 600 ms gap counts as only 500 in the average.
		assertEquals("(320 - 40 + 500) >> 3", 97, measure.invoke(game));
		// The running total, unlike the average, gets the full 600 ms.
		assertTrue("the counter takes the whole gap", (Integer) get(game, "totalTime") >= 600);
		MIDletBridge.getMIDletAccess(game).startApp();
	}
}
