/*
 * Drives the menus of a freshly started game by key presses. It covers continuing a saved
 * championship after a restart, pausing a race by key and by hiding the canvas, wrap-around and
 * back on the menus, and a banner wider than the screen. It also covers paged instructions and
 * about, the sound and reset options, quitting, and the idle demo. Menu moves are checked through
 * menuIndex and screens through GameMain's state number, which waitState polls until it appears
 * and one more frame has run.
 */
package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

public class MenuTest {
	/**
	 * Reads GameMain's flag for whether the title music is on.
	 */
	static boolean musicPlaying(final Phone phone) throws Exception {
		return (Boolean) phone.get("GameMain", "musicPlaying");
	}

	@Test
	public void continueReturnsToTheSavedRoundAfterARestart() throws Exception {
		Phone phone = Phone.start(true);
		try {
			phone.chooseLanguage(1);
			phone.newChampionship();
			// Back to the main menu from the round title keeps the championship to continue.
			phone.press(Phone.SOFT_RIGHT);
			phone.waitState(5, 5000);
		} finally {
			phone.stop();
		}
		phone = Phone.start(false);
		try {
			// The language select opens on the saved language, index 1.
			assertEquals(1, phone.getInt("GameMain", "menuIndex"));
			phone.press(Phone.SELECT);
			phone.waitState(1, 5000);
			phone.waitState(5, 20000);
			phone.press(Phone.SELECT);
			phone.waitState(6, 5000);
			// With a championship saved, select game opens on continue, entry 0. gameMode 0 marks
			// the championship, where 2 marks the collection challenge.
			assertEquals(0, phone.getInt("GameMain", "menuIndex"));
			phone.press(Phone.SELECT);
			phone.waitState(14, 5000);
			assertEquals(0, phone.getInt("GameMain", "gameMode"));
		} finally {
			phone.stop();
		}
	}

	@Test
	public void aRacePausesOnTheLeftSoftKeyAndWhenTheCanvasIsHidden() throws Exception {
		final Phone phone = Phone.start(true);
		try {
			phone.chooseLanguage(0);
			phone.newChampionship();
			phone.press(Phone.SELECT);
			phone.waitState(16, 5000);
			phone.press(Phone.SOFT_LEFT);
			phone.waitState(11, 5000);
			phone.press(Phone.SELECT);
			phone.waitState(16, 5000);
			// Another screen on the phone hides the canvas.
			final Display display = Display.getDisplay(phone.midlet);
			final Displayable canvas = display.getCurrent();
			display.setCurrent(new Form("call"));
			// No frames run while the canvas is hidden.
			while (phone.state() != 11) {
				Thread.sleep(2);
			}
			display.setCurrent(canvas);
			// Keys go to the current screen, so they wait until frames run again.
			phone.waitFrames(1);
			phone.press(Phone.DOWN, Phone.SELECT);
			phone.waitState(5, 5000);
			// The challenge pause menu leads back to the challenges.
			phone.press(Phone.SELECT);
			phone.waitState(6, 5000);
			// Select game opens on continue, because a championship is running, so two downs reach
			// entry 2, the challenges.
			phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
			phone.waitState(13, 5000);
			phone.press(Phone.SELECT);
			phone.waitState(16, 5000);
			phone.press(Phone.SOFT_LEFT);
			// A challenge pauses into its own menu, 29, whose second entry returns to the
			// challenge list.
			phone.waitState(29, 5000);
			phone.press(Phone.DOWN, Phone.SELECT);
			phone.waitState(13, 5000);
		} finally {
			phone.stop();
		}
	}

	@Test
	public void menusMoveByTheStateTableWithBackAndWrapAround() throws Exception {
		final Phone phone = Phone.start(true);
		try {
			phone.chooseLanguage(0);
			// Main menu: up from the first entry wraps to quit; back opens the quit choice.
			phone.press(Phone.UP);
			// The main menu has entries 0 to 3, so up from 0 wraps to 3.
			assertEquals(3, phone.getInt("GameMain", "menuIndex"));
			phone.press(Phone.SOFT_RIGHT);
			phone.waitState(10, 5000);
			phone.press(Phone.SOFT_RIGHT);
			phone.waitState(5, 5000);
			// Select game without a championship skips continue both ways.
			phone.press(Phone.SELECT);
			phone.waitState(6, 5000);
			// Without a championship, continue at 0 is skipped: the cursor starts on 1, up from 1
			// wraps to 3, and down from 3 wraps to 1.
			assertEquals(1, phone.getInt("GameMain", "menuIndex"));
			phone.press(Phone.UP);
			assertEquals(3, phone.getInt("GameMain", "menuIndex"));
			phone.press(Phone.DOWN);
			assertEquals(1, phone.getInt("GameMain", "menuIndex"));
			// Hi-score table, and back to the main menu.
			phone.press(Phone.UP, Phone.SELECT);
			phone.waitState(23, 5000);
			phone.press(Phone.SELECT);
			phone.waitState(5, 5000);
		} finally {
			phone.stop();
		}
	}

	@Test
	public void theMainMenuDrawsABannerWiderThanTheScreen() throws Exception {
		final Phone phone = Phone.start(true);
		try {
			// A 200 px banner centred on the 176 px screen has all four corners off screen.
			final Image image = Image.createImage(200, 60);
			final Graphics graphics = image.getGraphics();
			graphics.setColor(0x00ff00);
			graphics.fillRect(0, 0, 200, 60);
			final Constructor<?> constructor = phone.loader.loadClass("MILE.Sprite").getDeclaredConstructor();
			constructor.setAccessible(true);
			final Object banner = constructor.newInstance();
			Phone.set(banner, "image", image);
			Phone.set(banner, "width", 200);
			Phone.set(banner, "height", 60);
			// It is set before the language is chosen, so the first main-menu frames draw this
			// banner instead of the loaded one.
			phone.set("GameMain", "bannerImage", banner);
			phone.chooseLanguage(0);
			phone.waitFrames(3);
			final int[] pixel = new int[1];
			// x 88 is the middle of the 176 px screen, inside the banner however its edges are
			// clipped; the alpha byte is masked off below.
			DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(pixel, 0, 1, 88, 50, 1, 1);
			assertEquals(0x00ff00, pixel[0] & 0xffffff);
		} finally {
			phone.stop();
		}
	}

	@Test
	public void instructionsAndAboutArePagedAndBackReturns() throws Exception {
		final Phone phone = Phone.start(true);
		try {
			phone.chooseLanguage(0);
			phone.press(Phone.DOWN, Phone.SELECT);
			phone.waitState(8, 5000);
			// pages holds the length of dictionary entry 4. At ten per page, rounding up, 23 would
			// give 3 pages and a stateMaxIndex of 2.
			final int pages = ((Object[]) ((Object[]) phone.get("Localization", "localizedStrings"))[4]).length;
			assertEquals((pages + 9) / 10 - 1, phone.getInt("GameMain", "stateMaxIndex"));
			for (int i = 0; i < 3; ++i) {
				phone.press(Phone.RIGHT);
			}
			// Three presses right must leave the cursor on the last page.
			assertEquals(phone.getInt("GameMain", "stateMaxIndex"), phone.getInt("GameMain", "menuIndex"));
			phone.press(Phone.SOFT_RIGHT);
			phone.waitState(5, 5000);
			// Entry 2 of the main menu is options, 9; entry 2 there opens the about pages, 28.
			phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
			phone.waitState(9, 5000);
			phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
			phone.waitState(28, 5000);
			assertTrue(((String[]) ((Object[]) phone.get("Localization", "localizedStrings"))[3])[0].endsWith(" 0.4.1"));
			phone.press(Phone.RIGHT);
			// Right turns to the second about page, and back returns to options.
			assertEquals(1, phone.getInt("GameMain", "menuIndex"));
			phone.press(Phone.SOFT_RIGHT);
			phone.waitState(9, 5000);
		} finally {
			phone.stop();
		}
	}

	@Test
	public void optionsTurnSoundOffAndOnAndResetDataOnlyOnYes() throws Exception {
		Phone phone = Phone.start(true);
		try {
			phone.chooseLanguage(0);
			// Title music plays on the menus.
			assertTrue(musicPlaying(phone));
			assertEquals("music\n", Phone.played.toString());
			phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
			phone.waitState(9, 5000);
			// The first options entry toggles sound: off stops the music, and on starts it again,
			// adding a second "music".
			phone.press(Phone.SELECT);
			assertFalse((Boolean) phone.get("GameCanvas", "soundOn"));
			assertFalse(musicPlaying(phone));
			phone.press(Phone.SELECT);
			assertTrue(musicPlaying(phone));
			assertEquals("music\nmusic\n", Phone.played.toString());
			// A third press leaves sound off, so leaving options saves it off.
			phone.press(Phone.SELECT);
			phone.press(Phone.SOFT_RIGHT);
			phone.waitState(5, 5000);
		} finally {
			phone.stop();
		}
		// Sound off was saved: no music after a restart.
		phone = Phone.start(false);
		try {
			assertFalse((Boolean) phone.get("GameCanvas", "soundOn"));
			phone.chooseLanguage(0);
			assertEquals("", Phone.played.toString());
			// Reset data: no keeps an opened challenge, yes locks it again and turns sound on.
			Array.setByte(phone.get("GameMain", "challengeStatus"), 4, (byte) 2);
			phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
			phone.waitState(9, 5000);
			phone.press(Phone.DOWN, Phone.SELECT);
			phone.waitState(25, 5000);
			// The first answer to the reset question, 25, is no.
			phone.press(Phone.SELECT);
			phone.waitState(9, 5000);
			assertEquals(2, Array.getByte(phone.get("GameMain", "challengeStatus"), 4));
			phone.press(Phone.DOWN, Phone.SELECT);
			phone.waitState(25, 5000);
			phone.press(Phone.DOWN, Phone.SELECT);
			phone.waitState(9, 5000);
			assertEquals(3, Array.getByte(phone.get("GameMain", "challengeStatus"), 4));
			assertTrue((Boolean) phone.get("GameCanvas", "soundOn"));
		} finally {
			phone.stop();
		}
	}

	@Test
	public void quitEndsTheLoopAndTheMidlet() throws Exception {
		final Phone phone = Phone.start(true);
		try {
			phone.chooseLanguage(0);
			phone.press(Phone.UP, Phone.SELECT);
			phone.waitState(10, 5000);
			phone.press(Phone.SELECT);
			phone.waitState(5, 5000);
			phone.press(Phone.UP, Phone.SELECT);
			phone.waitState(10, 5000);
			phone.press(Phone.DOWN);
			// The loop stops at once, so the key is not held over frames.
			MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().keyPressed(Phone.SELECT);
			// Quitting leaves state -2, and waitState skips its frame wait for negative states
			// because the loop no longer runs.
			phone.waitState(-2, 5000);
			final long deadline = System.currentTimeMillis() + 5000;
			// Polls until the host no longer reports this MIDlet as current, after exitApp has
			// called notifyDestroyed.
			while (MIDletBridge.getCurrentMIDlet() == phone.midlet) {
				assertTrue("the MIDlet did not end", System.currentTimeMillis() < deadline);
				Thread.sleep(5);
			}
		} finally {
			phone.stop();
		}
	}

	@Test
	public void leftIdleTheMainMenuRunsTheDemoUntilSelectOrItsTimeIsUp() throws Exception {
		final Phone phone = Phone.start(true);
		try {
			phone.chooseLanguage(0);
			// Left untouched, the main menu starts a demo race, state 16, with demoRace set.
			phone.waitState(16, 60000);
			assertTrue((Boolean) phone.get("GameMain", "demoRace"));
			// The start lights play their sounds.
			phone.waitFrames(60);
			final Object[] clips = (Object[]) phone.get("GameMain", "sfxClips");
			// Clips 1 and 2 must show among the sounds that Phone.played recorded.
			assertTrue(Phone.played.indexOf(clips[1].toString()) >= 0);
			assertTrue(Phone.played.indexOf(clips[2].toString()) >= 0);
			// When the demo's time is up it returns to the main menu, then idles into another
			// demo, which select leaves.
			phone.waitState(5, 60000);
			phone.waitState(16, 60000);
			phone.press(Phone.SELECT);
			phone.waitState(5, 5000);
		} finally {
			phone.stop();
		}
	}
}
