/*
 * Calls pauseApp and startApp through MIDletBridge, as the phone would. It checks that the game
 * thread ends and a new one runs, that the level shows the paused overview pose, and that the menu
 * returns with Continue and its music.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import org.microemu.MIDletBridge;

/** The platform's pauseApp stops the game thread and pauses the level; startApp resumes. */
public class PhonePauseTest extends Emulator {
	@Test
	public void pauseAppStopsTheThreadAndStartAppResumesWithTheMenu() throws Exception {
		toMainMenu();
		GameStage stage = play("Race");
		closeText(stage);
		Thread game = (Thread) get(midlet(), "gameThread");
		MIDletBridge.getMIDletAccess(midlet()).pauseApp();
		// isAlive is checked straight after pauseApp with no wait, so pauseApp must have ended the
		// thread by the time it returns.
		assertFalse("the game thread has stopped", game.isAlive());
		int[] pose = new int[3];
		((Player) get(get(stage, "scene"), "player")).getPosition(pose);
		assertEquals("the level is paused: the rider poses for the overview", -120, pose[2]);

		MIDletBridge.getMIDletAccess(midlet()).startApp();
		await("the menu shows continue", () -> GameProgress.getPhase() == 0 && text().contains("Continue"));
		assertTrue("a new game thread runs", ((Thread) get(midlet(), "gameThread")).isAlive());
		await("the menu music plays", () -> track() == 23);
	}
}
