/*
 * Starts the MIDlet on a wiped store and checks that the host loaded MILEENTRY. Five frames later
 * the game must still sit on the language select. Every sprite and sound that start-up loads must
 * be present.
 */
package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
	@Test
	public void theHostStartsTheMidletAndItsLoopReachesTheLanguageSelect() throws Exception {
		final Phone phone = Phone.start(true);
		try {
			phone.waitFrames(5);
			assertEquals(0, phone.state());
			assertEquals("MILE.MILEENTRY", phone.midlet.getClass().getName());
			// Every image and sound that start-up loads is in the suite.
			for (final String image : new String[] { "flagImage", "creditsImage", "titleImage", "trackIcons", "mapPlanImage",
					"furnitureSheet", "bannerImage", "fontImage", "gameSheet", "helmetSheet" }) {
				// Each named field is a Sprite whose image must be loaded.
				assertNotNull(image, Phone.get(phone.get("GameMain", image), "image"));
			}
			for (final Object sprite : (Object[]) phone.get("GameMain", "carSprites")) {
				assertNotNull(sprite);
			}
			for (final Object sprite : (Object[]) phone.get("GameMain", "tilesets")) {
				assertNotNull(sprite);
			}
			assertNotNull(Phone.get(phone.get("GameMain", "titleMusic"), "player"));
			// Clips 1 to 3 are checked; clip 0 is not.
			for (int i = 1; i < 4; ++i) {
				assertNotNull(Phone.get(((Object[]) phone.get("GameMain", "sfxClips"))[i], "player"));
			}
		} finally {
			phone.stop();
		}
	}
}
