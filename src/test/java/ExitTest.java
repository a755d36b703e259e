import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The platform's destroyApp ends the MIDlet, and so does the exit item. */
public class ExitTest extends Emulator {
	@Test
	public void destroyAppAndTheExitItemEndTheMidlet() throws Exception {
		toMainMenu();
		Thread game = (Thread) get(midlet(), "gameThread");
		destroy();
		assertFalse("destroyApp ends the game thread", game.isAlive());

		restart();
		choose("Exit");
		await("the exit question shows", () -> text().contains("Do you really want to quit?"));
		press(LEFT_SOFT);
		awaitEnd(midlet());
	}

	/** The MIDlet has told the platform that it ended, and its thread is gone. */
	static void awaitEnd(GameMIDlet game) throws Exception {
		await("the MIDlet reports itself destroyed", () -> (Boolean) get(game, "destroyed"));
		Thread thread = (Thread) get(game, "gameThread");
		thread.join(2000);
		assertFalse(thread.isAlive());
	}
}
