package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

public class TrackTest {
	/** From the main menu, opens challenge 2 * map (a timed one on that map) and starts it. */
	static void startChallengeOn(final Phone phone, final int map, final boolean computerDriven) throws Exception {
		Array.setByte(phone.get("GameMain", "challengeStatus"), 2 * map, (byte) 2);
		ChallengeTest.selectChallenge(phone, 2 * map);
		phone.set("GameMain", "demoRace", computerDriven);
		phone.press(Phone.SELECT);
		phone.waitState(16, 5000);
		assertEquals(map, phone.getInt("GameMain", "selectedMap"));
	}

	@Test
	public void aComputerDrivenCarLapsEveryTrack() throws Exception {
		final Phone phone = Phone.start(true);
		try {
			phone.chooseLanguage(0);
			for (int map = 0; map < 7; ++map) {
				startChallengeOn(phone, map, true);
				final Object car = phone.driver(phone.getInt("GameMain", "playerIndex"));
				final long deadline = System.currentTimeMillis() + 60000;
				while ((Integer) Phone.get(car, "lapCount") < 1 && phone.state() == 16) {
					assertTrue("no lap on map " + map, System.currentTimeMillis() < deadline);
					Thread.sleep(5);
				}
				assertEquals("lap on map " + map, 1, ((Integer) Phone.get(car, "lapCount")).intValue());
				// The demo's driving leaves the race on select.
				phone.press(Phone.SELECT);
				phone.waitState(5, 5000);
			}
		} finally {
			phone.stop();
		}
	}

	@Test
	public void drivingTheWrongWayRoundShowsTheWarning() throws Exception {
		final Phone phone = Phone.start(true);
		try {
			phone.chooseLanguage(0);
			startChallengeOn(phone, 0, false);
			final Object car = phone.driver(phone.getInt("GameMain", "playerIndex"));
			while (phone.getInt("GameMain", "raceStartTime") == -1) {
				Thread.sleep(2);
			}
			phone.waitFrames(10);
			assertEquals(Boolean.FALSE, Phone.get(car, "wrongWay"));
			// A U-turn to the left, then the car runs back over the start line.
			phone.hold(Phone.LEFT, 40);
			final long deadline = System.currentTimeMillis() + 10000;
			while (!((Boolean) Phone.get(car, "wrongWay"))) {
				assertTrue("no wrong-way warning", System.currentTimeMillis() < deadline);
				Thread.sleep(2);
			}
		} finally {
			phone.stop();
		}
	}

	/** Puts the car at the centre of a plan cell of map 0 and runs one update. */
	static void updateAt(final Phone phone, final Object car, final int column, final int row, final int heading, final int speed)
			throws Exception {
		Phone.set(car, "worldX", (column * 16 + 8) << 8);
		Phone.set(car, "worldY", (row * 16 + 8) << 8);
		Phone.set(car, "heading", heading);
		Phone.set(car, "targetHeading", heading);
		Phone.set(car, "forwardSpeed", speed);
		Phone.set(car, "velX", 0);
		Phone.set(car, "velY", 0);
		Phone.set(car, "grip", 64);
		Phone.set(car, "height", 0);
		Phone.set(car, "vertVel", 0);
		car.getClass().getMethod("update").invoke(car);
	}

	@Test
	public void slowGroundWallsAndJumpsActOnTheCar() throws Exception {
		final Phone phone = Phone.start(true);
		try {
			phone.chooseLanguage(0);
			startChallengeOn(phone, 0, false);
			while (phone.getInt("GameMain", "raceStartTime") == -1) {
				Thread.sleep(2);
			}
			// Paused, the race leaves the cars alone.
			phone.press(Phone.SOFT_LEFT);
			phone.waitState(29, 5000);
			final Object car = phone.driver(phone.getInt("GameMain", "playerIndex"));
			final byte[] plan = (byte[]) phone.get("GameMain", "mapPlan");
			final int columns = 50;
			// Road: the start straight. Accelerating from 0 adds 26.
			updateAt(phone, car, 12, 30, 0, 0);
			assertEquals(26, ((Integer) Phone.get(car, "forwardSpeed")).intValue());
			// Slow ground beside it keeps 7/8 of that.
			assertEquals(5, plan[30 * columns + 4] & 15);
			updateAt(phone, car, 4, 30, 0, 0);
			assertEquals(26 * 7 >> 3, ((Integer) Phone.get(car, "forwardSpeed")).intValue());
			// Driving left into the wall at the map's edge: the car stays and bounces back.
			assertEquals(3, plan[30 * columns] & 15);
			updateAt(phone, car, 1, 30, 192, 156);
			assertEquals((1 * 16 + 8) << 8, ((Integer) Phone.get(car, "worldX")).intValue());
			assertTrue((Integer) Phone.get(car, "velX") < 0);
			// A jump cell throws the car up.
			int jump = 0;
			while ((plan[jump] & 15) != 6) {
				++jump;
			}
			updateAt(phone, car, jump % columns, jump / columns, 0, 0);
			assertEquals(524288, ((Integer) Phone.get(car, "vertVel")).intValue());
		} finally {
			phone.stop();
		}
	}
}
