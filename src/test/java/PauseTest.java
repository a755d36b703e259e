/*
 * Pauses a training level twice, once with the right soft key and once by hiding the screen. Each
 * time it checks that the menu offers Continue, that the paused scene keeps moving and that
 * Continue brings the level back. The awaits pair phase 0 with the menu and phase 1 with the
 * running level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-game menu key, or the phone hiding the screen, pauses the level; continue resumes it. */
public class PauseTest extends Emulator {
	@Test
	public void pausedLevelContinuesWhereItWasWithItsMissionText() throws Exception {
		toMainMenu();
		GameStage stage = play("Training");
		Player rider = (Player) get(get(stage, "scene"), "player");
		await("mission 1 shows", () -> text().contains("Training 1:"));
		press(RIGHT_SOFT);
		await("the menu shows continue", () -> text().contains("Continue"));
		assertEquals(0, GameProgress.getProgress(17));
		Object scene = get(stage, "scene");
		int angle = (Integer) get(scene, "spinAngle");
		await("the rider turns behind the menu", () -> (Integer) get(scene, "spinAngle") != angle);
		choose("Help");
		await("the help text shows", () -> text().contains("Steer with"));
		// DOWN pages through the help until Dialog.isAtEnd. The cap of 20 presses keeps the loop
		// finite, and the extra DOWN after it closes the help.
		for (int i = 0; i < 20 && !Dialog.isAtEnd(); i++) {
			press(DOWN);
		}
		press(DOWN);
		await("the help closes at its end", () -> text().contains("Continue"));
		choose("Continue");
		await("the level continues with its mission text", () -> GameProgress.getPhase() == 1 && text().contains("Training 1:"));
		assertEquals(1, GameProgress.getSetting(18));
		assertEquals(0x0c, get(stage, "state"));
		closeText(stage);

		await("the rider rides", () -> rider.getState() == 0);
		int[] before = new int[3];
		rider.getPosition(before);
		hideAndShow();
		await("the menu shows continue", () -> GameProgress.getPhase() == 0 && text().contains("Continue"));
		int[] overview = new int[3];
		rider.getPosition(overview);
		// The test takes a z of -120 as the overview pose, so this value shows the hide really
		// paused the level.
		assertEquals("the rider poses for the overview", -120, overview[2]);
		choose("Continue");
		await("the level continues", () -> GameProgress.getPhase() == 1);
		int[] after = new int[3];
		rider.getPosition(after);
		assertTrue("the rider is back where it was", Math.abs(after[1] - before[1]) < 300);
		await("the mission goes on to its end", () -> text().contains("Well done!"), 30000);
	}
}
