package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

public class ChallengeTest {
	/** Opens select challenge from the main menu and moves to the challenge. */
	static void selectChallenge(final Phone phone, final int challenge) throws Exception {
		phone.press(Phone.SELECT);
		phone.waitState(6, 5000);
		phone.press(Phone.DOWN, Phone.SELECT);
		phone.waitState(13, 5000);
		for (int i = 0; i < challenge; ++i) {
			phone.press(Phone.RIGHT);
		}
	}

	/**
	 * Timed laps on map 4, whose start straight holds regions 14 and 0: the demo's driving takes
	 * the player's car round, and the player crosses the line on the straight, where no steering is
	 * needed, so that the lap counts as the player's.
	 */
	static int timedChallenge(final Phone phone, final int target) throws Exception {
		Array.setByte(phone.get("GameMain", "challengeStatus"), 8, (byte) 2);
		Array.setShort(phone.get("GameMain", "bestScores"), 8, (short) target);
		selectChallenge(phone, 8);
		phone.press(Phone.SELECT);
		phone.waitState(16, 5000);
		final Object car = phone.driver(phone.getInt("GameMain", "playerIndex"));
		final long deadline = System.currentTimeMillis() + 60000;
		while (phone.state() == 16) {
			final int region = ((Integer) Phone.get(car, "lastStripe")) & 15;
			phone.set("GameMain", "demoRace", region != 14 && region != 0);
			phone.set("GameMain", "stateStartTime", phone.frame());
			assertTrue("the challenge did not end", System.currentTimeMillis() < deadline);
			Thread.sleep(1);
		}
		phone.set("GameMain", "demoRace", false);
		assertEquals(3, ((Integer) Phone.get(car, "lapCount")).intValue());
		return ((Integer) Phone.get(car, "bestTime")).intValue();
	}

	@Test
	public void timedLapsPassOnlyUnderTheTargetAndKeepTheBestTime() throws Exception {
		final Phone phone = Phone.start(true);
		try {
			phone.chooseLanguage(0);
			final int best = timedChallenge(phone, 999);
			phone.waitState(31, 5000);
			assertEquals(1, Array.getByte(phone.get("GameMain", "challengeStatus"), 8));
			assertEquals(best, Array.getShort(phone.get("GameMain", "bestScores"), 8));
			phone.press(Phone.SELECT);
			phone.waitState(13, 5000);
			phone.press(Phone.SOFT_RIGHT);
			phone.waitState(6, 5000);
			phone.press(Phone.SOFT_RIGHT);
			phone.waitState(5, 5000);
			// A target no lap can beat fails, and the record stays.
			timedChallenge(phone, 1);
			phone.waitState(32, 5000);
			assertEquals(1, Array.getShort(phone.get("GameMain", "bestScores"), 8));
			phone.press(Phone.SELECT);
			phone.waitState(13, 5000);
		} finally {
			phone.stop();
		}
	}

	@Test
	public void collectionPassesOnEnoughItemsAndFailsWhenTimeRunsOut() throws Exception {
		final Phone phone = Phone.start(true);
		try {
			phone.chooseLanguage(0);
			// Challenge 1 collects 10 items; without them the time runs out.
			selectChallenge(phone, 1);
			phone.press(Phone.SELECT);
			phone.waitState(16, 5000);
			assertEquals(2, phone.getInt("GameMain", "gameMode"));
			assertEquals(12, phone.getInt("GameMain", "spriteCount"));
			phone.waitState(32, 60000);
			assertEquals(2, Array.getByte(phone.get("GameMain", "challengeStatus"), 1));
			phone.press(Phone.SELECT);
			phone.waitState(13, 5000);
			// Back on the list the cursor is on challenge 1 again. Holding all ten ends it passed.
			phone.press(Phone.RIGHT, Phone.SELECT);
			phone.waitState(16, 5000);
			while (phone.getInt("GameMain", "raceStartTime") == -1) {
				Thread.sleep(2);
			}
			Phone.set(phone.driver(phone.getInt("GameMain", "playerIndex")), "pendingItems", 10);
			phone.waitState(31, 10000);
			assertEquals(1, Array.getByte(phone.get("GameMain", "challengeStatus"), 1));
		} finally {
			phone.stop();
		}
	}

	@Test
	public void aLockedChallengeRefusesToStart() throws Exception {
		final Phone phone = Phone.start(true);
		try {
			phone.chooseLanguage(0);
			selectChallenge(phone, 2);
			assertEquals(3, Array.getByte(phone.get("GameMain", "challengeStatus"), 2));
			phone.press(Phone.SELECT);
			phone.waitFrames(5);
			assertEquals(13, phone.state());
			assertEquals(2, phone.getInt("GameMain", "menuIndex"));
		} finally {
			phone.stop();
		}
	}
}
