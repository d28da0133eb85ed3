/*
 * Static tables shared by the game: language codes, the selected language index, per-language
 * strings and driver names.
 */
package MILE;

public final class Localization {
   static final String[] languageCodes = new String[]{"en", "fr", "it", "de", "es"};
   static int languageIndex = 0;
   static String[][] localizedStrings;
   static final String[] driverNames = new String[]{"JENSON BUTTON", "RAYMOND PILL", "ARTON TENOR", "MARVIN HEART"};
}
