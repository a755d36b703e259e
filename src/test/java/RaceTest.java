/*
 * Rides a race to the finish with no keys pressed. It then checks the score three ways: the
 * EventSounds counter, the result text and the first entry of the HoF store. It also checks that
 * the light direction still drawn behind the result is the light offset turned by the current
 * camera's matrix.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

/** The race: countdown, run to the finish, result with the score, which enters the table. */
public class RaceTest extends Emulator {
	@Test
	public void raceRunsToTheFinishAndScores() throws Exception {
		toMainMenu();
		GameStage stage = play("Race");
		await("the race text shows", () -> text().contains("Race: ride to the finish"));
		closeText(stage);
		await("the countdown runs", () -> (Integer) get(stage, "state") == 0x21);
		await("the race runs", () -> (Integer) get(stage, "state") == 0x22, 8000);
		await("the finish is reached", () -> (Integer) get(stage, "state") == 0x23, 60000);
		int score = EventSounds.getCounter();
		assertTrue("pickups, the ramp and the rail score", score > 0);
		await("the result shows", () -> text().contains("Well done!"));
		assertTrue(text().contains("Score: " + score));
		// The frozen scene is still drawn behind the result.
		Object scene = get(stage, "scene");
		AffineTrans m = ((Node3D) get(scene, "currentCamera")).getTransform();
		Vector3D l = (Vector3D) get(scene, "lightOffset"), d = (Vector3D) get(scene, "lightDir");
		// Each component is one row of the camera matrix dotted with lightOffset, each product
		// shifted right by 12 since 4096 is 1.0. Only the y and z components are compared.
		assertEquals("the light turns with the camera", (l.x * m.m10 >> 12) + (l.y * m.m11 >> 12) + (l.z * m.m12 >> 12), d.y);
		assertEquals((l.x * m.m20 >> 12) + (l.y * m.m21 >> 12) + (l.z * m.m22 >> 12), d.z);
		DataInputStream in = GameProgress.openForRead("HoF", 1);
		// The first entry is read as two UTF strings and then its int score.
		in.readUTF();
		in.readUTF();
		assertEquals("the score is first in the table", score, in.readInt());
		GameProgress.closeStores();
		closeText(stage);
		await("the menu returns", () -> GameProgress.getPhase() == 0 && text().contains("Continue") == false && text().contains("New game"));
	}
}
