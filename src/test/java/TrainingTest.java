/*
 * Plays the training missions in order, letting mission 2 run out its time once to see the failure
 * and the retry. Missions 2 to 7 are then passed by pressing keys while the rider is on the ground
 * or the ramp. awaitResult waits up to 40 s for each result and closes it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Training missions 1 to 7, each done by its goal; a mission fails after 30 s and is tried again. */
public class TrainingTest extends Emulator {
	@Test
	public void trainingRunsMissionsOneToSevenAndRetriesAFailure() throws Exception {
		toMainMenu();
		GameStage stage = play("Training");
		Player rider = (Player) get(get(stage, "scene"), "player");

		await("mission 1 shows", () -> text().contains("Training 1: ride over the ramp"));
		closeText(stage);
		awaitResult(stage, "Well done!");

		await("mission 2 shows", () -> text().contains("Training 2:"));
		closeText(stage);
		await("mission 2 fails after 30 s", () -> (Integer) get(stage, "state") == 0x10, 45000);
		awaitResult(stage, "Failed.");
		await("mission 2 is tried again", () -> text().contains("Training 2:"));
		assertEquals(2, get(stage, "missionIndex"));

		// Indexed by mission number. Missions 2 to 4 press FIRE and then '1', '2' or '3' on the
		// ground, and missions 5 and 6 press FIRE and then '7' or '9' on the ramp. Mission 7 takes
		// no key at all.
		int[] keys = { 0, 0, '1', '2', '3', '7', '9', 0 };
		for (int mission = 2; mission <= 7; mission++) {
			int number = mission;
			await("mission " + mission + " shows", () -> text().contains("Training " + number + ":"));
			closeText(stage);
			if (mission <= 4) {
				await("the rider is on the ground", () -> rider.getState() == 0);
				press(FIRE);
				press(keys[mission]);
			} else if (mission <= 6) {
				await("the rider is on the ramp", () -> rider.getState() == 3);
				press(FIRE);
				press(keys[mission]);
			}
			awaitResult(stage, "Well done!");
		}
		await("the level ends and the menu returns", () -> GameProgress.getPhase() == 0 && text().contains("New game"));
	}

	private static void awaitResult(GameStage stage, String result) throws Exception {
		await("the result shows", () -> text().contains(result), 40000);
		closeText(stage);
	}
}
