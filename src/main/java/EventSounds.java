import java.io.DataOutputStream;

/**
 * Mission and score keeper of a run. The rider reports its events here by number: 1 and 2 turns,
 * 7, 8 and 9 grabs, 10 a spin, 11 a twist, 13 a ramp, 14 a rail, 15 a power-up and 16 a pickup.
 * A trick's points wait for the landing. Missions 1 to 7 are training, each done by its goal event
 * and a clean landing after it; 8 to 18 are timed missions with a target score; 19 is the race and
 * 20 and up the tournament rounds, whose scores go to the high-score table. No audio is played.
 */
public final class EventSounds {
	/**
	 * Name string and points of each event number; -1 where the event has no name.
	 */
	private static final int[] EVENT_TEXT = { -1, 20, 21, -1, -1, -1, -1, 22, 23, 24, 25, 26, -1, 27, 28, 29, 30 };
	private static final int[] EVENT_POINTS = { 0, 0, 0, 0, 0, 0, 0, 100, 150, 200, 300, 300, 0, 50, 50, 200, 50 };
	/**
	 * Goal event of the training missions 1 to 7.
	 */
	private static final int[] TRAINING_GOAL = { 13, 7, 8, 9, 10, 11, 14 };
	/**
	 * Target score of the timed missions 8 to 18.
	 */
	private static final int[] TARGET_SCORE = { 300, 600, 700, 800, 900, 1000, 1100, 1200, 1300, 1400, 1500 };
	private static final int TEXT_TRAINING = 40;
	private static final int TEXT_TIMED = 47;
	private static final int TEXT_RACE = 58;
	private static final int TEXT_ROUND = 59;
	private static final int TEXT_SUCCESS = 60;
	private static final int TEXT_FAILURE = 61;
	private static final int TEXT_LANDED = 31;
	private static final int TEXT_CRASH = 32;
	/**
	 * A rail earns a point every this many milliseconds.
	 */
	private static final int RAIL_TIME_PER_POINT = 10;
	private static final int CAPTION_TIME = 2000;
	private static byte[] levels;
	private static EffectsProvider scores;
	private static int mission;
	private static int score;
	private static int waiting;
	private static int railTime;
	private static int current;
	private static boolean goalPending;
	private static boolean goalDone;
	private static boolean timedOut;
	private static boolean finished;
	private static boolean successful;
	private static String[] captions = new String[2];
	private static int[] captionTimes = new int[2];

	private EventSounds() {
	}

	public static void init(byte[] openLevels, EffectsProvider highScores) {
		levels = openLevels;
		scores = highScores;
	}

	public static void reset() {
		score = 0;
		waiting = 0;
		current = 0;
		captions[0] = null;
		captions[1] = null;
	}

	public static void startMission(int m) {
		mission = m;
		score = 0;
		waiting = 0;
		current = 0;
		goalPending = false;
		goalDone = false;
		timedOut = false;
		finished = false;
		successful = false;
	}

	public static String getMissionText() {
		String[] number = { Integer.toString(finished ? score : mission < 8 ? mission : mission < 19 ? TARGET_SCORE[mission - 8] : mission - 19) };
		if (finished) {
			return StringTable.formatString(successful ? TEXT_SUCCESS : TEXT_FAILURE, number);
		} else if (mission < 8) {
			return StringTable.formatString(TEXT_TRAINING + mission - 1, number);
		} else if (mission < 19) {
			return StringTable.formatString(TEXT_TIMED + mission - 8, number);
		}
		return StringTable.formatString(mission == 19 ? TEXT_RACE : TEXT_ROUND, number);
	}

	public static boolean isMissionSuccessful() {
		if (finished) {
			return successful;
		}
		return mission < 8 ? goalDone : !timedOut && mission < 19 && score >= TARGET_SCORE[mission - 8];
	}

	public static void onTimeout() {
		timedOut = true;
	}

	/**
	 * Fixes the result. A successful timed mission opens the next level, in progress keys 27 to 36
	 * and in record 1 of the OpenLevels store; a race or round hands its score to the table.
	 */
	public static void finishMission() {
		successful = mission < 19 ? isMissionSuccessful() : !timedOut;
		finished = true;
		if (mission >= 8 && mission < 17 && successful && levels[mission - 7] != 0) {
			levels[mission - 7] = 0;
			GameProgress.setProgress(27 + mission - 7, 0);
			try {
				DataOutputStream out = GameProgress.openForWrite("OpenLevels", 1);
				out.write(levels);
			} catch (Exception e) {
			}
			GameProgress.closeStores();
		}
		if (mission >= 19) {
			scores.submitScore(0, score);
		}
	}

	public static void update(int deltaMs) {
		if (current == 14) {
			railTime += deltaMs;
			waiting += railTime / RAIL_TIME_PER_POINT;
			railTime %= RAIL_TIME_PER_POINT;
		}
		for (int i = 0; i < 2; i++) {
			captionTimes[i] -= deltaMs;
			if (captionTimes[i] <= 0) {
				captions[i] = null;
			}
		}
	}

	private static void showCaption(int index, String text) {
		captions[index] = text;
		captionTimes[index] = CAPTION_TIME;
	}

	public static void startEvent(int id) {
		current = id;
		railTime = 0;
		waiting += EVENT_POINTS[id];
		if (EVENT_TEXT[id] != -1) {
			showCaption(0, StringTable.getString(EVENT_TEXT[id]));
		}
		if (mission >= 1 && mission < 8 && id == TRAINING_GOAL[mission - 1]) {
			goalPending = true;
		}
	}

	public static void endEvent() {
		current = 0;
	}

	public static void land() {
		if (waiting > 0) {
			showCaption(1, StringTable.formatString(TEXT_LANDED, new String[] { Integer.toString(waiting) }));
		}
		score += waiting;
		waiting = 0;
		current = 0;
		goalDone |= goalPending;
		goalPending = false;
	}

	public static void crash() {
		showCaption(1, StringTable.getString(TEXT_CRASH));
		waiting = 0;
		current = 0;
		goalPending = false;
	}

	public static void rideRail(int face) {
		current = 14;
	}

	public static void collect(int id) {
		score += EVENT_POINTS[id];
		showCaption(0, StringTable.getString(EVENT_TEXT[id]));
	}

	public static int getCounter() {
		return score;
	}

	public static int getGaugeValue() {
		return waiting > 0 ? Math.min(0x10000, Math.max(1, waiting * 0x10000 / 1000)) : 0;
	}

	public static int getGaugeCounter() {
		return waiting;
	}

	public static String getCaption(int index) {
		return captions[index];
	}
}
