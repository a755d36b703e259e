import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts ExtremeAirSnowboarding3D in MicroEmulator as its Headless launcher does, and uses it as a
 * player does: keys and commands into GameScreen, and what the screen shows.
 */
public class Emulator {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	/** The record stores, kept from one start to the next, as a phone keeps them. */
	private static RecordStoreManager stores;

	static GameMIDlet start() throws Exception {
		GameMIDlet before = GameMIDlet.getInstance();
		Headless headless = new Headless();
		Common emulator = (Common) field(Headless.class, "emulator").get(headless);
		emulator.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--appclassloader", "system", "ExtremeAirSnowboarding3D")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		if (stores == null) {
			stores = emulator.getRecordStoreManager();
		} else {
			emulator.setRecordStoreManager(stores);
		}
		emulator.initMIDlet(true);
		await("the MIDlet starts", () -> GameMIDlet.getInstance() != before && midlet().canvas != null);
		return midlet();
	}

	/** The platform ends the MIDlet, as before a restart. */
	static void destroy() throws Exception {
		MIDletBridge.getMIDletAccess(midlet()).destroyApp(true);
	}

	static GameMIDlet midlet() {
		return GameMIDlet.getInstance();
	}

	static GameScreen screen() {
		return (GameScreen) midlet().canvas;
	}

	static void press(int key) throws Exception {
		hold(key);
		release(key);
	}

	static void hold(int key) throws Exception {
		screen().keyPressed(key);
		Thread.sleep(120);
	}

	static void release(int key) throws Exception {
		screen().keyReleased(key);
		Thread.sleep(120);
	}

	static void await(String what, Callable<Boolean> done) throws Exception {
		await(what, done, 15000);
	}

	static void await(String what, Callable<Boolean> done, long timeout) throws Exception {
		long end = System.currentTimeMillis() + timeout;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting until " + what + "; the screen shows: " + text());
			}
			Thread.sleep(20);
		}
	}

	/** First start on empty stores: the language list, sound on, the intro skipped, the main menu. */
	static void toMainMenu() throws Exception {
		start();
		await("the language list shows", () -> text().contains("English"));
		press(FIRE);
		await("the sound question shows", () -> text().contains("Do you want sound?"));
		press(LEFT_SOFT);
		skipIntro();
	}

	/** A later start: the sound question (answered yes), the intro skipped, the main menu. */
	static void restart() throws Exception {
		start();
		await("the sound question shows", () -> text().contains("Do you want sound?"));
		press(LEFT_SOFT);
		skipIntro();
	}

	static void skipIntro() throws Exception {
		await("the splash shows", () -> midlet().gameState == 3);
		press(FIRE);
		press(FIRE);
		await("the main menu shows", () -> text().contains("New game"), 30000);
	}

	/** Moves the highlight to the row that shows `label` and confirms it. */
	static void choose(String label) throws Exception {
		await(label + " is listed", () -> text().contains(label));
		for (int i = 0; i < 12 && !highlighted().startsWith(label); i++) {
			String rows = record().box.toString();
			press(rows.indexOf(label) < rows.indexOf(highlighted()) ? UP : DOWN);
		}
		if (!highlighted().startsWith(label)) {
			fail(label + " can't be highlighted in " + text());
		}
		press(FIRE);
	}

	/** From the main menu, a new game of the mode (and level) chosen; the level that runs. */
	static GameStage play(String... choices) throws Exception {
		choose("New game");
		for (String choice : choices) {
			choose(choice);
		}
		await("the level runs", () -> GameProgress.getPhase() == 1);
		return stage();
	}

	static GameStage stage() throws Exception {
		return (GameStage) field(ExtremeAirSnowboarding3D.class, "levelGame").get(midlet());
	}

	static Object get(Object owner, String name) throws Exception {
		return field(owner.getClass(), name).get(owner);
	}

	static Field field(Class owner, String name) throws Exception {
		try {
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			return field;
		} catch (NoSuchFieldException e) {
			return field(owner.getSuperclass(), name);
		}
	}

	/** Closes the open mission text, page by page. */
	static void closeText(GameStage stage) throws Exception {
		await("a text is open", () -> (Boolean) get(stage, "dialogOpen"));
		while (!Dialog.isAtEnd()) {
			press(FIRE);
		}
		press(FIRE);
	}

	/** The track that the music player plays: the placeholder tracks last their number in beats. */
	static int track() throws Exception {
		Object player = get(midlet().musicPlayer, "player");
		if (player == null || ((javax.microedition.media.Player) player).getState() != javax.microedition.media.Player.STARTED) {
			return 0;
		}
		return (int) (((javax.sound.midi.Sequence) get(player, "sequence")).getTickLength() / 96);
	}

	/**
	 * The phone shows another screen over the game, then the game again. MicroEmulator queues the
	 * game's hide behind the other screen's show, so the game is shown only once its hide has
	 * paused it.
	 */
	static void hideAndShow() throws Exception {
		Display display = Display.getDisplay(midlet());
		display.setCurrent(new Form("call"));
		await("the hidden game stops its thread", () -> get(midlet(), "gameThread") == null);
		display.setCurrent(screen());
	}

	/** What the screen shows as text: the soft-key labels and the open box, one space apart. */
	static String text() throws Exception {
		return record().text.toString();
	}

	/** The label drawn on the highlighted row of the open list. */
	static String highlighted() throws Exception {
		return record().highlighted;
	}

	private static Recorder record() throws Exception {
		for (int attempt = 0; ; attempt++) {
			Recorder recorder = new Recorder();
			try {
				for (String side : new String[] { "leftCommand", "rightCommand" }) {
					javax.microedition.lcdui.Command command = (javax.microedition.lcdui.Command) get(screen(), side);
					recorder.text.append(command == null ? "" : command.getLabel() + " ");
				}
				Dialog.paint(recorder);
				recorder.text.append(recorder.box);
				return recorder;
			} catch (RuntimeException changedMeanwhile) {
				// The game thread rebuilt the box while it was read; read it again.
				if (attempt == 5) {
					throw changedMeanwhile;
				}
			}
		}
	}

	/** Keeps the strings drawn, and which one is drawn on the highlight bar. */
	static class Recorder extends Graphics {
		StringBuffer text = new StringBuffer();
		StringBuffer box = new StringBuffer();
		String highlighted = "";
		private int color;
		private int bar = -1;

		public void setColor(int rgb) {
			color = rgb;
		}

		public void setFont(javax.microedition.lcdui.Font font) {
		}

		public void setClip(int x, int y, int w, int h) {
		}

		public void drawRect(int x, int y, int w, int h) {
		}

		public void drawImage(javax.microedition.lcdui.Image image, int x, int y, int anchor) {
		}

		public void fillRect(int x, int y, int w, int h) {
			bar = color == 0x4080ff ? y : -1;
		}

		public void drawString(String s, int x, int y, int anchor) {
			box.append(s).append(color == 0x808080 ? " (shut)" : "").append(' ');
			if (bar != -1 && y > bar && y < bar + 8) {
				highlighted = s;
			}
		}
	}
}
