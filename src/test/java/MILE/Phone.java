package MILE;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

/**
 * Runs the MIDlet in MicroEmulator's Headless host, which loads the game's classes through its
 * MIDlet class loader, and reads and drives the game from outside by reflection and key events.
 * The record store is kept in files under target/home, so a second start finds the first one's
 * save.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final File HOME = new File(System.getProperty("user.home"));

	/** A fault the game threw in paint, where all its logic runs: the host catches it and prints its trace. */
	static volatile String gameFault;

	/** The sounds the game started, as it prints them: each clip by name, and "music" for the looped title music. */
	static final StringBuffer played = new StringBuffer();

	static {
		// The game's System.out reaches the host's log.
		Logger.addAppender(event -> {
			final String line = event.getMessage();
			if (line != null && line.startsWith("Player sound")) {
				played.append(line.substring(12)).append('\n');
			} else if ("SOUND.play(): sound played with -1".equals(line)) {
				played.append("music\n");
			}
		});
		System.setErr(new PrintStream(System.err, true) {
			public void println(final Object line) {
				println(String.valueOf(line));
			}

			public void println(final String line) {
				if (gameFault == null && line != null && line.startsWith("\tat MILE.GameCanvas.paint(")) {
					gameFault = line;
				}
				super.println(line);
			}
		});
	}

	final MIDlet midlet;
	final ClassLoader loader;

	private Phone(final MIDlet midlet) {
		this.midlet = midlet;
		this.loader = midlet.getClass().getClassLoader();
	}

	/** Starts the MIDlet; a fresh start wipes the record store first. */
	static Phone start(final boolean fresh) throws Exception {
		gameFault = null;
		played.setLength(0);
		if (fresh) {
			delete(new File(HOME, ".microemulator"));
		}
		Headless.main(new String[] { "--rms", "file", "MILE.MILEENTRY" });
		final Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
		// Frames run as fast as the machine allows; the game counts time in frames.
		phone.set(phone.midlet, "canvas", "fps", 1000);
		phone.waitState(0, 20000);
		return phone;
	}

	private static void delete(final File file) {
		final File[] children = file.listFiles();
		if (children != null) {
			for (final File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	Field field(final String className, final String name) throws Exception {
		final Field field = this.loader.loadClass("MILE." + className).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	Object get(final String className, final String name) throws Exception {
		return field(className, name).get(null);
	}

	int getInt(final String className, final String name) throws Exception {
		return ((Number) get(className, name)).intValue();
	}

	void set(final String className, final String name, final Object value) throws Exception {
		field(className, name).set(null, value);
	}

	/** A field of an object of the game, such as one of GameMain.drivers. */
	static Object get(final Object object, final String name) throws Exception {
		final Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	static void set(final Object object, final String name, final Object value) throws Exception {
		final Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(object, value);
	}

	void set(final Object holder, final String path, final String name, final Object value) throws Exception {
		set(get(holder, path), name, value);
	}

	Object driver(final int index) throws Exception {
		return ((Object[]) get("GameMain", "drivers"))[index];
	}

	int state() throws Exception {
		return getInt("GameMain", "currentState");
	}

	int frame() throws Exception {
		return getInt("GameCanvas", "frameCount");
	}

	/** Waits for the game loop to run the frames, and fails if it has stopped. */
	void waitFrames(final int frames) throws Exception {
		final int end = frame() + frames;
		final long deadline = System.currentTimeMillis() + 20000;
		while (frame() < end) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("the game loop stopped in state " + state());
			}
			Thread.sleep(1);
		}
	}

	/**
	 * Waits until the game is in the state and its entry actions are done, and fails with the state
	 * it is in after timeout.
	 */
	void waitState(final int state, final long timeout) throws Exception {
		final long deadline = System.currentTimeMillis() + timeout;
		while (state() != state) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("expected state " + state + " but is in " + state());
			}
			Thread.sleep(2);
		}
		if (state >= 0) {
			waitFrames(1);
		}
	}

	/** Presses the keys one after another. */
	void press(final int... keyCodes) throws Exception {
		for (final int keyCode : keyCodes) {
			press(keyCode);
		}
	}

	/** Chooses the language at the language select and waits for the main menu. */
	void chooseLanguage(final int language) throws Exception {
		for (int i = 0; i < language; ++i) {
			press(DOWN);
		}
		press(SELECT);
		waitState(5, 20000);
	}

	/** From the main menu through select game (entry 1) and driver select to the round title. */
	void newChampionship() throws Exception {
		press(SELECT);
		waitState(6, 5000);
		press(SELECT);
		waitState(12, 5000);
		press(SELECT);
		waitState(14, 5000);
	}

	/**
	 * Runs the race with the demo's driving for the player's car too, keeping the demo's time limit
	 * away, until the race has ended and left state 16.
	 */
	void raceByComputer() throws Exception {
		set("GameMain", "demoRace", true);
		if (state() != 16) {
			press(SELECT);
			waitState(16, 5000);
		}
		final long deadline = System.currentTimeMillis() + 120000;
		while (getInt("GameMain", "raceTimer") >= 0 && state() == 16) {
			set("GameMain", "stateStartTime", frame());
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("the race did not end");
			}
			Thread.sleep(2);
		}
		set("GameMain", "demoRace", false);
		while (state() == 16) {
			Thread.sleep(2);
		}
	}

	/** Holds a key for a few frames, as a player does, and lets it go. */
	void press(final int keyCode) throws Exception {
		hold(keyCode, 3);
	}

	void hold(final int keyCode, final int frames) throws Exception {
		MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess().keyPressed(keyCode);
		waitFrames(frames);
		MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess().keyReleased(keyCode);
		waitFrames(3);
	}

	/** Ends the game loop as quitting does, which ends the MIDlet, and fails on a fault the game threw. */
	void stop() throws Exception {
		set("GameCanvas", "exitFlag", 1);
		set("GameCanvas", "restartFlag", 1);
		Thread.sleep(100);
		if (gameFault != null) {
			throw new AssertionError("the game threw an exception in paint" + gameFault);
		}
	}
}
