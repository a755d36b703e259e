/*
 * Calls EventSounds directly to check mission outcomes, the HUD figures and captions, then submits
 * scores to the high-score table of the running game. EventSounds keeps its state in statics
 * shared by all tests, so each mission test begins with startMission, which clears the score and
 * flags.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the runs rest on: mission outcomes, the HUD figures, and the high-score table. */
public class GameRulesTest extends Emulator {
	@BeforeClass
	public static void startAtTheMenu() throws Exception {
		toMainMenu();
	}

	@Test
	public void trainingGoalCountsOnlyWhenLandedAfterIt() {
		// TRAINING_GOAL[1] makes event 7 the goal of mission 2, so the event 8 landed next does
		// not count.
		EventSounds.startMission(2);
		EventSounds.startEvent(8);
		EventSounds.land();
		assertFalse("another trick is not the goal", EventSounds.isMissionSuccessful());
		EventSounds.startEvent(7);
		// crash clears goalPending, so the goal seen just before is lost.
		EventSounds.crash();
		assertFalse("a crash loses the goal", EventSounds.isMissionSuccessful());
		EventSounds.startEvent(7);
		assertFalse("the goal waits for the landing", EventSounds.isMissionSuccessful());
		EventSounds.land();
		assertTrue(EventSounds.isMissionSuccessful());
		// Below mission 19 the result is isMissionSuccessful, here the landed goal, and finished
		// selects string 60.
		EventSounds.finishMission();
		assertTrue(EventSounds.getMissionText().startsWith("Well done!"));
	}

	@Test
	public void trickPointsWaitForTheLandingAndCaptionsExpire() {
		EventSounds.startMission(8);
		// Event 10 puts 300 points into waiting, not into the score; the gauge shows 300 * 0x10000
		// / 1000 = 19660.
		EventSounds.startEvent(10);
		assertEquals(0, EventSounds.getCounter());
		assertEquals(300, EventSounds.getGaugeCounter());
		assertTrue(EventSounds.getGaugeValue() > 0);
		assertEquals("Spin", EventSounds.getCaption(0));
		EventSounds.land();
		assertEquals(300, EventSounds.getCounter());
		assertEquals(0, EventSounds.getGaugeValue());
		assertEquals("Landed +300", EventSounds.getCaption(1));
		EventSounds.startEvent(9);
		// Event 9 adds 200 to waiting, and the crash drops them.
		EventSounds.crash();
		assertEquals("a crash loses the waiting points", 300, EventSounds.getCounter());
		// collect adds the 50 points of event 16 to the score at once: 300 + 50 = 350.
		EventSounds.collect(16);
		assertEquals("a pickup scores at once", 350, EventSounds.getCounter());
		// 2500 ms is past CAPTION_TIME of 2000, so both captions expire.
		EventSounds.update(2500);
		assertNull(EventSounds.getCaption(0));
		assertNull(EventSounds.getCaption(1));
	}

	@Test
	public void timedMissionNeedsItsTargetInTimeAndOpensTheNextLevel() throws Exception {
		EventSounds.startMission(8);
		// Each power-up scores 200, so two make 400, above the 300 target of mission 8.
		EventSounds.collect(15);
		EventSounds.collect(15);
		assertEquals(400, EventSounds.getCounter());
		EventSounds.onTimeout();
		// A timeout fails the mission even with 400 points.
		assertFalse("a timeout fails the mission", EventSounds.isMissionSuccessful());
		EventSounds.finishMission();
		// A failed mission does not write key 27 + 8 - 7 = 28, so it still holds 2.
		assertEquals(2, GameProgress.getProgress(28));
		assertTrue(EventSounds.getMissionText().startsWith("Failed."));

		EventSounds.startMission(8);
		EventSounds.collect(15);
		assertFalse("below the target", EventSounds.isMissionSuccessful());
		EventSounds.collect(15);
		// Success with levels[1] still nonzero clears that byte, sets key 28 to 0 and rewrites
		// record 1.
		EventSounds.finishMission();
		assertTrue(EventSounds.isMissionSuccessful());
		assertTrue(EventSounds.getMissionText().contains("Score: 400"));
		assertEquals("level 2 opens", 0, GameProgress.getProgress(28));
		DataInputStream in = GameProgress.openForRead("OpenLevels", 1);
		// Only the byte at index 1 is cleared; the other bytes keep 2.
		assertEquals(2, in.readByte());
		assertEquals(0, in.readByte());
		assertEquals(2, in.readByte());
		GameProgress.closeStores();
	}

	@Test
	public void highScoresAreInsertedInOrderAndTiesGoBelow() throws Exception {
		EffectsProvider table = midlet().effectsScreen;
		// submitScore returns the rank from 1; the test reads 9 as not entered.
		assertEquals(1, table.submitScore(0, 50000));
		assertEquals(2, table.submitScore(0, 30000));
		assertEquals("a tie goes below the equal score", 2, table.submitScore(0, 50000));
		// Three scores are already in the table, so these five fill ranks 4 to 8.
		for (int i = 0; i < 5; i++) {
			table.submitScore(0, 9000);
		}
		assertEquals("a tie with eighth place is not entered", 9, table.submitScore(0, 9000));
		assertEquals("a score below eighth place is not entered", 9, table.submitScore(0, 10));
		assertArrayEquals(new int[] { 50000, 50000, 30000, 9000, 9000, 9000, 9000, 9000 }, storedScores());
	}

	/** The eight scores of record 1 of the HoF store, first place first. */
	private static int[] storedScores() throws Exception {
		// The record starts with a string that is skipped, then holds eight pairs of a name string
		// and an int score.
		DataInputStream in = GameProgress.openForRead("HoF", 1);
		in.readUTF();
		int[] scores = new int[8];
		for (int rank = 0; rank < 8; rank++) {
			in.readUTF();
			scores[rank] = in.readInt();
		}
		GameProgress.closeStores();
		return scores;
	}
}
