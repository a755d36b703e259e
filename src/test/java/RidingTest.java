/*
 * Plays mission level 1, holding and releasing keys at set moments and reading the rider's state,
 * velocity and swing along with the EventSounds captions and gauge. The awaits pair each rider
 * state with what is happening: 3 on the ramp, 2 on the rail, 1 in the air, 0 on the ground and 4
 * after a crash.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Steering, jumps, rails and their balance, pickups, tricks and crashes, the HUD, and '0'. */
public class RidingTest extends Emulator {
	@Test
	public void riderSteersJumpsBalancesCollectsAndCrashes() throws Exception {
		toMainMenu();
		GameStage stage = play("Missions", "Level 1");
		Player rider = (Player) get(get(stage, "scene"), "player");
		closeText(stage);
		await("the run starts", () -> (Integer) get(stage, "state") == 0x18, 8000);

		press('0');
		await("'0' shows the mission text again", () -> text().contains("Level 1: score at least"));
		closeText(stage);

		await("a pickup raises the boost", () -> rider.boost > 0);
		await("the ramp is ridden", () -> rider.getState() == 3);
		assertTrue("the HUD gauge shows the points waiting for the landing", EventSounds.getGaugeValue() > 0);
		assertEquals("Ramp", EventSounds.getCaption(0));

		await("the rail is ridden", () -> rider.getState() == 2, 10000);
		hold(LEFT);
		assertTrue("LEFT moves the balance", rider.getSwing() < 0);
		release(LEFT);
		hold(FIRE);
		// Both jumps are measured against a z velocity of 200: above it off the rail, below it
		// from the ground.
		assertTrue("FIRE jumps high off the rail", rider.getState() == 1 && rider.getVelocity().z > 200);
		release(FIRE);
		await("the landing is clean", () -> rider.getState() == 0 && EventSounds.getCaption(1).startsWith("Landed"));

		hold(LEFT);
		float turned = rider.getVelocity().x;
		assertTrue("LEFT steers while held", turned != 0);
		release(LEFT);
		Thread.sleep(200);
		// Comparing x over y rather than x alone checks the heading, which stays the same even if
		// the speed changes during the 200 ms. A difference of up to 0.05 is allowed.
		assertEquals("the turn ends when LEFT is let go", turned / rider.getVelocity().y,
				rider.getVelocity().x / rider.getVelocity().y, 0.05);

		hold(FIRE);
		assertTrue("FIRE jumps lower from the ground", rider.getState() == 1 && rider.getVelocity().z < 200);
		release(FIRE);
		hold('1');
		await("landing with the grab held crashes", () -> rider.getState() == 4);
		assertEquals("Crash!", EventSounds.getCaption(1));
		release('1');
	}
}
