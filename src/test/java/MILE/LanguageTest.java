/*
 * Runs each of the five languages from a wiped store. Its dictionary must load with 50 entries,
 * and the screens whose texts take numbers must draw without a fault. A restart that keeps the
 * store must then find the language saved.
 */
package MILE;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest {
	@Test
	public void eachLanguageLoadsItsDictionaryIsSavedAndReachesTheMainMenu() throws Exception {
		// The codes only label failures; their order must match the list on the language select.
		final String[] codes = { "en", "fr", "it", "de", "es" };
		for (int language = 0; language < codes.length; ++language) {
			Phone phone = Phone.start(true);
			try {
				phone.chooseLanguage(language);
				assertEquals(codes[language], 50, ((Object[]) phone.get("Localization", "localizedStrings")).length);
				// The texts that take numbers: both kinds of challenge description, then the
				// standings heading, reached by continuing a championship saved there.
				phone.press(Phone.SELECT);
				phone.waitState(6, 5000);
				phone.press(Phone.DOWN, Phone.SELECT);
				phone.waitState(13, 5000);
				phone.press(Phone.RIGHT);
				assertEquals(1, phone.getInt("GameMain", "menuIndex"));
				phone.press(Phone.SOFT_RIGHT);
				phone.waitState(6, 5000);
				phone.press(Phone.SOFT_RIGHT);
				phone.waitState(5, 5000);
				phone.set("GameMain", "resumeState", 18);
				phone.set("GameMain", "playerQualified", true);
				phone.press(Phone.SELECT);
				phone.waitState(6, 5000);
				phone.press(Phone.SELECT);
				phone.waitState(18, 5000);
				// The frames on the standings let paint format its numbers; stop fails on any
				// fault caught there.
				phone.waitFrames(3);
			} finally {
				phone.stop();
			}
			phone = Phone.start(false);
			try {
				assertEquals(codes[language], language, phone.getInt("Localization", "languageIndex"));
			} finally {
				phone.stop();
			}
		}
	}
}
