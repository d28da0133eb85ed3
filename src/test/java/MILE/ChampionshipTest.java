/*
 * Plays championship rounds in the headless Phone and follows them to their end screens. One test
 * jumps to the seventh round with the player's car, driver 3, at top speed and lets the computer
 * drive. It then steps through the opened challenges, the standings, name entry and the hi-score
 * table. The other test gives the three opponents top speed, so the player comes last and the
 * championship ends early. Both start from a wiped store and move between screens by key presses
 * and waits on state numbers.
 */
package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

public class ChampionshipTest {
	/**
	 * Unboxes an int field of a game object, such as a driver, that Phone.get reads by reflection.
	 */
	static int intOf(final Object object, final String name) throws Exception {
		return ((Integer) Phone.get(object, name)).intValue();
	}

	@Test
	public void theLastRoundEndsOnThePodiumWithNameEntryAndHiScores() throws Exception {
		final Phone phone = Phone.start(true);
		try {
			phone.chooseLanguage(0);
			phone.newChampionship();
			// Three opponents, each a driver other than the player's and each other's.
			final int[] drawModes = new int[4];
			for (int i = 0; i < 4; ++i) {
				drawModes[i] = intOf(phone.driver(i), "driverIndex");
			}
			// Each pair is compared once, because j runs only below i: six comparisons for the
			// four drivers.
			for (int i = 0; i < 4; ++i) {
				for (int j = 0; j < i; ++j) {
					assertNotEquals(drawModes[i], drawModes[j]);
				}
			}
			// The seventh round, with the player's car at top speed so that it is not last.
			phone.set("GameMain", "roundIndex", 6);
			Phone.set(phone.driver(3), "speedUpgrade", 3);
			phone.raceByComputer();
			phone.waitState(27, 5000);
			assertEquals(5, intOf(phone.driver(3), "lapCount"));
			for (int i = 0; i < 3; ++i) {
				assertTrue(intOf(phone.driver(i), "lapCount") >= 1);
			}
			// bestTime carries the finishing place here, with 1 for last, as the early-end test
			// shows; above 1 means the player beat at least one car.
			assertTrue(intOf(phone.driver(3), "bestTime") > 1);
			// The first time round 7 ends, its two challenges open.
			phone.press(Phone.SELECT);
			phone.waitState(21, 5000);
			assertEquals(2, Array.getByte(phone.get("GameMain", "challengeStatus"), 12));
			assertEquals(2, Array.getByte(phone.get("GameMain", "challengeStatus"), 13));
			// Standings: points are the place less one, ranked from the leader down.
			phone.press(Phone.SELECT);
			phone.waitState(18, 5000);
			final int[] order = (int[]) phone.get("GameMain", "raceOrder");
			for (int i = 0; i < 4; ++i) {
				// Earlier rounds were skipped by setting roundIndex, so each total is this round's
				// points alone: place 3 gives 2.
				assertEquals(intOf(phone.driver(i), "bestTime") - 1, intOf(phone.driver(i), "totalScore"));
				if (i > 0) {
					assertTrue(intOf(phone.driver(order[i - 1]), "totalScore") >= intOf(phone.driver(order[i]), "totalScore"));
				}
			}
			phone.press(Phone.SELECT);
			phone.waitState(17, 5000);
			phone.press(Phone.SELECT);
			phone.waitState(26, 5000);
			// A score that makes the table: name entry, one letter changed, then the table.
			Phone.set(phone.driver(3), "score", 5000);
			phone.press(Phone.SELECT);
			phone.waitState(24, 5000);
			// Down moves the first letter on by one, P to Q.
			phone.press(Phone.DOWN);
			phone.press(Phone.SELECT);
			phone.waitState(23, 5000);
			assertEquals("QLAYER", ((String[]) phone.get("GameMain", "hiScoreNames"))[3]);
			assertEquals("5000", ((String[]) phone.get("GameMain", "hiScorePoints"))[3]);
			assertEquals("4000", ((String[]) phone.get("GameMain", "hiScorePoints"))[4]);
			assertFalse((Boolean) phone.get("GameMain", "playerQualified"));
			phone.press(Phone.SELECT);
			phone.waitState(5, 5000);
		} finally {
			phone.stop();
		}
	}

	@Test
	public void finishingLastEndsTheChampionshipEarly() throws Exception {
		final Phone phone = Phone.start(true);
		try {
			phone.chooseLanguage(0);
			phone.newChampionship();
			for (int i = 0; i < 3; ++i) {
				Phone.set(phone.driver(i), "speedUpgrade", 3);
			}
			phone.raceByComputer();
			phone.waitState(27, 5000);
			assertEquals(1, intOf(phone.driver(3), "bestTime"));
			phone.press(Phone.SELECT);
			phone.waitState(20, 5000);
			assertFalse((Boolean) phone.get("GameMain", "playerQualified"));
			phone.press(Phone.SELECT);
			phone.waitState(5, 5000);
		} finally {
			phone.stop();
		}
	}
}
