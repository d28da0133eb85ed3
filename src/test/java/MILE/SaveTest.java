/*
 * Writes a value into each saved setting by reflection while the main menu only draws. It saves by
 * turning sound off on the options screen and leaving it. It then restarts without wiping the
 * store and checks that every value, the sound flag and the language read back the same.
 */
package MILE;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

public class SaveTest {
	@Test
	public void everythingSavedIsReadBackByLoadGameAfterARestart() throws Exception {
		Phone phone = Phone.start(true);
		// Six names and six points fill the six hi-score slots and are copied into the game's own
		// arrays.
		final String[] names = { "BOB", "DASH", "SPEEDY", "ZIP", "RAPID", "SWIFT" };
		final String[] times = { "12345", "8000", "6000", "4000", "2000", "1000" };
		try {
			phone.chooseLanguage(2);
			// Set while the main menu only draws; saved through the options screen.
			phone.set("GameMain", "playerQualified", true);
			phone.set("GameMain", "roundIndex", 4);
			phone.set("GameMain", "selectedMap", 5);
			phone.set("GameMain", "resumeState", 19);
			// Values differ by driver and by field, so a field read into the wrong place fails:
			// driver 2 gets driverIndex 1, score 207, bankedCoins 3 and upgrades 2, 3 and 0.
			for (int i = 0; i < 4; ++i) {
				final Object driver = phone.driver(i);
				Phone.set(driver, "driverIndex", 3 - i);
				Phone.set(driver, "score", 100 * i + 7);
				Phone.set(driver, "bankedCoins", i + 1);
				Phone.set(driver, "accelUpgrade", i % 4);
				Phone.set(driver, "speedUpgrade", (i + 1) % 4);
				Phone.set(driver, "handlingUpgrade", (i + 2) % 4);
			}
			Array.setByte(phone.get("GameMain", "challengeStatus"), 13, (byte) 1);
			Array.setShort(phone.get("GameMain", "bestScores"), 13, (short) 777);
			System.arraycopy(names, 0, phone.get("GameMain", "hiScoreNames"), 0, 6);
			System.arraycopy(times, 0, phone.get("GameMain", "hiScorePoints"), 0, 6);
			phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
			phone.waitState(9, 5000);
			// Select toggles sound off, which is read back below as soundOn false.
			phone.press(Phone.SELECT);
			phone.press(Phone.SOFT_RIGHT);
			phone.waitState(5, 5000);
		} finally {
			phone.stop();
		}
		phone = Phone.start(false);
		try {
			assertFalse((Boolean) phone.get("GameCanvas", "soundOn"));
			assertEquals(2, phone.getInt("Localization", "languageIndex"));
			assertTrue((Boolean) phone.get("GameMain", "playerQualified"));
			assertEquals(4, phone.getInt("GameMain", "roundIndex"));
			assertEquals(5, phone.getInt("GameMain", "selectedMap"));
			assertEquals(19, phone.getInt("GameMain", "resumeState"));
			for (int i = 0; i < 4; ++i) {
				final Object driver = phone.driver(i);
				// The int is boxed to an Integer and compared with equals against the field's
				// boxed value.
				assertEquals(3 - i, Phone.get(driver, "driverIndex"));
				assertEquals(100 * i + 7, Phone.get(driver, "score"));
				assertEquals(i + 1, Phone.get(driver, "bankedCoins"));
				assertEquals(i % 4, Phone.get(driver, "accelUpgrade"));
				assertEquals((i + 1) % 4, Phone.get(driver, "speedUpgrade"));
				assertEquals((i + 2) % 4, Phone.get(driver, "handlingUpgrade"));
			}
			assertEquals(1, Array.getByte(phone.get("GameMain", "challengeStatus"), 13));
			// Challenge 0 was never set here, yet it reads back as opened, status 2.
			assertEquals(2, Array.getByte(phone.get("GameMain", "challengeStatus"), 0));
			assertEquals(777, Array.getShort(phone.get("GameMain", "bestScores"), 13));
			// 'O' is kept as the '0' that the font draws for it.
			names[0] = "B0B";
			assertArrayEquals(names, (String[]) phone.get("GameMain", "hiScoreNames"));
			assertArrayEquals(times, (String[]) phone.get("GameMain", "hiScorePoints"));
		} finally {
			phone.stop();
		}
	}
}
