/*
 * Runs the game's screens as a state machine over static fields. setState switches between
 * numbered states and does the exit and entry work for each. handleInput turns key presses into
 * moves through stateTable. paint runs once per frame: it fires any timed transition, handles
 * input, draws the backdrop and then draws the screen for currentState. A race gets its map from
 * loadMap and its pickups from initCars, and endRound and computeRanks fix the finishing positions
 * that the results and championship screens score. loadAssets loads image, map and sound groups on
 * demand while a progress bar shows, and saveGame and loadGame keep settings, progress, challenges
 * and the name table in one record store record. init must run before paint, because it creates
 * the sprite and driver objects that most methods index.
 */
package MILE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class GameMain {
	/**
	 * One row per state number. Column 0 is the state paint moves to when a timed state's
	 * stateTimeout passes, and column 1 is where key 17 leads. Each later column is the confirm
	 * target for the menuIndex equal to its position minus 2. In row 5, {22, 10, 6, 8, 9, 10},
	 * confirming entry 0 goes to state 6 and entry 1 to state 8. A target of -3 returns to
	 * previousState and -2 quits, as setState handles them. Rows 3, 15 and 16 hold no menu
	 * targets.
	 */
	static final byte[][] stateTable;
	static int currentState = -1;
	/**
	 * Each setState sets this to the old currentState, so it is the state just left, or the same
	 * state when a state re-enters itself.
	 */
	static int previousState = -1;
	/**
	 * Copy of column 0 of the state's stateTable row, or -1. paint passes it to setState when
	 * stateTimeout expires.
	 */
	static int nextState = -1;
	/**
	 * State to jump to when state 6 is left for state 14. It is set when a championship screen is
	 * left for the main menu or when the championship pause menu opens, and saveGame keeps it
	 * across runs.
	 */
	static int resumeState = -1;
	/**
	 * Frame number at which paint fires nextState, or -1 when off. setState sets it 40 frames
	 * ahead for states 1 to 4 only.
	 */
	static int stateTimeout = -1;
	static int stateStartTime = 0;
	/**
	 * How many times in a row the current state has been entered from itself. A confirm whose
	 * stateTable target is the same state makes it 1 or more, and several entry actions read that
	 * as the choice being made.
	 */
	static int stateRepeatCount = 0;
	/**
	 * Menu size that handleInput uses to wrap menuIndex. It is the row length minus 2 unless the
	 * entry action sets its own: the language count, the driver count, the challenge count, or,
	 * for the paged lists 8 and 28, the last page index.
	 */
	static int stateMaxIndex = 0;
	static int menuIndex = 0;
	/**
	 * These two arrays seed the name table in resetGameData. hiScorePoints and hiScoreNames are
	 * sized from them and used in step, so the two must stay the same length.
	 */
	static final String[] defaultScores = { "10000", "8000", "6000", "4000", "2000", "1000" };
	static final String[] defaultNames = { "ACE", "DASH", "SPEEDY", "ZIP", "RAPID", "SWIFT" };
	static final int[] mapOffsetsX = { 43776, 84736, 38912, 199424, 117504, 11008, 232192 };
	static final int[] mapOffsetsY = { 124928, 141312, 198656, 83968, 100352, 59392, 108544 };
	/**
	 * Map width and height in 32-pixel cells, by selectedMap. The plan read by getTileType,
	 * getTileIndex and getTileRegion is twice as fine in each direction (16-pixel cells), so its
	 * rows are mapColumns << 1 wide.
	 */
	static final byte[] mapColumns = { 25, 27, 36, 30, 19, 43, 32 };
	static final byte[] mapRows = { 26, 32, 36, 31, 42, 21, 34 };
	static final byte[] challengeModes = { 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2 };
	/**
	 * For each mode-2 challenge, the number of items to collect, which also sets how many pickups
	 * initCars lays out and the HUD target. Entries for mode-1 challenges hold -1.
	 */
	static final byte[] challengeBonus = { -1, 10, -1, 11, -1, 12, -1, 13, -1, 14, -1, 15, -1, 16 };
	/**
	 * Start values for bestScores, one per challenge, in the units appendTime prints, so 190 shows
	 * as 19:0. drawSelectChallenge shows each value divided by 10.
	 */
	static final short[] defaultTargets = { 190, 400, 230, 550, 320, 500, 330, 700, 240, 820, 370, 660, 270, 830 };
	/**
	 * One seed for each pair of challenges, chosen by selectedIndex / 2, so initCars lays out a
	 * challenge's items the same way on every attempt.
	 */
	static final byte[] randomSeeds = { 4, 8, 15, 16, 23, 42, 5 };
	/**
	 * For each map, whether getTileIndex reports 5 rather than 4 for cells outside the map.
	 */
	static final boolean[] mapWrapFlags = { true, true, true, false, false, true, false };
	/**
	 * paint sets this once the gradient backdrop and the static screens have been drawn. Anything
	 * that clears it makes the next paint draw them again.
	 */
	static boolean repaintPending = false;
	/**
	 * Driver whose position drawMapFocus centres the camera on. It is set to playerIndex when a
	 * race starts.
	 */
	static int focusDriver = 0;
	static Player2[] drivers;
	/**
	 * Driver indexes in championship order, with raceOrder[0] leading, filled by rankRaceOrder
	 * from totalScore.
	 */
	static int[] raceOrder;
	/**
	 * Challenge chosen in state 13. It indexes challengeBonus, bestScores and challengeStatus,
	 * and, halved, randomSeeds.
	 */
	static int selectedIndex;
	/**
	 * Status of each challenge: 2 open, 3 locked, 1 passed. resetGameData opens the first two, and
	 * leaving race results can open the next pair.
	 */
	static byte[] challengeStatus;
	/**
	 * Target time for each challenge. In mode 1 a finish with a lower time replaces it; in mode 2
	 * the HUD counts down from it.
	 */
	static short[] bestScores;
	/**
	 * Championship round, counted from 0. State 18 advances it after scoring, and the championship
	 * finish follows once it reaches 7.
	 */
	static int roundIndex;
	static String[] hiScorePoints;
	static String[] hiScoreNames;
	/**
	 * True while a championship can be continued. It adds the extra first entry of state 6, and it
	 * decides whether state 30 asks for confirmation or passes straight to driver select.
	 */
	static boolean playerQualified;
	static int savedRaces;
	static int savedWins;
	static int savedPoints;
	static int selectedMap;
	static boolean demoRace;
	/**
	 * Frames left for the footer hint at the start of a race; entering state 16 sets it to 100.
	 */
	static int messageTimer;
	/**
	 * In time trials, frames left for blinking the best time. While it is positive, the time shows
	 * in the upper half of each 8-frame cycle.
	 */
	static int blinkTimer;
	static int scrollOffset = 0;
	/**
	 * 0 while racing. endRound sets it to -28 and drawRace adds 1 per frame, choosing the result
	 * state when it reaches 0. computeRanks writes positions only while it is 0, unless forced.
	 */
	static int raceTimer = 0;
	static String playerName;
	/**
	 * Vertical position of the start lights, raised by 6 per frame until it reaches 48.
	 */
	static int countdownAnim;
	/**
	 * Loading bar progress, raised by loadStep after each step. drawLoadingBar treats 100 as the
	 * full width.
	 */
	static int loadProgress;
	/**
	 * Pool of 30 pickup sprites. spriteCount is how many of them the race uses: the kind-7 cell
	 * count from loadMap, or challengeBonus + 2 in mode 2.
	 */
	static Car[] sprites;
	static int spriteCount;
	static int playerIndex;
	static Car explosion;
	/**
	 * Frame on which the countdown ended, or -1 until then.
	 */
	static int raceStartTime;
	/**
	 * 0 for the championship, and 1 or 2 for the challenge kinds listed in challengeModes. It
	 * chooses the pickup layout, the HUD and the result logic.
	 */
	static int gameMode;
	static Random random;
	static RecordStore recordStore;
	/**
	 * Shared text scratch buffer. drawTextAt, measureText, drawCounter and drawHudDigits all draw
	 * or measure its current contents, so callers fill it just before each draw, and any helper
	 * that fills it itself replaces whatever was there.
	 */
	static StringBuffer textBuffer;
	/**
	 * Alignment for drawTextAt and the digit drawers: 4 draws from x, 1 centres on x, and 8 ends
	 * at x.
	 */
	static int textMode;
	/**
	 * Extra pixels added after each glyph. Only name entry sets it, and it puts it back to 0
	 * afterwards.
	 */
	static int textSpacing;
	/**
	 * Start countdown. countdownTicks steps down from 5 each time countdownFrames is a multiple of
	 * 10; countdownFrames starts at 40 and drops by 1 per frame. Cars move and steer only once
	 * countdownTicks is 0.
	 */
	static int countdownTicks;
	static int countdownFrames;
	/**
	 * Map plan, tile index and tile transform arrays for selectedMap, allocated by loadMap and
	 * dropped by unloadMap.
	 */
	static byte[] mapPlan;
	static byte[] mapTiles;
	static byte[] mapFlags;
	/**
	 * True while the title music has been started and not stopped. pause and resume use it.
	 */
	static boolean musicPlaying;
	static Sprite trackIcons;
	static Sprite bannerImage;
	static Sprite[] carSprites;
	static Sprite furnitureSheet;
	static Sprite fontImage;
	static Sprite helmetSheet;
	static Sprite gameSheet;
	static Sprite flagImage;
	static Sprite mapPlanImage;
	static Sprite podiumImage;
	static Sprite[] tilesets;
	static Sprite titleImage;
	static Sprite creditsImage;
	static Sound titleMusic;
	static Sound[] sfxClips;
	static GameCanvas display;
	/**
	 * Bitmask of the asset groups loaded so far, using the bit values listed on loadAssets.
	 */
	static int loadedFlags;
	/**
	 * Progress added per loading step: 100 divided by the total step weight of the groups being
	 * loaded.
	 */
	static int loadStep;
	/**
	 * Name entry reads the character under the cursor into currentChar. pendingChar holds 'O'
	 * while the '0' shown stands for the letter between N and P.
	 */
	static char currentChar;
	static char pendingChar;
	/**
	 * Scroll position of the pattern that drawSkyBand tiles behind the menus.
	 */
	static int backgroundX;
	static int backgroundY;

	static {
		stateTable = new byte[][] { { 1, -1, 1 }, { 2, -1, 2 }, { 4, -1, 4 }, { -1, -1 }, { 5, -1, 5 },
				{ 22, 10, 6, 8, 9, 10 }, { 5, 5, 14, 30, 13, 23 }, { 5, 6, 6 }, { 6, -3, -3 }, { 5, 5, 9, 25, 28 },
				{ 5, 5, 5, -2 }, { 16, 16, 16, 5 }, { 6, 6, 12 }, { -1, 6, 13 }, { 5, 5, 16 }, { -1, -1 }, { -1, -1 },
				{ 17, 5, 17 }, { 17, 5, 17 }, { 14, 5, 19, 19, 19, 14 }, { 20, 20, 5 }, { 18, 21, 18 }, { 22, 22, 5 },
				{ 23, 23, 5 }, { -1, -1, 23 }, { 9, 9, 9, 9 }, { 26, 26, 24 }, { 18, 5, 18 }, { 9, 9, 9 },
				{ 16, 16, 16, 13, 5 }, { 6, 6, 12 }, { 13, 13, 13 }, { 13, 13, 13 } };
		drivers = new Player2[4];
		raceOrder = new int[4];
		selectedIndex = 0;
		// Both arrays get one entry per challenge, and saveGame and loadGame walk them by these
		// lengths, so changing the challenge count changes the record layout.
		challengeStatus = new byte[GameData.challengeMaps.length];
		bestScores = new short[GameData.challengeMaps.length];
		roundIndex = 0;
		hiScorePoints = new String[defaultScores.length];
		hiScoreNames = new String[defaultNames.length];
		playerQualified = false;
		savedRaces = 0;
		savedWins = 0;
		savedPoints = 0;
		selectedMap = 0;
		demoRace = false;
		messageTimer = 0;
		playerName = "PLAYER";
		countdownAnim = 0;
		loadProgress = 0;
		// The 30 Car objects are created in init, and loadMap sets spriteCount again before each
		// race.
		sprites = new Car[30];
		spriteCount = 30;
		playerIndex = 0;
		explosion = new Car();
		raceStartTime = -1;
		gameMode = 0;
		random = new Random();
		recordStore = null;
		textBuffer = new StringBuffer();
		textMode = 4;
		textSpacing = 0;
		countdownTicks = 0;
		countdownFrames = 40;
		mapPlan = null;
		mapTiles = null;
		mapFlags = null;
		musicPlaying = false;
		titleMusic = null;
		sfxClips = new Sound[4];
		loadedFlags = 0;
		loadStep = 0;
		backgroundX = 0;
		backgroundY = 0;
	}

	/**
	 * Moves to state and does the transition work. First come exit actions keyed on the state
	 * being left, then entry actions keyed on the new state. Last, menuIndex is reset to 0, unless
	 * an entry branch returned early with its own value. Several branches call setState again and
	 * return, so one call can pass through several states. The values -3 (back to previousState)
	 * and -2 (quit) have no stateTable row and are handled before any row is read.
	 */
	static final void setState(final int state) {
		// These are recomputed on every call, so a timed move owed by the state being left never
		// fires after it.
		GameMain.nextState = -1;
		GameMain.repaintPending = false;
		if (state >= 0 && GameMain.stateTable[state][0] >= 0) {
			GameMain.nextState = GameMain.stateTable[state][0];
		}
		if (state >= 0) {
			switch (state) {
			case 1:
			case 2:
			case 3:
			case 4: {
				// The intro and title states 1 to 4 last 40 frames before paint moves to column 0
				// of their row.
				GameMain.stateTimeout = GameCanvas.frameCount + 40;
				break;
			}
			default: {
				GameMain.stateTimeout = -1;
				break;
			}
			}
		}
		GameMain.stateStartTime = GameCanvas.frameCount;
		// -3 is turned into previousState before any bookkeeping, so that state is entered again
		// with its own entry actions.
		if (state == -3) {
			setState(GameMain.previousState);
			return;
		}
		if (GameMain.previousState != GameMain.currentState) {
			GameMain.previousState = GameMain.currentState;
		}
		GameMain.currentState = state;
		// Confirming an entry whose stateTable target is the current state comes back here with
		// currentState equal to previousState, so the count becomes 1 or more. States 9, 12, 13,
		// 17 and 19 read that as the choice being made rather than a plain entry.
		GameMain.stateRepeatCount = ((GameMain.currentState == GameMain.previousState) ? (GameMain.stateRepeatCount + 1)
				: 0);
		System.out.println("setting state to " + stateName(GameMain.currentState) + " from last state "
				+ stateName(GameMain.previousState) + " stateCount: " + GameMain.stateRepeatCount);
		if (GameMain.currentState >= 0) {
			// Each row has two columns that are not menu targets, so a row of 6 entries gives 4
			// menu entries.
			GameMain.stateMaxIndex = GameMain.stateTable[GameMain.currentState].length - 2;
		}
		// Exit actions, keyed on the state just left. menuIndex still holds the entry that was
		// confirmed there; it is reset only at the end.
		switch (GameMain.previousState) {
		case 27: {
			// Leaving race results for the main menu keeps the championship resumable. Otherwise,
			// if the challenge pair at roundIndex * 2 is still locked, both challenges open and
			// state 21 is entered instead of the requested state. Its confirm leads to 18, where
			// the scoring then runs. With roundIndex 1, challenges 2 and 3 open.
			if (GameMain.currentState == 5) {
				GameMain.resumeState = GameMain.previousState;
				GameMain.playerQualified = true;
				break;
			}
			if (GameMain.drivers[GameMain.playerIndex].bestTime > 0 && (GameMain.roundIndex << 1) < GameMain.challengeStatus.length
					&& GameMain.challengeStatus[GameMain.roundIndex * 2] == 3) {
				GameMain.challengeStatus[GameMain.roundIndex * 2] = 2;
				GameMain.challengeStatus[GameMain.roundIndex * 2 + 1] = 2;
				setState(21);
				return;
			}
			break;
		}
		case 14:
		case 17:
		case 18:
		case 19: {
			// Leaving any of these championship screens for the main menu records the screen in
			// resumeState and saves, so continuing from state 6 comes back to it.
			if (GameMain.currentState == 5) {
				GameMain.resumeState = GameMain.previousState;
				GameMain.playerQualified = true;
				saveGame();
				break;
			}
			break;
		}
		case 26: {
			unloadMap(32);
			break;
		}
		case 16: {
			// After a race the menu image group 0x4 is requested again; loadAssets loads nothing
			// if that group is still marked as loaded.
			GameCanvas.clearKeys();
			unloadMap(8);
			loadAssets(4);
			GameMain.repaintPending = false;
			break;
		}
		case 2: {
			// Leaving the second intro state loads the title image group that state 4 shows.
			unloadMap(1);
			loadAssets(2);
			GameMain.repaintPending = false;
			GameMain.display.refresh();
			break;
		}
		case 4: {
			unloadMap(2);
			// 68 is 0x40 plus 0x4, sounds and menu images. The sounds load only if the menu images
			// are missing, because the sound group adds no step weight.
			loadAssets(68);
			break;
		}
		case 25: {
			// Confirming entry 1 of the reset screen restores the defaults and saves them; the
			// other entries leave the data alone.
			if (GameMain.menuIndex == 1) {
				resetGameData();
				saveGame();
				break;
			}
			break;
		}
		case 9: {
			saveGame();
			break;
		}
		case 30: {
			// Confirming the new game check ends the current championship: every driver is reset
			// and the cleared progress is saved before driver select.
			if (GameMain.currentState == 12) {
				GameMain.playerQualified = false;
				for (int i = 0; i < 4; ++i) {
					GameMain.drivers[i].resetRound();
				}
				saveGame();
				break;
			}
			break;
		}
		case 0: {
			// The language confirmed on the flag screen is stored, its strings are loaded and the
			// choice is saved.
			Localization.languageIndex = GameMain.menuIndex;
			loadDictionary();
			saveGame();
			break;
		}
		case 6: {
			// Going from 6 to 14 is how a championship is continued. With a saved resumeState the
			// player goes straight to that screen, which runs its own entry actions. Otherwise
			// entry 1 resets every driver for a new championship, and entry 2 sets gameMode 1;
			// state 13 later sets the exact mode for each challenge.
			if (GameMain.currentState == 14) {
				GameMain.gameMode = 0;
				if (GameMain.resumeState != -1) {
					setState(GameMain.resumeState);
					return;
				}
			}
			switch (GameMain.menuIndex) {
			case 1: {
				GameMain.gameMode = 0;
				for (int i = 0; i < 4; ++i) {
					GameMain.drivers[i].resetRound();
				}
				break;
			}
			case 2: {
				GameMain.gameMode = 1;
				break;
			}
			}
			break;
		}
		}
		// Entry actions, keyed on the new state. Branches that return skip the final menuIndex
		// reset.
		switch (GameMain.currentState) {
		case 0: {
			// The highlight starts on the current language, and the menu size is the number of
			// language codes.
			GameMain.menuIndex = Localization.languageIndex;
			GameMain.stateMaxIndex = Localization.languageCodes.length;
			return;
		}
		case -2: {
			// Quitting stops the music, drops the map (31 includes bit 0x10) and raises both
			// GameCanvas flags.
			GameCanvas.stopSound(GameMain.titleMusic);
			unloadMap(31);
			GameCanvas.restartFlag = 1;
			GameCanvas.exitFlag = 1;
			break;
		}
		case 5: {
			GameMain.repaintPending = false;
			// lastStripe doubles as the player's slot in the name table, so -1 keeps every row
			// from blinking. Then the menu image group loads and the title music starts, once.
			GameMain.drivers[GameMain.playerIndex].lastStripe = -1;
			loadAssets(4);
			if (!GameMain.musicPlaying) {
				GameCanvas.playSound(GameMain.titleMusic);
				GameMain.musicPlaying = true;
				break;
			}
			break;
		}
		case 6: {
			// With no championship to continue, entry 0 is absent, so the highlight starts on
			// entry 1.
			if (!GameMain.playerQualified) {
				GameMain.menuIndex = 1;
				return;
			}
			GameMain.menuIndex = 0;
			return;
		}
		case 8: {
			// Pages hold 10 lines. A section of 23 lines gives 23 / 10 - 1 = 1, which is raised to
			// 2 for the partial page, so the pages are 0 to 2.
			GameMain.stateMaxIndex = Localization.localizedStrings[4].length / 10 - 1;
			if (Localization.localizedStrings[4].length % 10 != 0) {
				++GameMain.stateMaxIndex;
			}
			break;
		}
		case 12: {
			// A confirm here (stateRepeatCount above 0) fixes the choice: the player becomes
			// driver 3, and the highlighted entry becomes their driver. A challenge race starts at
			// once; a championship first fills the other seats.
			if (GameMain.stateRepeatCount > 0) {
				GameMain.focusDriver = 3;
				GameMain.playerIndex = 3;
				if (GameMain.gameMode != 0) {
					GameMain.drivers[GameMain.playerIndex].spriteIndex = GameMain.menuIndex;
					GameMain.drivers[GameMain.playerIndex].driverIndex = GameMain.menuIndex;
					setState(16);
					return;
				}
				GameMain.drivers[GameMain.playerIndex].driverIndex = GameMain.menuIndex;
				// Each opponent redraws until it gets a driver index that is neither the player's
				// nor already taken. The loop needs at least four driver names to end.
				final boolean[] taken = new boolean[Localization.driverNames.length];
				taken[GameMain.menuIndex] = true;
				for (int j = 0; j < 4; ++j) {
					if (j != GameMain.playerIndex) {
						do {
							GameMain.drivers[j].driverIndex = randomRange(0, Localization.driverNames.length - 1);
						} while (GameMain.drivers[j].driverIndex == GameMain.menuIndex || taken[GameMain.drivers[j].driverIndex]);
						taken[GameMain.drivers[j].driverIndex] = true;
					}
				}
				// If driver index 0 was not drawn, drivers[0] takes it, so driver index 0 always
				// races in a championship.
				if (!taken[0]) {
					GameMain.drivers[0].driverIndex = 0;
				}
				for (int k = 0; k < 4; ++k) {
					// Each car sprite follows its driver index.
					GameMain.drivers[k].spriteIndex = GameMain.drivers[k].driverIndex;
				}
				GameMain.roundIndex = 0;
				GameMain.playerQualified = true;
				setState(14);
			}
			// Left and right cycle through every driver name.
			GameMain.stateMaxIndex = Localization.driverNames.length;
			break;
		}
		case 9: {
			// Confirming entry 0 flips sound and starts or stops the title music to match; leaving
			// state 9 saves the setting.
			if (GameMain.stateRepeatCount > 0 && GameMain.menuIndex == 0) {
				GameCanvas.soundOn = !GameCanvas.soundOn;
				if (!GameCanvas.soundOn) {
					GameMain.musicPlaying = false;
					GameCanvas.stopSound(GameMain.titleMusic);
					break;
				}
				GameMain.musicPlaying = true;
				GameCanvas.playSound(GameMain.titleMusic);
				break;
			}
			break;
		}
		case 13: {
			// The menu size is the challenge count, so left and right move between challenges.
			GameMain.stateMaxIndex = GameData.challengeMaps.length;
			if (GameMain.stateRepeatCount > 0) {
				// Only open (2) or passed (1) challenges start; a locked challenge ignores the
				// confirm. Key 16 is cleared because drawRace treats a key 16 press as pause.
				if (GameMain.challengeStatus[GameMain.menuIndex] == 2 || GameMain.challengeStatus[GameMain.menuIndex] == 1) {
					GameMain.selectedIndex = GameMain.menuIndex;
					GameMain.selectedMap = GameData.challengeMaps[GameMain.menuIndex];
					// challengeModes supplies gameMode: 1 for timed laps, 2 for collecting items.
					GameMain.gameMode = GameMain.challengeModes[GameMain.menuIndex];
					GameCanvas.keyPressed[16] = 0;
					setState(16);
					return;
				}
				return;
			}
			break;
		}
		case 14: {
			// The round's map is picked and the progress saved each time the round title opens.
			GameMain.raceTimer = 0;
			// Each championship round uses the map listed for it in roundMaps.
			GameMain.selectedMap = GameData.roundMaps[GameMain.roundIndex];
			saveGame();
			break;
		}
		case 11: {
			// Pausing in a championship sets resumeState to 14, so quitting from the pause menu
			// and continuing later restarts at this round's title.
			if (GameMain.gameMode == 0) {
				GameMain.resumeState = 14;
				break;
			}
			break;
		}
		case 16: {
			// Starting a race stops the title music, shows the footer hint for 100 frames and
			// loads the race images.
			GameCanvas.stopSound(GameMain.titleMusic);
			GameMain.musicPlaying = false;
			GameMain.messageTimer = 100;
			unloadMap(4);
			loadAssets(8);
			// Returning from the pause menus keeps the race as it was
			if (GameMain.previousState != 11 && GameMain.previousState != 29) {
				// The map is dropped first so that loadAssets(16) reads it again, because loadMap
				// also resets spriteCount and the sprite start positions. Drivers spawn before
				// initCars, which places pickups using the fresh map, the sprites and the player's
				// bonusCoins.
				unloadMap(16);
				loadAssets(16);
				GameMain.raceTimer = 0;
				GameMain.countdownAnim = 0;
				for (int i = 0; i < 4; ++i) {
					GameMain.drivers[i].spawn();
				}
				initCars();
				GameMain.focusDriver = GameMain.playerIndex;
				// The countdown restarts at 5 ticks over 40 frames, and the start frame is
				// recorded when it ends.
				GameMain.countdownFrames = 40;
				GameMain.countdownTicks = 5;
				GameMain.raceStartTime = -1;
				GameMain.blinkTimer = 0;
				break;
			}
			return;
		}
		case 18: {
			// A championship resumed at this screen arrives from 14, through setState(14)
			// following resumeState, so this check keeps the round from being scored twice.
			if (GameMain.previousState != 14) {
				GameMain.raceTimer = 0;
				++GameMain.roundIndex;
				for (int i = 0; i < 4; ++i) {
					// bestTime holds the final position from computeRanks, 4 for the winner down
					// to 1 for last. The winner adds 3 to totalScore and 600 to score; last
					// place adds nothing.
					GameMain.drivers[i].totalScore += GameMain.drivers[i].bestTime - 1;
					GameMain.drivers[i].score += (GameMain.drivers[i].bestTime - 1) * 200;
				}
				rankRaceOrder();
			}
			// Finishing last (position 1) ends the championship in any round up to 7; roundIndex
			// is already the count of rounds run. State 20 is shown and continuing is no longer
			// offered.
			if (GameMain.drivers[GameMain.playerIndex].bestTime == 1 && GameMain.roundIndex <= 7) {
				GameMain.playerQualified = false;
				setState(20);
				return;
			}
			break;
		}
		case 17: {
			// Confirming the score screen leads to the championship finish after the seventh
			// round, and to the upgrade screen otherwise.
			if (GameMain.stateRepeatCount > 0) {
				if (GameMain.roundIndex >= 7) {
					setState(26);
					return;
				}
				setState(19);
				return;
			}
			break;
		}
		case 28: {
			// Same page count as the instructions, applied to section 3.
			GameMain.stateMaxIndex = Localization.localizedStrings[3].length / 10 - 1;
			if (Localization.localizedStrings[3].length % 10 != 0) {
				++GameMain.stateMaxIndex;
			}
			break;
		}
		case 19: {
			// Arriving from scoring, each opponent gets one free upgrade. A roll of 0 or 1 out of
			// 0..4 (2 in 5) raises accelUpgrade, anything else speedUpgrade, each capped at the last
			// attackSpeedTable index.
			if (GameMain.previousState == 17) {
				for (int i = 0; i < 4; ++i) {
					if (i != GameMain.playerIndex) {
						final int roll = randomRange(0, 4);
						if (roll <= 1) {
							if (GameMain.drivers[i].accelUpgrade < Player2.attackSpeedTable.length - 1) {
								++GameMain.drivers[i].accelUpgrade;
							}
						} else if (GameMain.drivers[i].speedUpgrade < Player2.attackSpeedTable.length - 1) {
							++GameMain.drivers[i].speedUpgrade;
						}
					}
				}
			}
			// A confirm spends one bankedCoins credit on the highlighted upgrade: entry 0 raises
			// handlingUpgrade, 1 speedUpgrade and 2 accelUpgrade, each capped at 3, which is the full bar in
			// drawUpgradeCar.
			if (GameMain.stateRepeatCount > 0) {
				// Each successful upgrade returns at once, which keeps menuIndex on that row
				// instead of the final reset to 0.
				if (GameMain.drivers[GameMain.playerIndex].bankedCoins > 0) {
					switch (GameMain.menuIndex) {
					case 0: {
						if (GameMain.drivers[GameMain.playerIndex].handlingUpgrade < 3) {
							++GameMain.drivers[GameMain.playerIndex].handlingUpgrade;
							--GameMain.drivers[GameMain.playerIndex].bankedCoins;
							return;
						}
						break;
					}
					case 1: {
						if (GameMain.drivers[GameMain.playerIndex].speedUpgrade < 3) {
							++GameMain.drivers[GameMain.playerIndex].speedUpgrade;
							--GameMain.drivers[GameMain.playerIndex].bankedCoins;
							return;
						}
						break;
					}
					case 2: {
						if (GameMain.drivers[GameMain.playerIndex].accelUpgrade < 3) {
							++GameMain.drivers[GameMain.playerIndex].accelUpgrade;
							--GameMain.drivers[GameMain.playerIndex].bankedCoins;
							return;
						}
						break;
					}
					default: {
						return;
					}
					}
				} else {
					// With no coins left, a confirm moves the highlight to entry 3 instead of
					// upgrading.
					GameMain.menuIndex = 3;
				}
				return;
			}
			// The screen has four rows: the three upgrades and entry 3, which leads to state 14.
			// Without coins the highlight starts on entry 3.
			GameMain.stateMaxIndex = 4;
			if (GameMain.drivers[GameMain.playerIndex].bankedCoins <= 0) {
				GameMain.menuIndex = 3;
				return;
			}
			break;
		}
		case 23: {
			// Arriving from name entry closes the championship: every driver is reset, continuing
			// is no longer offered and the state is saved.
			if (GameMain.previousState == 24) {
				GameMain.playerQualified = false;
				for (int i = 0; i < 4; ++i) {
					GameMain.drivers[i].resetRound();
				}
				saveGame();
				break;
			}
			break;
		}
		case 24: {
			// A score that makes the table stays here for name entry, with the cursor on the first
			// character. Both confirm keys are cleared so that the press which opened the screen
			// does not end the entry at once. A score that misses the table goes straight to the
			// table.
			if (insertHiScore()) {
				GameCanvas.keyPressed[16] = 0;
				GameCanvas.keyPressed[18] = 0;
				GameMain.menuIndex = 0;
				return;
			}
			setState(23);
			return;
		}
		case 30: {
			// The new game check appears only over a championship in progress; otherwise it passes
			// straight to driver select.
			if (!GameMain.playerQualified) {
				setState(12);
				return;
			}
			break;
		}
		case 31: {
			// A passed challenge is saved straight away.
			saveGame();
			break;
		}
		}
		// Default highlight for every state whose branch did not return.
		GameMain.menuIndex = 0;
	}

	/**
	 * Reshuffles championship pickups in four passes. Each pass draws a type from 14 to 18,
	 * switches off the first sprite of that type, and resets a random inactive slot, other than
	 * the one just freed, to that type. Afterwards it adds coins (type 13) until the coins in the
	 * pool plus the player's bonusCoins make 2.
	 */
	static final void placeCars() {
		for (int i = 0; i < 4; ++i) {
			final int type = randomRange(14, 18);
			int removed = -1;
			// The first sprite of the drawn type is switched off and its slot remembered, so the
			// new sprite cannot reuse that slot.
			for (int j = 0; j < GameMain.spriteCount; ++j) {
				if (GameMain.sprites[j].type == type) {
					GameMain.sprites[j].active = false;
					removed = j;
					break;
				}
			}
			// Up to spriteCount random slots are tried. If every draw hits an active slot or the
			// freed one, the type is not placed in this pass.
			for (int j = 0; j < GameMain.spriteCount; ++j) {
				final int slot = randomRange(0, GameMain.spriteCount - 1);
				if (slot != removed && !GameMain.sprites[slot].active) {
					GameMain.sprites[slot].reset(type, true);
					break;
				}
			}
		}
		// Coins are counted by type, whether active or not.
		int coinCount = 0;
		for (int k = 0; k < GameMain.spriteCount; ++k) {
			if (GameMain.sprites[k].type == 13) {
				++coinCount;
			}
		}
		// Coins still needed: with no coin sprites and 1 bonus coin this is 1, and with 2 or more
		// bonus coins it is 0 or less, so none are added.
		final int missing = 2 - coinCount - GameMain.drivers[GameMain.playerIndex].bonusCoins;
		for (int i = 0; i < missing; ++i) {
			for (int j = 0; j < GameMain.spriteCount; ++j) {
				final int slot = randomRange(0, GameMain.spriteCount - 1);
				if (!GameMain.sprites[slot].active) {
					GameMain.sprites[slot].reset(13, true);
					break;
				}
			}
		}
	}

	/**
	 * Lays out the pickup sprites for a race according to gameMode. Each mode resets the whole
	 * pool first, then activates and places the sprites that mode uses. Mode 2 also changes
	 * spriteCount and positions its sprites itself; the other modes keep the start positions
	 * loadMap gave.
	 */
	static final void initCars() {
		if (GameMain.gameMode == 0) {
			for (int i = 0; i < GameMain.spriteCount; ++i) {
				GameMain.sprites[i].reset(12, true);
			}
			// Championship: the first three pool slots start switched off, then placeCars runs
			// twice to swap in random types and coins.
			for (int j = 0; j < 3; ++j) {
				randomRange(0, GameMain.spriteCount);
				GameMain.sprites[j].active = false;
			}
			placeCars();
			placeCars();
			return;
		}
		if (GameMain.gameMode == 2) {
			// Mode 2: with challengeBonus 10, sprites 0 to 9 are active type 12, sprite 10 is type
			// 18 and switched on, sprite 11 stays off, and spriteCount is 12.
			for (int k = 0; k < 30; ++k) {
				if (k < GameMain.challengeBonus[GameMain.selectedIndex]) {
					GameMain.sprites[k].reset(12, true);
				} else {
					GameMain.sprites[k].reset(18, false);
				}
			}
			GameMain.sprites[GameMain.challengeBonus[GameMain.selectedIndex]].active = true;
			GameMain.spriteCount = GameMain.challengeBonus[GameMain.selectedIndex] + 2;
			// Seeding from the challenge pair repeats the layout on every attempt; the clock
			// reseeds afterwards so that later draws vary.
			GameMain.random.setSeed(GameMain.randomSeeds[GameMain.selectedIndex / 2]);
			for (int l = 0; l < GameMain.challengeBonus[GameMain.selectedIndex] + 1; ++l) {
				int tile;
				do {
					// x and y are pixels across the whole map (mapColumns << 5). >> 4 gives the
					// 16-pixel plan cell, and << 8 gives the 8-bit fixed point of posX and posY. A
					// position is redrawn until getTileType gives 0. A draw on the far edge lands
					// outside the plan, where getTileType gives 74, so it is redrawn too.
					final int x = randomRange(0, GameMain.mapColumns[GameMain.selectedMap] << 5);
					final int y = randomRange(0, GameMain.mapRows[GameMain.selectedMap] << 5);
					tile = getTileType(x >> 4, y >> 4);
					GameMain.sprites[l].posX = x << 8;
					GameMain.sprites[l].posY = y << 8;
				} while (tile != 0);
			}
			GameMain.random.setSeed(System.currentTimeMillis());
			return;
		}
		// Mode 1: every sprite becomes inactive type 16, and one random sprite is switched on.
		for (int i = 0; i < GameMain.spriteCount; ++i) {
			GameMain.sprites[i].reset(16, false);
		}
		GameMain.sprites[randomRange(0, GameMain.spriteCount - 1)].active = true;
	}

	/**
	 * Appends time with its last digit split off. time / 100 is printed whole, followed by one
	 * digit of time / 10, so together they read as time / 10. With withTenths, ':' and the last
	 * digit follow: 190 gives "19:0" and 5 gives "00:5".
	 */
	static final void appendTime(final int time, final boolean withTenths) {
		GameMain.textBuffer.append(time / 100);
		GameMain.textBuffer.append(time / 10 % 10);
		if (withTenths) {
			GameMain.textBuffer.append(':');
			GameMain.textBuffer.append(time % 10);
		}
	}

	/**
	 * Inclusive on both ends. randomRange(0, 4) takes nextInt modulo 5, which lies in -4..4, and
	 * Math.abs maps it into 0..4.
	 */
	static final int randomRange(final int min, final int max) {
		return min + Math.abs(GameMain.random.nextInt() % (max - min + 1));
	}

	/**
	 * Reads the tile, flag and plan files of selectedMap into new arrays, advancing the loading
	 * bar after each, and sets the camera bounds to the map's pixel size. It then places one
	 * pickup sprite at the centre of every plan cell of kind 7, with cells assigned to pool slots
	 * in a random order.
	 */
	static final void loadMap() {
		GameMain.mapTiles = null;
		GameMain.mapFlags = null;
		GameMain.mapPlan = null;
		// The old arrays are released and a collection is requested before allocating, so the old
		// and new maps need not fit in memory together.
		System.gc();
		GameMain.mapTiles = new byte[(GameMain.mapColumns[GameMain.selectedMap] << 1) * (GameMain.mapRows[GameMain.selectedMap] << 1)];
		GameMain.mapFlags = new byte[(GameMain.mapColumns[GameMain.selectedMap] << 1) * (GameMain.mapRows[GameMain.selectedMap] << 1)];
		GameMain.mapPlan = new byte[(GameMain.mapColumns[GameMain.selectedMap] << 1) * (GameMain.mapRows[GameMain.selectedMap] << 1)];
		GameMain.loadProgress += GameMain.loadStep;
		GameMain.display.refresh();
		GameCanvas.readResource("/map/t" + (GameMain.selectedMap + 1) + ".h.tmap", GameMain.mapTiles);
		GameMain.loadProgress += GameMain.loadStep;
		GameMain.display.refresh();
		GameCanvas.readResource("/map/t" + (GameMain.selectedMap + 1) + ".h.fmap", GameMain.mapFlags);
		GameMain.loadProgress += GameMain.loadStep;
		GameMain.display.refresh();
		GameCanvas.readResource("/map/t" + (GameMain.selectedMap + 1) + ".apm", GameMain.mapPlan);
		GameMain.loadProgress += GameMain.loadStep;
		GameMain.display.refresh();
		// The camera bounds are the map's pixel size, at 32 pixels per cell.
		GameCanvas.setBounds(0, 0, GameMain.mapColumns[GameMain.selectedMap] * 32, GameMain.mapRows[GameMain.selectedMap] * 32);
		// spriteCount becomes the number of plan cells whose low nibble is 7, so the pool of 30
		// must be at least that large.
		GameMain.spriteCount = 0;
		for (int i = 0; i < GameMain.mapPlan.length; ++i) {
			if ((GameMain.mapPlan[i] & 0xFF) % 16 == 7) {
				++GameMain.spriteCount;
			}
		}
		final boolean[] used = new boolean[GameMain.spriteCount];
		// Seeding with the map number gives each map the same slot order every time; the clock
		// reseeds at the end.
		GameMain.random.setSeed(GameMain.selectedMap);
		for (int j = 0; j < GameMain.mapPlan.length; ++j) {
			if ((GameMain.mapPlan[j] & 0xFF) % 16 == 7) {
				final int row = j / (GameMain.mapColumns[GameMain.selectedMap] << 1);
				final int column = j - row * (GameMain.mapColumns[GameMain.selectedMap] << 1);
				// Centre of the 16-pixel cell in 8-bit fixed point: row 3, column 5 gives startX
				// (88 << 8) = 22528 and startY (56 << 8) = 14336.
				final int startX = ((column << 4) + 8) << 8;
				final int startY = ((row << 4) + 8) << 8;
				// Up to 100 draws look for an unused slot, and setting attempt to 999 ends the
				// loop on success. If all 100 miss, that cell gets no sprite.
				for (int attempt = 0; attempt < 100; ++attempt) {
					final int slot = randomRange(0, GameMain.spriteCount - 1);
					if (!used[slot]) {
						used[slot] = true;
						GameMain.sprites[slot].startX = startX;
						GameMain.sprites[slot].posX = startX;
						GameMain.sprites[slot].startY = startY;
						GameMain.sprites[slot].posY = startY;
						GameMain.sprites[slot].height = 0;
						attempt = 999;
					}
				}
			}
		}
		GameMain.random.setSeed(System.currentTimeMillis());
	}

	/**
	 * Drives the menus of every state except the race (16), name entry (24) and the negative
	 * states. Keys 16 and 18 confirm through stateTable column menuIndex + 2, and key 17 follows
	 * column 1. Keys 20 and 22 move menuIndex forward, wrapping at stateMaxIndex, and keys 19 and
	 * 21 move it back. Each move clears repaintPending so the screen is drawn afresh.
	 */
	static final void handleInput() {
		if (GameMain.currentState < 0 || GameMain.currentState == 16 || GameMain.currentState == 24) {
			return;
		}
		if (GameCanvas.keyPressed[18] != 0 || GameCanvas.keyPressed[16] != 0) {
			GameCanvas.keyPressed[16] = 0;
			GameCanvas.keyPressed[18] = 0;
			// Rows shorter than menuIndex + 3 fall back to column 2. In driver select, row {6, 6,
			// 12} with menuIndex 5 therefore confirms to 12, like every other entry.
			if (GameMain.menuIndex + 2 > GameMain.stateTable[GameMain.currentState].length - 1) {
				setState(GameMain.stateTable[GameMain.currentState][2]);
			} else {
				setState(GameMain.stateTable[GameMain.currentState][GameMain.menuIndex + 2]);
			}
		}
		// Key 17 takes column 1 of the row; for state 8 that is -3, which goes back to the state
		// the list was opened from.
		if (GameCanvas.keyPressed[17] != 0) {
			GameCanvas.keyPressed[17] = 0;
			setState(GameMain.stateTable[GameMain.currentState][1]);
		}
		if (GameCanvas.keyPressed[22] != 0 || GameCanvas.keyPressed[20] != 0) {
			++GameMain.menuIndex;
			// The paged lists 8 and 28 stop at the last page instead of wrapping to 0.
			if (GameMain.menuIndex >= GameMain.stateMaxIndex) {
				if (GameMain.currentState == 8 || GameMain.currentState == 28) {
					GameMain.menuIndex = GameMain.stateMaxIndex;
				} else {
					GameMain.menuIndex = 0;
				}
			}
			// Without a championship, state 6 has no entry 0, so moving forward onto it lands on
			// entry 1.
			if (GameMain.currentState == 6 && !GameMain.playerQualified && GameMain.menuIndex == 0) {
				GameMain.menuIndex = 1;
			}
			GameMain.repaintPending = false;
		}
		if (GameCanvas.keyPressed[21] != 0 || GameCanvas.keyPressed[19] != 0) {
			--GameMain.menuIndex;
			if (GameMain.menuIndex < 0) {
				if (GameMain.currentState == 8 || GameMain.currentState == 28) {
					GameMain.menuIndex = 0;
				} else {
					GameMain.menuIndex = GameMain.stateMaxIndex - 1;
				}
			}
			if (GameMain.currentState == 6 && !GameMain.playerQualified && GameMain.menuIndex == 0) {
				// Moving back onto the missing entry 0 of state 6 wraps to its last entry: row
				// length 6 minus 3 gives 3.
				GameMain.menuIndex = GameMain.stateTable[GameMain.currentState].length - 3;
			}
			GameMain.repaintPending = false;
		}
	}

	/**
	 * Only bit 0x10 is acted on. It drops the three map arrays and clears 0x10 in loadedFlags, so
	 * the next loadAssets with 0x10 reads the map again. Other bits passed in change nothing.
	 */
	static final void unloadMap(final int flags) {
		if ((flags & 0x10) != 0x0) {
			GameMain.mapTiles = null;
			GameMain.mapFlags = null;
			GameMain.mapPlan = null;
			GameMain.loadedFlags &= ~0x10;
			System.gc();
		}
	}

	/**
	 * Loads the asset groups named by flags: 0x1 flag and credits, 0x2 title, 0x4 loadMenuImages,
	 * 0x8 loadRaceImages, 0x10 the map, 0x20 podium, 0x40 sounds. Nothing loads unless a requested
	 * group other than 0x40 is missing from loadedFlags. Once one is missing, every requested
	 * group is loaded again.
	 */
	static final void loadAssets(final int flags) {
		final int callerState = GameMain.currentState;
		// While loading, currentState is -4, so each display.refresh paints the gradient and the
		// loading bar, and handleInput ignores the negative state. The caller's state is restored
		// afterwards.
		GameMain.currentState = -4;
		GameMain.repaintPending = false;
		// Step weights of the missing groups are 2, 1, 7, 10, 5 and 1. From nothing, init's 111
		// gives 2 + 1 + 7 + 10 + 1 = 21 steps and a loadStep of 100 / 21 = 4.
		int steps = 0;
		GameMain.loadProgress = 0;
		if ((flags & 0x1) != 0x0 && (GameMain.loadedFlags & 0x1) == 0x0) {
			steps += 2;
		}
		if ((flags & 0x2) != 0x0 && (GameMain.loadedFlags & 0x2) == 0x0) {
			++steps;
		}
		if ((flags & 0x4) != 0x0 && (GameMain.loadedFlags & 0x4) == 0x0) {
			steps += 7;
		}
		if ((flags & 0x8) != 0x0 && (GameMain.loadedFlags & 0x8) == 0x0) {
			steps += 10;
		}
		if ((flags & 0x10) != 0x0 && (GameMain.loadedFlags & 0x10) == 0x0) {
			steps += 5;
		}
		if ((flags & 0x20) != 0x0 && (GameMain.loadedFlags & 0x20) == 0x0) {
			++steps;
		}
		if (steps > 0) {
			GameMain.display.refresh();
			GameMain.loadStep = 100 / steps;
			if ((flags & 0x1) != 0x0) {
				GameMain.flagImage = GameCanvas.loadImage(GameMain.flagImage, "/flag.png");
				GameMain.loadProgress += GameMain.loadStep;
				GameMain.display.refresh();
				GameMain.creditsImage = GameCanvas.loadImage(GameMain.creditsImage, "/credits.176.png");
				GameMain.loadProgress += GameMain.loadStep;
				GameMain.display.refresh();
				GameMain.loadedFlags |= 0x1;
			}
			if ((flags & 0x2) != 0x0) {
				GameMain.titleImage = GameCanvas.loadImage(GameMain.titleImage, "/title.176.png");
				GameMain.loadProgress += GameMain.loadStep;
				GameMain.display.refresh();
				GameMain.loadedFlags |= 0x2;
			}
			if ((flags & 0x4) != 0x0) {
				loadMenuImages();
				GameMain.loadedFlags |= 0x4;
			}
			if ((flags & 0x8) != 0x0) {
				loadRaceImages();
				GameMain.loadedFlags |= 0x8;
			}
			if ((flags & 0x10) != 0x0) {
				loadMap();
				GameMain.loadedFlags |= 0x10;
			}
			if ((flags & 0x40) != 0x0) {
				// Sounds load whenever another missing group started the load. They carry no step
				// weight and do not move the bar.
				GameMain.titleMusic = GameCanvas.loadSound(GameMain.titleMusic, "/sfx/title.16.mid");
				GameMain.sfxClips[1] = GameCanvas.loadSound(GameMain.sfxClips[1], "/sfx/light1.mid");
				GameMain.sfxClips[2] = GameCanvas.loadSound(GameMain.sfxClips[2], "/sfx/light2.mid");
				GameMain.sfxClips[3] = GameCanvas.loadSound(GameMain.sfxClips[3], "/sfx/pickup.mid");
				GameMain.loadedFlags |= 0x40;
			}
			if ((flags & 0x20) != 0x0) {
				GameMain.podiumImage = GameCanvas.loadImage(GameMain.podiumImage, "/podium.176.png");
				GameMain.loadProgress += GameMain.loadStep;
				GameMain.display.refresh();
				GameMain.loadedFlags |= 0x20;
			}
			GameMain.currentState = callerState;
			return;
		}
		GameMain.currentState = callerState;
	}

	/**
	 * Loads the five menu images, advancing the bar after each one, then derives glyphOffsets from
	 * glyphWidths. drawTextAt reads those offsets for every glyph it draws.
	 */
	static final void loadMenuImages() {
		GameMain.trackIcons = GameCanvas.loadImage(GameMain.trackIcons, "/cf.176.png");
		GameMain.loadProgress += GameMain.loadStep;
		GameMain.display.refresh();
		GameMain.mapPlanImage = GameCanvas.loadImage(GameMain.mapPlanImage, "/mapplans.176.png");
		GameMain.loadProgress += GameMain.loadStep;
		GameMain.display.refresh();
		GameMain.furnitureSheet = GameCanvas.loadImage(GameMain.furnitureSheet, "/fefurn.176.png");
		GameMain.loadProgress += GameMain.loadStep;
		GameMain.display.refresh();
		GameMain.bannerImage = GameCanvas.loadImage(GameMain.bannerImage, "/banner.176.png");
		GameMain.loadProgress += GameMain.loadStep;
		GameMain.display.refresh();
		GameMain.fontImage = GameCanvas.loadImage(GameMain.fontImage, "/font.176.png");
		// Running x offsets of each glyph in the font strip
		GameData.glyphOffsets = new short[GameData.glyphWidths.length];
		short offset = 0;
		// Widths 5, 4 and 6 give offsets 0, 5 and 9.
		for (int i = 0; i < GameData.glyphWidths.length; ++i) {
			GameData.glyphOffsets[i] = offset;
			offset += GameData.glyphWidths[i];
		}
		GameMain.loadProgress += GameMain.loadStep;
		GameMain.display.refresh();
	}

	static final void loadRaceImages() {
		// Each call loads the tilesets into new Sprite objects, while the other images pass their
		// old Sprite to loadImage.
		GameMain.tilesets = new Sprite[GameData.tilesetImages.length];
		for (int i = 0; i < GameData.tilesetImages.length; ++i) {
			GameMain.tilesets[i] = GameCanvas.loadImage(null, GameData.tilesetImages[i], 1);
			GameMain.loadProgress += GameMain.loadStep;
			GameMain.display.refresh();
		}
		GameMain.gameSheet = GameCanvas.loadImage(GameMain.gameSheet, "/gfurn.176.png");
		GameMain.loadProgress += GameMain.loadStep;
		GameMain.display.refresh();
		GameMain.helmetSheet = GameCanvas.loadImage(GameMain.helmetSheet, "/jenhelm.32.png");
		GameMain.loadProgress += GameMain.loadStep;
		GameMain.display.refresh();
		GameMain.carSprites = new Sprite[4];
		GameMain.carSprites[0] = loadCarSprite(GameMain.carSprites[0], 0);
		GameMain.loadProgress += GameMain.loadStep;
		GameMain.display.refresh();
		GameMain.carSprites[1] = loadCarSprite(GameMain.carSprites[1], 1);
		GameMain.loadProgress += GameMain.loadStep;
		GameMain.display.refresh();
		GameMain.carSprites[2] = loadCarSprite(GameMain.carSprites[2], 2);
		GameMain.loadProgress += GameMain.loadStep;
		GameMain.display.refresh();
		GameMain.carSprites[3] = loadCarSprite(GameMain.carSprites[3], 3);
		GameMain.loadProgress += GameMain.loadStep;
		GameMain.display.refresh();
	}

	static final Sprite loadCarSprite(final Sprite sprite, final int index) {
		return GameCanvas.loadImage(sprite, GameData.carImages[index]);
	}

	static final void drawLoadingBar() {
		// Bar width is screenWidth * loadProgress / 100. divFixed(w << 8, 100 << 8) is w / 100 in
		// 16.16 format, and mulFixed with progress << 8 scales it. A 176-pixel screen at progress
		// 50 gives an 88-pixel bar.
		GameCanvas.fillRect(0, GameCanvas.screenHeight - 15, mulFixed(divFixed(GameCanvas.screenWidth << 8, 25600), GameMain.loadProgress << 8) >> 8, 15, 16777215);
	}

	/**
	 * Must run before paint. It creates the 30 sprites and 4 drivers, then loadGame overwrites the
	 * resetGameData defaults from any saved record. Next it loads every group except the map (111
	 * is 0x1, 0x2, 0x4, 0x8, 0x20 and 0x40) and opens the language select. The drivers must exist
	 * before loadGame writes their fields.
	 */
	public final void init(final GameCanvas display) {
		GameMain.display = display;
		GameCanvas.centerView();
		resetGameData();
		GameMain.explosion.type = 39;
		GameMain.explosion.active = false;
		for (int i = 0; i < GameMain.sprites.length; ++i) {
			GameMain.sprites[i] = new Car();
			GameMain.sprites[i].slot = i;
		}
		for (int j = 0; j < 4; ++j) {
			GameMain.drivers[j] = new Player2();
			GameMain.drivers[j].spriteIndex = j;
			GameMain.drivers[j].playerIndex = j;
			GameMain.drivers[j].active = true;
		}
		loadGame();
		loadAssets(111);
		setState(0);
	}

	/**
	 * Runs once per frame. A due timed state fires first and ends the frame. Otherwise input is
	 * handled, the backdrop is drawn for the state's group, static screens are drawn once, and
	 * then the state's own draw method runs.
	 */
	public final void paint(final GameCanvas display) {
		GameMain.display = display;
		// A positive stateTimeout that has been reached fires nextState and ends this frame; the
		// new state draws on the next frame.
		if (GameMain.stateTimeout > 0 && GameMain.stateTimeout <= GameCanvas.frameCount) {
			GameMain.stateTimeout = -1;
			setState(GameMain.nextState);
			return;
		}
		handleInput();
		switch (GameMain.currentState) {
		case 10:
		case 11:
		case 29:
		case 20:
		case 21:
		case 30:
		case 31:
		case 32:
		case 25:
		case -4: {
			// Gradient states draw their backdrop only while repaintPending is clear. Band states
			// redraw every frame because the pattern scrolls, and the race draws the map instead.
			if (!GameMain.repaintPending) {
				drawGradient(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 278888, 29372);
				break;
			}
			break;
		}
		case 6:
		case 9:
		case 12:
		case 13:
		case 14:
		case 17:
		case 18:
		case 19:
		case 23:
		case 24:
		case 26:
		case 27:
		case 28:
		case 8:
		case 5: {
			drawSkyBand(26, GameCanvas.screenHeight - 26);
			drawRoadBand(26, GameCanvas.screenHeight - 26);
			break;
		}
		case 16: {
			drawMapFocus();
			break;
		}
		}
		// States 1 to 4, 20, 21, 31 and 32 are drawn once here and then left as they are until
		// repaintPending is cleared.
		if (!GameMain.repaintPending) {
			switch (GameMain.currentState) {
			case 1:
			case 2:
			case 3:
			case 4: {
				drawIntro();
				break;
			}
			case 32: {
				// The challenge result screens draw the icon for driver index 0, which is set on
				// the player first.
				GameMain.drivers[GameMain.playerIndex].driverIndex = 0;
				drawMenuWithHeading(Localization.localizedStrings[45][0], 47);
				break;
			}
			case 31: {
				GameMain.drivers[GameMain.playerIndex].driverIndex = 0;
				drawMenuWithHeading(Localization.localizedStrings[5][0], 46);
				break;
			}
			case 21: {
				drawMenuWithHeading(Localization.localizedStrings[5][0], 5);
				break;
			}
			case 20: {
				drawMenuWithHeading(Localization.localizedStrings[39][0], 6);
				break;
			}
			}
			GameMain.repaintPending = true;
		}
		switch (GameMain.currentState) {
		case 29: {
			drawExitGame();
			break;
		}
		case 30: {
			drawNewGameCheck();
			break;
		}
		case 28: {
			drawAbout();
			break;
		}
		case 27: {
			drawPositions();
			break;
		}
		case 26: {
			drawChampFinish();
			break;
		}
		case 25: {
			drawResetData();
			break;
		}
		case 24: {
			drawEnterHiScore();
			break;
		}
		case 23: {
			drawHiScores();
			break;
		}
		case 9: {
			drawOptions();
			break;
		}
		case 19: {
			drawUpgradeCar();
			break;
		}
		case 18: {
			drawChampResults();
			break;
		}
		case 17: {
			drawCalculateScore();
			break;
		}
		case 16: {
			drawRace();
			break;
		}
		case 14: {
			drawRoundTitle();
			break;
		}
		case 13: {
			drawSelectChallenge();
			break;
		}
		case 12: {
			drawSelectDriver();
			break;
		}
		case 10:
		case 11: {
			drawExitGame();
			break;
		}
		case 8: {
			drawInstructions();
			break;
		}
		case 6: {
			drawSelectGame();
			break;
		}
		case -4: {
			drawLoadingBar();
			break;
		}
		case 5: {
			drawMainMenu();
			break;
		}
		case 0: {
			GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 16777215);
			drawLanguageSelect();
			break;
		}
		}
	}

	/**
	 * Runs one frame of the race. It first handles pause, the demo timeout and the run-out after
	 * endRound, which can end the race. It then draws and updates the pickups and drivers, reads
	 * steering, runs the start-light countdown and draws the HUD for gameMode. Overlays for items,
	 * wrong way, the demo caption and the footer hint come last.
	 */
	static final void drawRace() {
		// Key 16 opens the pause menu for the mode. Key 17 is cleared as well, because the pause
		// menu's back target is the race and would close it at once.
		if (GameCanvas.keyPressed[16] != 0) {
			GameCanvas.keyPressed[17] = 0;
			GameCanvas.keyPressed[16] = 0;
			if (GameMain.gameMode == 0) {
				setState(11);
				return;
			}
			setState(29);
			return;
		}
		// In the demo race the main menu returns after 2000 frames or on key 18.
		if (GameMain.demoRace && (GameMain.stateStartTime + 2000 <= GameCanvas.frameCount || GameCanvas.keyPressed[18] != 0)) {
			GameCanvas.keyPressed[18] = 0;
			GameMain.demoRace = false;
			setState(5);
			return;
		}
		// During the 28-frame run-out after endRound the race keeps drawing. On the frame the
		// timer reaches 0, the outcome state is chosen instead.
		if (GameMain.raceTimer < 0) {
			++GameMain.raceTimer;
			if (GameMain.raceTimer == 0) {
				if (GameMain.gameMode == 0) {
					setState(27);
					return;
				}
				if (GameMain.gameMode == 1) {
					// In mode 1, bestTime holds the player's time. A finish below the stored
					// target lowers the target and passes the challenge.
					if (GameMain.drivers[GameMain.playerIndex].bestTime < GameMain.bestScores[GameMain.selectedIndex]) {
						GameMain.bestScores[GameMain.selectedIndex] = (short) GameMain.drivers[GameMain.playerIndex].bestTime;
						GameMain.challengeStatus[GameMain.selectedIndex] = 1;
						setState(31);
						return;
					}
					setState(32);
					return;
				}
				if (GameMain.gameMode == 2) {
					// Mode 2 fails with fewer pendingItems than challengeBonus. Otherwise it
					// passes and leaves bestScores unchanged.
					if (GameMain.drivers[GameMain.playerIndex].pendingItems < GameMain.challengeBonus[GameMain.selectedIndex]) {
						setState(32);
						return;
					}
					GameMain.challengeStatus[GameMain.selectedIndex] = 1;
					setState(31);
				}
				return;
			}
		}
		// Pickups draw first so that cars appear over them. Drivers update only after the
		// countdown is over.
		for (int i = 0; i < GameMain.spriteCount; ++i) {
			GameMain.sprites[i].draw();
		}
		for (int j = 0; j < 4; ++j) {
			GameMain.drivers[j].render();
			if (GameMain.countdownTicks == 0) {
				GameMain.drivers[j].update();
			}
		}
		// Steering reads held keys (keyCurr) rather than presses. With neither held, the steering
		// cooldown is cleared.
		if (GameMain.countdownTicks == 0) {
			if (!GameMain.demoRace) {
				if (GameCanvas.keyCurr[21] != 0) {
					GameMain.drivers[GameMain.playerIndex].steer(4);
				}
				if (GameCanvas.keyCurr[22] != 0) {
					GameMain.drivers[GameMain.playerIndex].steer(8);
				}
				if (GameCanvas.keyCurr[21] == 0 && GameCanvas.keyCurr[22] == 0) {
					GameMain.drivers[GameMain.playerIndex].clearCooldown();
				}
			}
			if (GameMain.raceStartTime == -1) {
				GameMain.raceStartTime = GameCanvas.frameCount;
			}
		}
		if (GameMain.countdownTicks > 0) {
			// Starting from 40 frames and 5 ticks, the first frame drops to 4 ticks with all
			// lights off. Frames 30, 20 and 10 drop to 3, 2 and 1, lighting one, two and three
			// lights with their sounds. Frame 0 drops to 0 and the race begins, 41 frames in all.
			if (GameMain.countdownFrames % 10 == 0) {
				--GameMain.countdownTicks;
				for (int k = 0; k < 4; ++k) {
					GameMain.drivers[k].boosting = true;
				}
				switch (GameMain.countdownTicks) {
				case 1: {
					GameCanvas.setSound(GameMain.sfxClips[2], 0);
					break;
				}
				case 3:
				case 2: {
					GameCanvas.setSound(GameMain.sfxClips[1], 0);
					break;
				}
				}
			}
			// The lights slide down 6 pixels per frame until they reach 48.
			if (GameMain.countdownAnim < 44) {
				GameMain.countdownAnim += 6;
			}
			switch (GameMain.countdownTicks) {
			case 1: {
				drawStartLights(GameCanvas.screenWidth >> 1, GameMain.countdownAnim, 1, 2, 3);
				break;
			}
			case 2: {
				drawStartLights(GameCanvas.screenWidth >> 1, GameMain.countdownAnim, 1, 2, 0);
				break;
			}
			case 3: {
				drawStartLights(GameCanvas.screenWidth >> 1, GameMain.countdownAnim, 1, 0, 0);
				break;
			}
			case 4:
			case 5:
			case 6: {
				drawStartLights(GameCanvas.screenWidth >> 1, GameMain.countdownAnim, 0, 0, 0);
				break;
			}
			}
			--GameMain.countdownFrames;
		}
		if (GameMain.gameMode == 2) {
			GameMain.textMode = 1;
			GameMain.textBuffer.setLength(0);
			// Mode 2 HUD: time left is the target minus raceTime, and the item count shows as
			// collected / required beside the item icon.
			appendTime(GameMain.bestScores[GameMain.selectedIndex] - (int) GameMain.drivers[GameMain.playerIndex].raceTime, true);
			drawCounter(GameCanvas.screenWidth >> 1, 5);
			GameMain.textMode = 1;
			GameMain.textBuffer.setLength(0);
			GameMain.textBuffer.append(GameMain.drivers[GameMain.playerIndex].pendingItems);
			GameMain.textBuffer.append('/');
			GameMain.textBuffer.append(GameMain.challengeBonus[GameMain.selectedIndex]);
			drawHudDigits(GameCanvas.screenWidth - GameData.spriteRects[12][2], GameData.spriteRects[12][3] + 1);
			GameCanvas.drawRegion(GameMain.gameSheet, GameCanvas.screenWidth - GameData.spriteRects[12][2] - (GameData.spriteRects[12][2] >> 1), 2, GameData.spriteRects[12][2], GameData.spriteRects[12][3], GameData.spriteRects[12][0], GameData.spriteRects[12][1], 0);
		} else if (GameMain.gameMode == 1) {
			GameMain.textMode = 4;
			if (GameMain.drivers[GameMain.playerIndex].lapCount < 3) {
				GameMain.textBuffer.setLength(0);
				GameMain.textBuffer.append(GameMain.drivers[GameMain.playerIndex].lapCount + 1);
				GameMain.textBuffer.append('/');
				GameMain.textBuffer.append(3);
				drawHudDigits(3, 4);
			}
			GameMain.textMode = 1;
			// Early in a lap (raceTime under 40), the last lap time shows instead of the running
			// time.
			if (GameMain.drivers[GameMain.playerIndex].lastLapTime > 0 && GameMain.drivers[GameMain.playerIndex].raceTime < 40L) {
				GameMain.textBuffer.setLength(0);
				appendTime(GameMain.drivers[GameMain.playerIndex].lastLapTime, true);
			} else {
				GameMain.textBuffer.setLength(0);
				appendTime((int) GameMain.drivers[GameMain.playerIndex].raceTime, true);
			}
			drawCounter(GameCanvas.screenWidth >> 1, 5);
			GameMain.textMode = 8;
			// The best time blinks while blinkTimer runs; it is visible when the timer's low three
			// bits are 4 to 7.
			if (GameMain.blinkTimer > 0) {
				GameMain.blinkTimer--;
				if ((GameMain.blinkTimer & 0x7) >= 4) {
					GameMain.textBuffer.setLength(0);
					appendTime(GameMain.drivers[GameMain.playerIndex].bestTime, true);
					drawHudDigits(GameCanvas.screenWidth - 4, 4);
				}
			} else {
				GameMain.textBuffer.setLength(0);
				appendTime(GameMain.drivers[GameMain.playerIndex].bestTime, true);
				drawHudDigits(GameCanvas.screenWidth - 4, 4);
			}
		} else {
			GameMain.textMode = 4;
			// Championship races run 5 laps, and the lap counter hides once lapCount reaches 5.
			if (GameMain.drivers[GameMain.playerIndex].lapCount < 5) {
				GameMain.textBuffer.setLength(0);
				GameMain.textBuffer.append(GameMain.drivers[GameMain.playerIndex].lapCount + 1);
				GameMain.textBuffer.append('/');
				GameMain.textBuffer.append(5);
				drawHudDigits(3, 4);
			}
			// computeRanks(false) leaves positions alone during the run-out, which keeps the ones
			// endRound fixed. During the countdown the player is set to position 1.
			computeRanks(false);
			if (GameMain.countdownTicks > 0) {
				GameMain.drivers[GameMain.playerIndex].bestTime = 1;
			}
			// Opponents placed ahead of the player (higher bestTime) get speedBonus -1, those
			// level with or behind the player get 7, and the player gets 0.
			for (int l = 0; l < 4; ++l) {
				if (l == GameMain.playerIndex) {
					GameMain.drivers[l].speedBonus = 0;
				} else if (GameMain.drivers[l].bestTime > GameMain.drivers[GameMain.playerIndex].bestTime) {
					GameMain.drivers[l].speedBonus = -1;
				} else {
					GameMain.drivers[l].speedBonus = 7;
				}
			}
			if (GameMain.raceTimer <= 0) {
				// Position badge: frame 4 - bestTime in a two-column sheet. The leader (4) takes
				// column 0, row 0, and last place (1) takes column 1, row 1. The badge is hidden
				// during the run-out.
				GameCanvas.drawRegion(GameMain.gameSheet, GameCanvas.screenWidth - GameData.spriteRects[33][2] - 2, 4, GameData.spriteRects[33][2], GameData.spriteRects[33][3], GameData.spriteRects[33][0] + (4 - GameMain.drivers[GameMain.playerIndex].bestTime) % 2 * GameData.spriteRects[33][2], GameData.spriteRects[33][1] + (4 - GameMain.drivers[GameMain.playerIndex].bestTime) / 2 * GameData.spriteRects[33][3], 0);
			}
		}
		GameMain.explosion.draw();
		// The item icon takes priority over the bonus icon in the bottom-right corner.
		if (GameMain.drivers[GameMain.playerIndex].itemTimer > 0) {
			GameCanvas.drawRegion(GameMain.gameSheet, GameCanvas.screenWidth - GameData.spriteRects[15][2] - 2, GameCanvas.screenHeight - GameData.spriteRects[15][3] - 2, GameData.spriteRects[15][2], GameData.spriteRects[15][3], GameData.spriteRects[15][0], GameData.spriteRects[15][1], 0);
		} else if (GameMain.drivers[GameMain.playerIndex].bonusTimer > 0) {
			GameCanvas.drawRegion(GameMain.gameSheet, GameCanvas.screenWidth - GameData.spriteRects[40][2] - 2, GameCanvas.screenHeight - GameData.spriteRects[40][3] - 2, GameData.spriteRects[40][2], GameData.spriteRects[40][3], GameData.spriteRects[40][0], GameData.spriteRects[40][1], 0);
		}
		// The wrongWay warning flashes 4 frames on and 4 off. Without a font image the pre-drawn
		// sprite stands in for the text.
		if (GameMain.drivers[GameMain.playerIndex].wrongWay && (GameCanvas.frameCount & 0x4) != 0x0) {
			if (GameMain.fontImage == null) {
				GameCanvas.drawRegion(GameMain.gameSheet, (GameCanvas.screenWidth >> 1) - (GameData.spriteRects[45][2] >> 1), (GameCanvas.screenHeight >> 2) * 3, GameData.spriteRects[45][2], GameData.spriteRects[45][3], GameData.spriteRects[45][0], GameData.spriteRects[45][1], 0);
			} else {
				GameMain.textMode = 1;
				GameMain.textBuffer.setLength(0);
				GameMain.textBuffer.append(Localization.localizedStrings[48][0]);
				drawTextAt(GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 2) * 3);
			}
		}
		// The demo flashes its caption 4 frames on and 4 off and returns early, so the footer hint
		// never counts down during the demo.
		if (GameMain.demoRace) {
			if ((GameCanvas.frameCount & 0x4) != 0x0) {
				if (GameMain.fontImage == null) {
					GameCanvas.drawRegion(GameMain.gameSheet, (GameCanvas.screenWidth >> 1) - (GameData.spriteRects[44][2] >> 1), GameCanvas.screenHeight - GameData.spriteRects[44][3] - 2, GameData.spriteRects[44][2], GameData.spriteRects[44][3], GameData.spriteRects[44][0], GameData.spriteRects[44][1], 0);
					return;
				}
				GameMain.textMode = 1;
				GameMain.textBuffer.setLength(0);
				GameMain.textBuffer.append(Localization.localizedStrings[16][0]);
				drawTextAt(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 20);
				return;
			}
		} else if (GameMain.messageTimer > 0) {
			if (GameMain.fontImage == null) {
				GameCanvas.drawRegion(GameMain.gameSheet, 2, GameCanvas.screenHeight - GameData.spriteRects[43][3] - 2, GameData.spriteRects[43][2], GameData.spriteRects[43][3], GameData.spriteRects[43][0], GameData.spriteRects[43][1], 0);
			} else {
				drawFooterRetry(true, false);
			}
			--GameMain.messageTimer;
		}
	}

	/**
	 * Draws intro states 1 and 2 as centred credit images on plain fills, and the title image in
	 * state 4; state 3 draws nothing here.
	 */
	static final void drawIntro() {
		switch (GameMain.currentState) {
		case 1: {
			GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 16777215);
			GameCanvas.drawRegion(GameMain.creditsImage, (GameCanvas.screenWidth >> 1) - (GameData.spriteRects[24][2] >> 1), (GameCanvas.screenHeight >> 1) - (GameData.spriteRects[24][3] >> 1), GameData.spriteRects[24][2], GameData.spriteRects[24][3], GameData.spriteRects[24][0], GameData.spriteRects[24][1], 0);
			return;
		}
		case 2: {
			GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
			GameCanvas.drawRegion(GameMain.creditsImage, (GameCanvas.screenWidth >> 1) - (GameData.spriteRects[23][2] >> 1), (GameCanvas.screenHeight >> 1) - (GameData.spriteRects[23][3] >> 1), GameData.spriteRects[23][2], GameData.spriteRects[23][3], GameData.spriteRects[23][0], GameData.spriteRects[23][1], 0);
			return;
		}
		case 4: {
			GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 29372);
			GameCanvas.drawRegion(GameMain.titleImage, 0, (GameCanvas.screenHeight >> 1) - (GameData.spriteRects[25][3] >> 1), GameData.spriteRects[25][2], GameData.spriteRects[25][3], GameData.spriteRects[25][0], GameData.spriteRects[25][1], 0);
			break;
		}
		}
	}

	static final void drawMainMenu() {
		// Left idle on the main menu, a demo race starts
		if (GameMain.stateStartTime + 2000 <= GameCanvas.frameCount) {
			GameMain.selectedMap = 0;
			GameMain.gameMode = 1;
			// The demo is a mode 1 race on a random map, with driver 1 as both player and camera
			// target. drawRace gives it no steering input.
			GameMain.playerIndex = 1;
			GameMain.focusDriver = 1;
			GameMain.roundIndex = 0;
			GameMain.demoRace = true;
			GameMain.selectedMap = randomRange(0, GameMain.mapColumns.length - 1);
			setState(16);
			return;
		}
		GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameCanvas.drawImage(GameMain.bannerImage, (GameCanvas.screenWidth >> 1) - (GameMain.bannerImage.width >> 1), 26);
		GameMain.textMode = 1;
		// Entries sit 13 px apart below the banner, and drawHighlight puts the highlight on row
		// menuIndex.
		int y = 26 + GameMain.bannerImage.height + 13 + 2;
		drawHighlight(y, GameMain.menuIndex, 13);
		drawLabel(21, 0, GameCanvas.screenWidth >> 1, y);
		y += 13;
		drawLabel(19, 0, GameCanvas.screenWidth >> 1, y);
		y += 13;
		drawLabel(23, 0, GameCanvas.screenWidth >> 1, y);
		y += 13;
		drawLabel(27, 0, GameCanvas.screenWidth >> 1, y);
		drawFooterReturn(true, true);
	}

	static final void drawInstructions() {
		drawHeading(Localization.localizedStrings[19][0]);
		drawList(4);
		drawFooterSelect(false, true);
	}

	static final void drawList(final int section) {
		GameMain.textMode = 1;
		for (int line = 0; line < 10; ++line) {
			final int first = GameMain.menuIndex * 10;
			if (first + line < Localization.localizedStrings[section].length) {
				drawLabel(section, first + line, GameCanvas.screenWidth >> 1, 44 + 13 * line);
			}
		}
		GameMain.textBuffer.setLength(0);
		GameMain.textBuffer.append(GameMain.menuIndex + 1);
		GameMain.textBuffer.append(" / ");
		GameMain.textBuffer.append(GameMain.stateMaxIndex + 1);
		drawTextAt(GameCanvas.screenWidth >> 1, 176);
		// Arrows show only where an earlier or a later page exists.
		drawArrows(GameCanvas.screenWidth >> 1, 181, 40, GameMain.menuIndex > 0, GameMain.menuIndex < GameMain.stateMaxIndex);
	}

	/**
	 * Draws the options with the highlight at 77 plus 13 per entry, lining up with the labels. The
	 * first label shows the sound setting: 35 when on, 34 when off.
	 */
	static final void drawOptions() {
		drawHeading(Localization.localizedStrings[23][0]);
		int y = 88 + GameMain.menuIndex * 13 - 11;
		if (GameMain.menuIndex == 3) {
			y += 13;
		}
		drawHighlight(y, 0, 0);
		if (GameCanvas.soundOn) {
			drawLabel(35, 0, GameCanvas.screenWidth >> 1, 77);
		} else {
			drawLabel(34, 0, GameCanvas.screenWidth >> 1, 77);
		}
		drawLabel(29, 0, GameCanvas.screenWidth >> 1, 90);
		drawLabel(8, 0, GameCanvas.screenWidth >> 1, 103);
		drawFooterSelect(true, true);
	}

	/**
	 * Builds the title bar from a left cap, five middle pieces each half the width of
	 * spriteRects[1], and a right cap, centred on screen. When the right cap shares the left cap's
	 * source row, the left cap is drawn again with transform 1. The title is then centred on the
	 * bar. A null title draws only the bar and leaves textBuffer untouched.
	 */
	static final void drawHeading(final String title) {
		GameMain.textMode = 1;
		final int width = GameData.spriteRects[0][2] + (GameData.spriteRects[1][2] >> 1) * 5 + GameData.spriteRects[2][2];
		final int left = (GameCanvas.screenWidth >> 1) - (width >> 1);
		GameCanvas.drawRegion(GameMain.furnitureSheet, left, 5, GameData.spriteRects[0][2], GameData.spriteRects[0][3], GameData.spriteRects[0][0], GameData.spriteRects[0][1], 0);
		int x = left + GameData.spriteRects[0][2];
		for (int i = 0; i < 5; ++i) {
			GameCanvas.drawRegion(GameMain.furnitureSheet, x, 5, GameData.spriteRects[1][2] >> 1, GameData.spriteRects[1][3], GameData.spriteRects[1][0], GameData.spriteRects[1][1], 0);
			x += GameData.spriteRects[1][2] >> 1;
		}
		if (GameData.spriteRects[0][1] == GameData.spriteRects[2][1]) {
			GameCanvas.drawRegion(GameMain.furnitureSheet, x, 5, GameData.spriteRects[0][2], GameData.spriteRects[0][3], GameData.spriteRects[0][0], GameData.spriteRects[0][1], 1);
		} else {
			GameCanvas.drawRegion(GameMain.furnitureSheet, x, 5, GameData.spriteRects[2][2], GameData.spriteRects[2][3], GameData.spriteRects[2][0], GameData.spriteRects[2][1], 0);
		}
		if (title != null) {
			GameMain.textBuffer.setLength(0);
			GameMain.textBuffer.append(title);
			drawTextAt(GameCanvas.screenWidth >> 1, 5 + (GameData.spriteRects[1][3] >> 1) - 5);
		}
	}

	static final void drawSelectGame() {
		drawHeading(Localization.localizedStrings[33][0]);
		GameCanvas.fillRect(0, 66, GameCanvas.screenWidth, 88, 29372);
		int y = 79;
		// Without a championship the list starts at entry 1, so the highlight row is menuIndex - 1
		// to stay on the first label drawn.
		drawHighlight(79, GameMain.playerQualified ? GameMain.menuIndex : (GameMain.menuIndex - 1), 13);
		if (GameMain.playerQualified) {
			drawLabel(14, 0, GameCanvas.screenWidth >> 1, 79);
			y += 13;
		}
		for (int i = 0; i < Localization.localizedStrings[2].length; ++i) {
			drawLabel(2, i, GameCanvas.screenWidth >> 1, y);
			y += 13;
		}
		drawFooterSelect(true, true);
	}

	static final void drawSelectDriver() {
		drawHeading(Localization.localizedStrings[31][0]);
		// The driver icon sits lower on screens up to 142 pixels high.
		drawDriverIcon(GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight <= 142) ? 151 : 132, GameMain.menuIndex, 8);
		GameMain.textMode = 1;
		GameMain.textBuffer.setLength(0);
		drawNameSplit(GameMain.menuIndex, GameCanvas.screenWidth >> 1, 154, false);
		drawArrows(GameCanvas.screenWidth >> 1, 66 + (GameData.spriteRects[8][3] >> 1), 40, true, true);
		drawFooterSelect(true, true);
	}

	/**
	 * Lists the finishing order of the last race, one row per place, 19 pixels apart, with the
	 * player's row blinking.
	 */
	static final void drawPositions() {
		drawHeading(Localization.localizedStrings[28][0]);
		GameMain.textBuffer.setLength(0);
		GameMain.textBuffer.append(Localization.localizedStrings[15][0]);
		GameMain.textBuffer.append(" ");
		GameMain.textBuffer.append((char)(GameMain.roundIndex + 1 + '0'));
		GameMain.textMode = 1;
		drawTextAt(GameCanvas.screenWidth >> 1, 55);
		// Place comes from bestTime, which is 4 for the leader. Every driver with a lower value,
		// or an equal value and a lower index, counts as behind, and place = 3 - behind. The
		// leader has 3 behind and is drawn first, as 1ST.
		for (int i = 0; i < 4; ++i) {
			boolean visible = true;
			int behind = 0;
			for (int j = 0; j < 4; ++j) {
				if (j != i) {
					if (GameMain.drivers[j].bestTime < GameMain.drivers[i].bestTime) {
						++behind;
					}
					if (GameMain.drivers[j].bestTime == GameMain.drivers[i].bestTime && j < i) {
						++behind;
					}
				}
			}
			// The player's row is hidden on frames where frameCount % 7 is 4 to 6, so it blinks.
			if (i == GameMain.playerIndex && GameCanvas.frameCount % 7 > 3) {
				visible = false;
			}
			final int place = 3 - behind;
			if (visible) {
				GameMain.textMode = 8;
				GameMain.textBuffer.setLength(0);
				GameMain.textBuffer.append(Integer.toString(place + 1));
				switch (place) {
				case 0: {
					GameMain.textBuffer.append("ST");
					break;
				}
				case 1: {
					GameMain.textBuffer.append("ND");
					break;
				}
				case 2: {
					GameMain.textBuffer.append("RD");
					break;
				}
				default: {
					GameMain.textBuffer.append("TH");
					break;
				}
				}
				final int y = 88 + place * 19;
				drawTextAt((GameCanvas.screenWidth >> 3) * 3 - 13, y);
				GameMain.textMode = 4;
				drawNameSplit(GameMain.drivers[i].driverIndex, (GameCanvas.screenWidth >> 3) * 3 + 13, y, true);
			}
		}
		drawFooterContinue(true, true);
	}

	/**
	 * Shows the warning lines of section 38 and the single confirm label, highlighted at y 154.
	 */
	static final void drawNewGameCheck() {
		drawHeading(Localization.localizedStrings[21][0]);
		for (int i = 0; i < Localization.localizedStrings[38].length; ++i) {
			drawLabel(38, i, GameCanvas.screenWidth >> 1, 66 + 13 * i);
		}
		drawHighlight(154, 0, 0);
		drawLabel(22, 0, GameCanvas.screenWidth >> 1, 154);
		drawFooterSelect(true, true);
	}

	/**
	 * Shows the two choices of section 1 below the warning lines; the highlight follows menuIndex,
	 * and entry 1 resets the data when the screen is left.
	 */
	static final void drawResetData() {
		drawHeading(Localization.localizedStrings[29][0]);
		for (int i = 0; i < Localization.localizedStrings[7].length; ++i) {
			drawLabel(7, i, GameCanvas.screenWidth >> 1, 66 + 13 * i);
		}
		for (int j = 0; j < Localization.localizedStrings[1].length; ++j) {
			if (j == GameMain.menuIndex) {
				drawHighlight(154, j, 13);
			}
			drawLabel(1, j, GameCanvas.screenWidth >> 1, 154 + j * 13);
		}
		drawFooterSelect(true, true);
	}

	/**
	 * Serves as the pause or quit dialog for states 29, 11 and 10. States 29 and 11 share a
	 * heading but list sections 40 and 0; any other state uses section 1, lower down.
	 */
	static final void drawExitGame() {
		GameMain.textMode = 1;
		if (GameMain.currentState == 29) {
			drawHeading(Localization.localizedStrings[25][0]);
			for (int i = 0; i < Localization.localizedStrings[40].length; ++i) {
				if (GameMain.menuIndex == i) {
					drawHighlight(GameCanvas.screenHeight >> 1, i, 13);
				}
				drawLabel(40, i, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) + i * 13);
			}
		} else if (GameMain.currentState == 11) {
			drawHeading(Localization.localizedStrings[25][0]);
			for (int j = 0; j < Localization.localizedStrings[0].length; ++j) {
				if (GameMain.menuIndex == j) {
					drawHighlight(GameCanvas.screenHeight >> 1, j, 13);
				}
				drawLabel(0, j, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) + j * 13);
			}
		} else {
			drawHeading(Localization.localizedStrings[27][0]);
			for (int k = 0; k < Localization.localizedStrings[1].length; ++k) {
				if (GameMain.menuIndex == k) {
					drawHighlight(110, k, 13);
				}
				drawLabel(1, k, GameCanvas.screenWidth >> 1, 110 + k * 13);
			}
		}
		drawFooterSelect(true, true);
	}

	/**
	 * Shows the highlighted challenge. Its two-part description from section 42 or 43 has its 'X'
	 * placeholders replaced by the challenge values and is split into two lines, followed by the
	 * map preview with arrows, the map name and a status line.
	 */
	static final void drawSelectChallenge() {
		drawHeading(Localization.localizedStrings[32][0] + " " + (GameMain.menuIndex + 1));
		GameMain.textMode = 1;
		int y = (GameCanvas.screenHeight <= 160) ? 44 : 66;
		GameMain.textBuffer.setLength(0);
		int split;
		// The 'X' placeholders in the description are replaced with the challenge values
		if (GameMain.challengeModes[GameMain.menuIndex] == 1) {
			GameMain.textBuffer.append(Localization.localizedStrings[42][0]);
			// split marks where the second line starts, plus one; in mode 1 it is one past the
			// first template part.
			split = GameMain.textBuffer.length() + 1;
			GameMain.textBuffer.append(Localization.localizedStrings[42][1]);
			final int length = GameMain.textBuffer.length();
			final int index = GameMain.textBuffer.toString().lastIndexOf(88);
			GameMain.textBuffer.deleteCharAt(index);
			// The last 'X' becomes the target in whole units: 190 becomes 19, one character longer
			// than the 'X'. split moves with it only if that 'X' was in the first part.
			GameMain.textBuffer.insert(index, Integer.toString(GameMain.bestScores[GameMain.menuIndex] / 10));
			if (index < split - 1) {
				split += GameMain.textBuffer.length() - length;
			}
		} else {
			final String bonusText = Integer.toString(GameMain.challengeBonus[GameMain.menuIndex]);
			final String timeText = Integer.toString(GameMain.bestScores[GameMain.menuIndex] / 10);
			GameMain.textBuffer.append(Localization.localizedStrings[43][0]);
			split = GameMain.textBuffer.length();
			GameMain.textBuffer.append(Localization.localizedStrings[43][1]);
			final String template = GameMain.textBuffer.toString();
			final int firstIndex = template.indexOf('X');
			GameMain.textBuffer.deleteCharAt(firstIndex);
			GameMain.textBuffer.insert(firstIndex, bonusText);
			if (firstIndex < split) {
				split += 2;
			}
			// The second position is read from the unchanged template, so the +1 steps over the
			// one extra character the two-digit bonus added.
			final int secondIndex = template.lastIndexOf(88) + 1;
			GameMain.textBuffer.deleteCharAt(secondIndex);
			GameMain.textBuffer.insert(secondIndex, timeText);
			if (secondIndex < split) {
				split += 2;
			}
		}
		// The first line ends just before split - 1, and the second line takes the rest.
		final String firstLine = GameMain.textBuffer.toString().substring(0, split - 1);
		final String secondLine = GameMain.textBuffer.toString().substring(split - 1, GameMain.textBuffer.length());
		GameMain.textBuffer.setLength(0);
		GameMain.textBuffer.append(firstLine);
		drawTextAt(GameCanvas.screenWidth >> 1, y);
		GameMain.textBuffer.setLength(0);
		GameMain.textBuffer.append(secondLine);
		drawTextAt(GameCanvas.screenWidth >> 1, y + 13);
		y += 37;
		GameCanvas.fillRect((GameCanvas.screenWidth >> 1) - 32 - 2, y, GameData.spriteRects[32][2] + 4, GameData.spriteRects[32][3] + 4, 1491189);
		y += 2;
		GameCanvas.drawRegion(GameMain.mapPlanImage, (GameCanvas.screenWidth >> 1) - 32, y, 64, 32, GameData.challengeMaps[GameMain.menuIndex] * 64, 0, 0);
		final int arrowY = y + (GameData.spriteRects[32][3] >> 1);
		drawArrows(GameCanvas.screenWidth >> 1, arrowY, (GameData.spriteRects[32][2] >> 1) + GameData.spriteRects[10][2], true, true);
		int textY = arrowY + (GameData.spriteRects[32][3] >> 1);
		textY += 13;
		// Status line: section 20 for a locked challenge or any other value, 44 once passed, and
		// none while open. On narrow screens the name moves up 7 pixels to make room for the
		// status line.
		int statusSection = 20;
		switch (GameMain.challengeStatus[GameMain.menuIndex]) {
		case 1: {
			statusSection = 44;
			break;
		}
		case 2: {
			statusSection = -1;
			break;
		}
		}
		if (GameCanvas.screenWidth <= 128 && statusSection != -1) {
			textY -= 7;
		}
		GameMain.textBuffer.setLength(0);
		GameMain.textBuffer.append(Localization.localizedStrings[41][GameData.challengeMaps[GameMain.menuIndex]]);
		drawTextAt(GameCanvas.screenWidth >> 1, textY);
		if (statusSection != -1) {
			GameMain.textBuffer.setLength(0);
			GameMain.textBuffer.append(Localization.localizedStrings[statusSection][0]);
			textY += 13;
			drawTextAt(GameCanvas.screenWidth >> 1, textY);
		}
		// A locked challenge hides the confirm footer label, matching state 13, which ignores the
		// confirm.
		if (GameMain.challengeStatus[GameMain.menuIndex] == 3) {
			drawFooterSelect(false, true);
			return;
		}
		drawFooterSelect(true, true);
	}

	static final void drawMenuWithHeading(final String title, final int section) {
		drawHeading(title);
		GameMain.textMode = 1;
		int y = 132;
		if (GameCanvas.screenHeight <= 128) {
			y = 66;
		}
		for (int i = 1; i < Localization.localizedStrings[section].length; ++i) {
			drawLabel(section, i, GameCanvas.screenWidth >> 1, y + 13 * (i - 1));
		}
		if (GameCanvas.screenHeight > 128) {
			drawDriverIcon(GameCanvas.screenWidth >> 1, 126, GameMain.drivers[GameMain.playerIndex].driverIndex, 8);
		}
		drawFooterContinue(true, false);
	}

	/**
	 * Draws the left arrow gap pixels left of centerX and the right arrow gap pixels right of it,
	 * both centred vertically on centerY using the left arrow's height.
	 */
	static final void drawArrows(final int centerX, final int centerY, final int gap, final boolean showLeft, final boolean showRight) {
		if (showLeft) {
			GameCanvas.drawRegion(GameMain.furnitureSheet, centerX - GameData.spriteRects[10][2] - gap, centerY - (GameData.spriteRects[10][3] >> 1), GameData.spriteRects[10][2], GameData.spriteRects[10][3], GameData.spriteRects[10][0], GameData.spriteRects[10][1], 0);
		}
		if (showRight) {
			GameCanvas.drawRegion(GameMain.furnitureSheet, centerX + gap, centerY - (GameData.spriteRects[10][3] >> 1), GameData.spriteRects[11][2], GameData.spriteRects[11][3], GameData.spriteRects[11][0], GameData.spriteRects[11][1], 0);
		}
	}

	/**
	 * Draws the round title bar with the round label followed by the track icon of that round's
	 * map, then a frame for each of the four drivers holding their helmet and name.
	 */
	static final void drawRoundTitle() {
		GameMain.textMode = 1;
		GameMain.textBuffer.setLength(0);
		GameMain.textBuffer.append(Localization.localizedStrings[15][0]);
		GameMain.textBuffer.append(" ");
		GameMain.textBuffer.append((char)(GameMain.roundIndex + 1 + '0'));
		GameMain.textBuffer.append(" - ");
		// The null title keeps drawHeading from overwriting textBuffer, which still holds the
		// round label to measure and draw.
		drawHeading(null);
		final int textWidth = measureText();
		final int totalWidth = textWidth + GameData.spriteRects[46][2];
		final int left = (GameCanvas.screenWidth >> 1) - (totalWidth >> 1);
		GameMain.textMode = 4;
		drawTextAt(left, 5 + (GameData.spriteRects[1][3] >> 1) - 5);
		GameCanvas.drawRegion(GameMain.trackIcons, left + textWidth, 5 + (GameData.spriteRects[1][3] >> 1) - (GameData.spriteRects[46][3] >> 1), GameData.spriteRects[46][2], GameData.spriteRects[46][3], GameData.spriteRects[46][0] + GameData.roundMaps[GameMain.roundIndex] * GameData.spriteRects[46][2], GameData.spriteRects[46][1], 0);
		GameMain.textMode = 1;
		for (int i = 0; i < 4; ++i) {
			// The four frames form a 2x2 layout: columns centred at a quarter and three quarters
			// of the screen width, tops at 39, 55, 105 and 121 in driver order, and each side
			// drawn three lines thick.
			final int boxX = (i % 2 * 2 + 1) * (GameCanvas.screenWidth >> 2) - 25;
			int boxY = 39 + i * 16;
			if (i > 1) {
				boxY += 34;
			}
			GameCanvas.drawLine(boxX, boxY, boxX + 50, boxY, 1491189);
			GameCanvas.drawLine(boxX, boxY - 1, boxX + 50, boxY - 1, 1491189);
			GameCanvas.drawLine(boxX, boxY + 1, boxX + 50, boxY + 1, 1491189);
			GameCanvas.drawLine(boxX, boxY, boxX, boxY + 50, 1491189);
			GameCanvas.drawLine(boxX - 1, boxY, boxX - 1, boxY + 50, 1491189);
			GameCanvas.drawLine(boxX + 1, boxY, boxX + 1, boxY + 50, 1491189);
			GameCanvas.drawLine(boxX + 50, boxY, boxX + 50, boxY + 50, 1491189);
			GameCanvas.drawLine(boxX + 50 + 1, boxY, boxX + 50 + 1, boxY + 50, 1491189);
			GameCanvas.drawLine(boxX + 50 - 1, boxY, boxX + 50 - 1, boxY + 50, 1491189);
			boxY += 6;
			GameCanvas.drawRegion(GameMain.furnitureSheet, boxX + 25 - (GameData.spriteRects[9][2] >> 1), boxY, GameData.spriteRects[9][2], GameData.spriteRects[9][3], GameData.spriteRects[9][0] + GameMain.drivers[i].driverIndex * GameData.spriteRects[9][2], GameData.spriteRects[9][1], 0);
			// The player's name shows on 5 of every 8 frames.
			if (i != GameMain.playerIndex || (GameCanvas.frameCount & 0x7) <= 4) {
				final int nameY = boxY + (GameData.spriteRects[9][3] + 2);
				drawNameSplit(GameMain.drivers[i].driverIndex, boxX + 25, nameY, false);
			}
		}
		drawFooterContinue(true, true);
	}

	/**
	 * Driver names must contain a space, or indexOf returns -1 and substring fails. singleLine
	 * draws the initial plus the rest from the space, so "FIRST LAST" becomes "F LAST". Otherwise
	 * it draws "FIRST" and then "LAST" 13 pixels lower.
	 */
	static final void drawNameSplit(final int driver, final int x, int y, final boolean singleLine) {
		if (singleLine) {
			GameMain.textBuffer.setLength(0);
			GameMain.textBuffer.append(Localization.driverNames[driver].charAt(0));
			GameMain.textBuffer.append(Localization.driverNames[driver].substring(Localization.driverNames[driver].indexOf(' '), Localization.driverNames[driver].length()));
			drawTextAt(x, y);
			return;
		}
		GameMain.textBuffer.setLength(0);
		GameMain.textBuffer.append(Localization.driverNames[driver].substring(0, Localization.driverNames[driver].indexOf(' ')));
		drawTextAt(x, y);
		GameMain.textBuffer.setLength(0);
		GameMain.textBuffer.append(Localization.driverNames[driver].substring(Localization.driverNames[driver].indexOf(' ') + 1, Localization.driverNames[driver].length()));
		y += 13;
		drawTextAt(x, y);
	}

	/**
	 * Flags are stacked one flag width apart, and flag i sits at viewHeight / 2 + (i + 1) * width
	 * + scrollOffset. The offset moves 4 pixels per frame toward -(menuIndex + 1) * width, which
	 * brings the selected flag to viewHeight / 2. The selected flag also gets an outline.
	 */
	static final void drawLanguageSelect() {
		final int target = -((GameMain.menuIndex + 1) * GameData.spriteRects[34][2]);
		if (GameMain.scrollOffset < target) {
			GameMain.scrollOffset += 4;
		}
		if (GameMain.scrollOffset > target) {
			GameMain.scrollOffset -= 4;
		}
		for (int i = 0; i < GameMain.stateMaxIndex; ++i) {
			GameCanvas.fillRect((GameCanvas.screenWidth >> 1) - (GameData.spriteRects[34][2] >> 1) - 1, (GameCanvas.viewHeight >> 1) + i * GameData.spriteRects[34][2] + GameData.spriteRects[34][2] + GameMain.scrollOffset - 1, GameData.spriteRects[34][2] + 2, GameData.spriteRects[34][3] + 2, -8421505);
			GameCanvas.drawRegion(GameMain.flagImage, (GameCanvas.screenWidth >> 1) - (GameData.spriteRects[34][2] >> 1), (GameCanvas.viewHeight >> 1) + i * GameData.spriteRects[34][2] + GameData.spriteRects[34][2] + GameMain.scrollOffset, GameData.spriteRects[34][2], GameData.spriteRects[34][3], i * GameData.spriteRects[34][2], GameData.spriteRects[34][1], 0);
			if (i == GameMain.menuIndex) {
				GameCanvas.drawRect((GameCanvas.screenWidth >> 1) - (GameData.spriteRects[34][2] >> 1) - 4, (GameCanvas.viewHeight >> 1) + i * GameData.spriteRects[34][2] + GameData.spriteRects[34][2] + GameMain.scrollOffset - 4, GameData.spriteRects[34][2] + 7, GameData.spriteRects[34][3] + 7, -8421505);
			}
		}
	}

	/**
	 * Paged about text from section 3, using the same layout as the instructions.
	 */
	static final void drawAbout() {
		drawHeading(Localization.localizedStrings[8][0]);
		drawList(3);
		drawFooterSelect(false, true);
	}

	/**
	 * Draws the upgrade screen: the coin icon with the count of bankedCoins, the three upgrade
	 * rows with an arrow beside the selected one, and a 9-segment bar per row with level * 3
	 * segments filled, so level 3 fills it. The hint line comes from section 49 at menuIndex. The
	 * return footer shows while coins remain and an upgrade row is selected, and the continue
	 * footer shows otherwise.
	 */
	static final void drawUpgradeCar() {
		drawHeading(Localization.localizedStrings[36][0]);
		final int iconX = GameData.spriteRects[7][2] >> 2;
		GameCanvas.drawRegion(GameMain.furnitureSheet, iconX, (GameCanvas.screenHeight >> 1) - (GameData.spriteRects[7][3] >> 1), GameData.spriteRects[7][2], GameData.spriteRects[7][3], GameData.spriteRects[7][0], GameData.spriteRects[7][1], 0);
		GameMain.textBuffer.setLength(0);
		GameMain.textBuffer.append("X");
		GameMain.textBuffer.append(GameMain.drivers[GameMain.playerIndex].bankedCoins);
		GameMain.textMode = 1;
		drawTextAt(iconX + (GameData.spriteRects[7][2] >> 1), (GameCanvas.screenHeight >> 1) + (GameData.spriteRects[13][3] >> 1) + 2);
		if (GameMain.menuIndex == 0) {
			drawArrows((GameCanvas.screenWidth >> 1) + GameData.spriteRects[10][2], 66, 0, true, false);
		}
		final int firstY = 66 - ((GameData.spriteRects[4][3] >> 1) - 2);
		GameCanvas.drawRegion(GameMain.furnitureSheet, (GameCanvas.screenWidth >> 1) - GameData.spriteRects[4][2], firstY, GameData.spriteRects[4][2], GameData.spriteRects[4][3], GameData.spriteRects[4][0], GameData.spriteRects[4][1], 0);
		if (GameMain.menuIndex == 1) {
			drawArrows((GameCanvas.screenWidth >> 1) + GameData.spriteRects[10][2], 110, 0, true, false);
		}
		final int secondY = 110 - ((GameData.spriteRects[5][3] >> 1) - 2);
		GameCanvas.drawRegion(GameMain.furnitureSheet, (GameCanvas.screenWidth >> 1) - GameData.spriteRects[5][2], secondY, GameData.spriteRects[5][2], GameData.spriteRects[5][3], GameData.spriteRects[5][0], GameData.spriteRects[5][1], 0);
		if (GameMain.menuIndex == 2) {
			drawArrows((GameCanvas.screenWidth >> 1) + GameData.spriteRects[10][2], 154, 0, true, false);
		}
		final int thirdY = 154 - ((GameData.spriteRects[6][3] >> 1) - 2);
		GameCanvas.drawRegion(GameMain.furnitureSheet, (GameCanvas.screenWidth >> 1) - GameData.spriteRects[6][2], thirdY, GameData.spriteRects[6][2], GameData.spriteRects[6][3], GameData.spriteRects[6][0], GameData.spriteRects[6][1], 0);
		final int barX = (GameCanvas.screenWidth >> 1) + GameData.spriteRects[20][2] * 3;
		drawBarSegments(barX, 66 - (GameData.spriteRects[20][3] >> 1), GameMain.drivers[GameMain.playerIndex].handlingUpgrade * 3, 9);
		drawBarSegments(barX, 110 - (GameData.spriteRects[20][3] >> 1), GameMain.drivers[GameMain.playerIndex].speedUpgrade * 3, 9);
		drawBarSegments(barX, 154 - (GameData.spriteRects[20][3] >> 1), GameMain.drivers[GameMain.playerIndex].accelUpgrade * 3, 9);
		if (GameMain.menuIndex == 3) {
			drawHighlight(176, 0, 0);
		}
		GameMain.textMode = 1;
		GameMain.textBuffer.setLength(0);
		GameMain.textBuffer.append(Localization.localizedStrings[49][GameMain.menuIndex]);
		drawTextAt(GameCanvas.screenWidth >> 1, 176);
		if (GameMain.menuIndex != 3 && GameMain.drivers[GameMain.playerIndex].bankedCoins != 0) {
			drawFooterReturn(true, true);
			return;
		}
		drawFooterContinue(true, true);
	}

	/**
	 * Draws count empty segments one pixel apart and covers the first filled of them with the next
	 * frame to the right in the sheet.
	 */
	static final void drawBarSegments(final int x, final int y, final int filled, final int count) {
		for (int i = 0; i < count; ++i) {
			GameCanvas.drawRegion(GameMain.furnitureSheet, x + (GameData.spriteRects[20][2] + 1) * i, y, GameData.spriteRects[20][2], GameData.spriteRects[20][3], GameData.spriteRects[20][0], GameData.spriteRects[20][1], 0);
			if (i < filled) {
				GameCanvas.drawRegion(GameMain.furnitureSheet, x + (GameData.spriteRects[20][2] + 1) * i, y, GameData.spriteRects[20][2], GameData.spriteRects[20][3], GameData.spriteRects[20][0] + GameData.spriteRects[20][2], GameData.spriteRects[20][1], 0);
			}
		}
	}

	/**
	 * Draws the body piece with its bottom centre at x, y, and helmet frame driver % 4 22 pixels
	 * above the body's top, so drivers 4 apart share a helmet.
	 */
	static final void drawDriverIcon(final int x, final int y, final int driver, final int unused) {
		final int helmet = driver % 4;
		GameCanvas.drawRegion(GameMain.furnitureSheet, x - (GameData.spriteRects[8][2] >> 1), y - GameData.spriteRects[8][3], GameData.spriteRects[8][2], GameData.spriteRects[8][3], GameData.spriteRects[8][0], GameData.spriteRects[8][1], 0);
		GameCanvas.drawRegion(GameMain.furnitureSheet, x - (GameData.spriteRects[8][2] >> 1) + 3, y - GameData.spriteRects[8][3] - 22, GameData.spriteRects[9][2], GameData.spriteRects[9][3], GameData.spriteRects[9][0] + helmet * GameData.spriteRects[9][2], GameData.spriteRects[9][1], 0);
	}

	/**
	 * Draws the light housing centred on centerX, then three lights spaced by spriteGap. A value
	 * of 0 leaves that light dark, and value n draws frame n - 1.
	 */
	static final void drawStartLights(final int centerX, int y, final int first, final int second, final int third) {
		int x = centerX - (GameData.spriteRects[22][2] >> 1);
		GameCanvas.drawRegion(GameMain.gameSheet, x, y, GameData.spriteRects[22][2], GameData.spriteRects[22][3], GameData.spriteRects[22][0], GameData.spriteRects[22][1], 0);
		x += 11;
		y += 4;
		if (first > 0) {
			GameCanvas.drawRegion(GameMain.gameSheet, x, y, GameData.spriteRects[21][2], GameData.spriteRects[21][3], GameData.spriteRects[21][0] + (first - 1) * GameData.spriteRects[21][2], GameData.spriteRects[21][1], 0);
		}
		x += GameData.spriteGap;
		if (second > 0) {
			GameCanvas.drawRegion(GameMain.gameSheet, x, y, GameData.spriteRects[21][2], GameData.spriteRects[21][3], GameData.spriteRects[21][0] + (second - 1) * GameData.spriteRects[21][2], GameData.spriteRects[21][1], 0);
		}
		x += GameData.spriteGap;
		if (third > 0) {
			GameCanvas.drawRegion(GameMain.gameSheet, x, y, GameData.spriteRects[21][2], GameData.spriteRects[21][3], GameData.spriteRects[21][0] + (third - 1) * GameData.spriteRects[21][2], GameData.spriteRects[21][1], 0);
		}
	}

	/**
	 * Shows the player's banked items and points, counting the items into points while the screen
	 * is open.
	 */
	static final void drawCalculateScore() {
		drawHeading(Localization.localizedStrings[11][0]);
		if (GameMain.drivers[GameMain.playerIndex].bankedItems > 0) {
			drawFooterContinue(false, true);
		} else {
			drawFooterContinue(true, true);
		}
		GameMain.textMode = 1;
		int x = (GameCanvas.screenWidth >> 2) - (GameData.spriteRects[31][2] << 1);
		GameCanvas.drawRegion(GameMain.furnitureSheet, x, 154, GameData.spriteRects[31][2], GameData.spriteRects[31][3], GameData.spriteRects[31][0], GameData.spriteRects[31][1], 0);
		GameMain.textMode = 4;
		GameMain.textBuffer.setLength(0);
		GameMain.textBuffer.append(" X");
		GameMain.textBuffer.append(Integer.toString(GameMain.drivers[GameMain.playerIndex].bankedItems));
		x += 18;
		drawTextAt(x, 154 + (GameData.spriteRects[31][3] >> 2));
		final int rightX = GameCanvas.screenWidth - 4;
		GameMain.textMode = 8;
		GameMain.textBuffer.setLength(0);
		GameMain.textBuffer.append(Localization.localizedStrings[37][0]);
		GameMain.textBuffer.append(" ");
		GameMain.textBuffer.append(Integer.toString(GameMain.drivers[GameMain.playerIndex].score));
		drawTextAt(rightX, 154 + (GameData.spriteRects[31][3] >> 2));
		drawDriverIcon(GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight <= 128) ? 154 : 132, GameMain.drivers[GameMain.playerIndex].driverIndex, 8);
		// Bonus items are counted into the score one at a time
		if (GameCanvas.frameCount % 10 == 0 && GameMain.drivers[GameMain.playerIndex].bankedItems > 0) {
			// Every 10 frames one banked item turns into 50 points, so 3 items take about 30
			// frames and add 150. The confirm label shows again once no items are left.
			--GameMain.drivers[GameMain.playerIndex].bankedItems;
			GameMain.drivers[GameMain.playerIndex].score += 50;
		}
	}

	/**
	 * Draws the podium with its bottom at y 180. The leader (raceOrder[0]) stands at podiumX[2],
	 * second place at podiumX[4] and third place at podiumX[0], each followed by its own podium
	 * sprite.
	 */
	static final void drawChampFinish() {
		drawHeading(Localization.localizedStrings[39][0]);
		final int x = (GameCanvas.screenWidth >> 1) - (GameData.spriteRects[35][2] >> 1);
		final int y = 180 - GameData.spriteRects[35][3];
		GameCanvas.drawRegion(GameMain.podiumImage, x, y, GameData.spriteRects[35][2], GameData.spriteRects[35][3], GameData.spriteRects[35][0], GameData.spriteRects[35][1], 0);
		drawDriverIcon(x + GameData.podiumX[0], y + GameData.podiumY[0], GameMain.drivers[GameMain.raceOrder[2]].driverIndex, 8);
		GameCanvas.drawRegion(GameMain.podiumImage, x + GameData.podiumX[1] - (GameData.spriteRects[36][2] >> 1), y + GameData.podiumY[0] - GameData.spriteRects[37][3] + 3, GameData.spriteRects[36][2], GameData.spriteRects[36][3], GameData.spriteRects[36][0], GameData.spriteRects[36][1], 0);
		drawDriverIcon(x + GameData.podiumX[2], y + GameData.podiumY[2], GameMain.drivers[GameMain.raceOrder[0]].driverIndex, 8);
		GameCanvas.drawRegion(GameMain.podiumImage, x + GameData.podiumX[3] - (GameData.spriteRects[38][2] >> 1), y + GameData.podiumY[2] - GameData.spriteRects[37][3] + 3, GameData.spriteRects[38][2], GameData.spriteRects[38][3], GameData.spriteRects[38][0], GameData.spriteRects[38][1], 0);
		drawDriverIcon(x + GameData.podiumX[4], y + GameData.podiumY[4], GameMain.drivers[GameMain.raceOrder[1]].driverIndex, 8);
		GameCanvas.drawRegion(GameMain.podiumImage, x + GameData.podiumX[5] - (GameData.spriteRects[37][2] >> 1), y + GameData.podiumY[4] - GameData.spriteRects[37][3] + 3, GameData.spriteRects[37][2], GameData.spriteRects[37][3], GameData.spriteRects[37][0], GameData.spriteRects[37][1], 0);
		drawFooterContinue(true, false);
	}

	static final void drawChampResults() {
		GameMain.textBuffer.setLength(0);
		GameMain.textBuffer.append(Localization.localizedStrings[9][0]);
		// The heading's 'X' becomes roundIndex, already advanced by state 18, so it is the number
		// of rounds finished; only one digit fits.
		GameMain.textBuffer.setCharAt(Localization.localizedStrings[9][0].indexOf('X'), (char)(GameMain.roundIndex + '0'));
		drawHeading(GameMain.textBuffer.toString());
		GameMain.textBuffer.setLength(0);
		GameMain.textBuffer.append(Localization.localizedStrings[37][0]);
		GameMain.textBuffer.append(" ");
		GameMain.textBuffer.append(Integer.toString(GameMain.drivers[GameMain.playerIndex].score));
		drawTextAt(GameCanvas.screenWidth >> 1, 55);
		for (int i = 0; i < 4; ++i) {
			// Rows follow raceOrder, 15 pixels apart, and the player's row shows on 4 of every 8
			// frames.
			if (GameMain.raceOrder[i] != GameMain.playerIndex || (GameCanvas.frameCount & 0x7) <= 3) {
				GameMain.textMode = 4;
				drawNameSplit(GameMain.drivers[GameMain.raceOrder[i]].driverIndex, 13, 88 + i * 15, true);
				GameMain.textMode = 4;
				GameMain.textBuffer.setLength(0);
				GameMain.textBuffer.append(Integer.toString(GameMain.drivers[GameMain.raceOrder[i]].totalScore));
				drawTextAt((GameCanvas.screenWidth >> 2) * 3 - 26, 88 + i * 15);
				GameMain.textMode = 4;
				drawLabel(26, 0, (GameCanvas.screenWidth >> 2) * 3, 88 + i * 15);
			}
		}
		drawFooterContinue(true, true);
	}

	/**
	 * Runs name entry one frame at a time. It reads the keys for the character under menuIndex,
	 * writes any change into playerName and the table row, and draws the table with the name below
	 * it and a blinking cursor. Keys 19 and 20 step through the charset, 17 blanks the character,
	 * and 21 and 22 move the cursor with wrap-around. Key 16 or 18 finishes.
	 */
	static final void drawEnterHiScore() {
		GameMain.textBuffer.setLength(0);
		GameMain.textBuffer.append(GameMain.playerName);
		boolean changed = false;
		GameMain.currentChar = GameMain.playerName.charAt(GameMain.menuIndex);
		// Position of the cursor character in the charset. A space is not in the charset and gives
		// -1, so the next forward step goes to index 0.
		int charIndex = "0123456789ABCDEFGHIJKLMNPQRSTUVWXYZ-%:;@\u00a9.,!?'&[]+/\\*()#<>~\u00df\u00a1\u00bf$\u00c4\u00c1\u00c0\u00c9\u00c8\u00ca\u00cf\u00cd\u00cc\u00d6\u00d3\u00d2\u00dc\u00da\u00d9\u00d1".indexOf(GameMain.currentChar);
		if (GameCanvas.keyPressed[16] == 0 && GameCanvas.keyPressed[18] == 0) {
			if (GameCanvas.keyPressed[17] != 0) {
				charIndex = -1;
				changed = true;
			}
			// 'O' is drawn with the '0' glyph, so stepping between 'N' and 'P' passes through '0'
			if (GameCanvas.keyPressed[19] != 0) {
				// Stepping wraps between index 0 and length - 4, so the last three characters of
				// the charset are never reached here.
				charIndex = ((charIndex == 0) ? ("0123456789ABCDEFGHIJKLMNPQRSTUVWXYZ-%:;@\u00a9.,!?'&[]+/\\*()#<>~\u00df\u00a1\u00bf$\u00c4\u00c1\u00c0\u00c9\u00c8\u00ca\u00cf\u00cd\u00cc\u00d6\u00d3\u00d2\u00dc\u00da\u00d9\u00d1".length() - 4) : (charIndex - 1));
				if (GameMain.currentChar == 'P') {
					charIndex = "0123456789ABCDEFGHIJKLMNPQRSTUVWXYZ-%:;@\u00a9.,!?'&[]+/\\*()#<>~\u00df\u00a1\u00bf$\u00c4\u00c1\u00c0\u00c9\u00c8\u00ca\u00cf\u00cd\u00cc\u00d6\u00d3\u00d2\u00dc\u00da\u00d9\u00d1".indexOf('0');
					GameMain.pendingChar = 'O';
				}
				if (GameMain.currentChar == '0' && GameMain.pendingChar == 'O') {
					charIndex = "0123456789ABCDEFGHIJKLMNPQRSTUVWXYZ-%:;@\u00a9.,!?'&[]+/\\*()#<>~\u00df\u00a1\u00bf$\u00c4\u00c1\u00c0\u00c9\u00c8\u00ca\u00cf\u00cd\u00cc\u00d6\u00d3\u00d2\u00dc\u00da\u00d9\u00d1".indexOf('N');
					GameMain.pendingChar = '\0';
				}
				changed = true;
			}
			if (GameCanvas.keyPressed[20] != 0) {
				charIndex = ((charIndex == "0123456789ABCDEFGHIJKLMNPQRSTUVWXYZ-%:;@\u00a9.,!?'&[]+/\\*()#<>~\u00df\u00a1\u00bf$\u00c4\u00c1\u00c0\u00c9\u00c8\u00ca\u00cf\u00cd\u00cc\u00d6\u00d3\u00d2\u00dc\u00da\u00d9\u00d1".length() - 4) ? 0 : (charIndex + 1));
				// After a '0' marked as 'O', forward goes to 'P'. From 'N', forward shows '0' and
				// marks it as 'O'.
				if (GameMain.pendingChar == 'O') {
					GameMain.currentChar = 'P';
					charIndex = "0123456789ABCDEFGHIJKLMNPQRSTUVWXYZ-%:;@\u00a9.,!?'&[]+/\\*()#<>~\u00df\u00a1\u00bf$\u00c4\u00c1\u00c0\u00c9\u00c8\u00ca\u00cf\u00cd\u00cc\u00d6\u00d3\u00d2\u00dc\u00da\u00d9\u00d1".indexOf(GameMain.currentChar);
					GameMain.pendingChar = '\0';
				} else if (GameMain.currentChar == 'N') {
					charIndex = "0123456789ABCDEFGHIJKLMNPQRSTUVWXYZ-%:;@\u00a9.,!?'&[]+/\\*()#<>~\u00df\u00a1\u00bf$\u00c4\u00c1\u00c0\u00c9\u00c8\u00ca\u00cf\u00cd\u00cc\u00d6\u00d3\u00d2\u00dc\u00da\u00d9\u00d1".indexOf('0');
					GameMain.pendingChar = 'O';
				}
				changed = true;
			}
			if (changed) {
				// Key 17 leaves charIndex at -1, which blanks the character.
				if (charIndex == -1) {
					GameMain.textBuffer.setCharAt(GameMain.menuIndex, ' ');
				} else {
					GameMain.textBuffer.setCharAt(GameMain.menuIndex, "0123456789ABCDEFGHIJKLMNPQRSTUVWXYZ-%:;@\u00a9.,!?'&[]+/\\*()#<>~\u00df\u00a1\u00bf$\u00c4\u00c1\u00c0\u00c9\u00c8\u00ca\u00cf\u00cd\u00cc\u00d6\u00d3\u00d2\u00dc\u00da\u00d9\u00d1".charAt(charIndex));
				}
				GameMain.playerName = GameMain.textBuffer.toString();
				// Each change goes straight into table row lastStripe, so the table drawn below
				// shows it at once.
				GameMain.hiScoreNames[GameMain.drivers[GameMain.playerIndex].lastStripe] = GameMain.playerName;
			}
			if (GameCanvas.keyPressed[21] != 0) {
				if (GameMain.menuIndex == 0) {
					GameMain.menuIndex = GameMain.playerName.length() - 1;
				} else {
					--GameMain.menuIndex;
				}
			}
			if (GameCanvas.keyPressed[22] != 0) {
				if (GameMain.menuIndex == GameMain.playerName.length() - 1) {
					GameMain.menuIndex = 0;
				} else {
					++GameMain.menuIndex;
				}
			}
			drawHeading(Localization.localizedStrings[17][0]);
			drawNameList(44, 19);
			GameMain.textMode = 1;
			GameMain.textSpacing = 4;
			GameMain.textBuffer.setLength(0);
			GameMain.textBuffer.append(GameMain.playerName);
			final int centerX = GameCanvas.screenWidth >> 1;
			final int y = GameCanvas.screenHeight - 26 - 26;
			// Characters are 22 pixels apart, centred on the length of that row's name.
			final int nameWidth = (GameMain.hiScoreNames[GameMain.drivers[GameMain.playerIndex].lastStripe].length() - 1) * 22;
			int x = centerX - (nameWidth >> 1);
			for (int i = 0; i < GameMain.playerName.length(); ++i) {
				GameMain.textBuffer.setLength(0);
				GameMain.textBuffer.append(GameMain.playerName.charAt(i));
				if (i != GameMain.menuIndex || (GameCanvas.frameCount & 0xC) != 0x0) {
					drawTextAt(x, y);
				}
				if (i == GameMain.menuIndex) {
					GameMain.textBuffer.setLength(0);
					GameMain.textBuffer.append('-');
					drawTextAt(x, y + 11);
				}
				x += 22;
			}
			GameMain.textSpacing = 0;
			if (GameMain.menuIndex == 0) {
				GameMain.textMode = 4;
			}
			drawFooterContinue(true, false);
			return;
		}
		// A confirm stores the name and moves to the table; leaving the table then ends the
		// championship.
		GameMain.hiScoreNames[GameMain.drivers[GameMain.playerIndex].lastStripe] = GameMain.playerName;
		setState(23);
	}

	static final void drawHiScores() {
		drawHeading(Localization.localizedStrings[12][0]);
		drawNameList(53, 19);
		drawFooterContinue(true, false);
	}

	/**
	 * Names end 13 pixels left of centre and points start 13 pixels right of it. The player's new
	 * row (lastStripe) is hidden on 4 of every 16 frames.
	 */
	static final void drawNameList(int y, final int lineHeight) {
		for (int i = 0; i < GameMain.hiScoreNames.length; ++i) {
			GameMain.textMode = 8;
			final int nameX = (GameCanvas.screenWidth >> 1) - 13;
			GameMain.textBuffer.setLength(0);
			GameMain.textBuffer.append(GameMain.hiScoreNames[i]);
			if (GameMain.drivers[GameMain.playerIndex].lastStripe != i || (GameCanvas.frameCount & 0xC) != 0x0) {
				drawTextAt(nameX, y);
			}
			GameMain.textMode = 4;
			final int scoreX = (GameCanvas.screenWidth >> 1) + 13;
			GameMain.textBuffer.setLength(0);
			GameMain.textBuffer.append(GameMain.hiScorePoints[i]);
			if (GameMain.drivers[GameMain.playerIndex].lastStripe != i || (GameCanvas.frameCount & 0xC) != 0x0) {
				drawTextAt(scoreX, y);
			}
			y += lineHeight;
		}
	}

	/**
	 * lastStripe is reused as the player's table slot, the count of entries with more points than
	 * score. An equal score goes above the older entry. With 10000, 8000, 6000, 4000, 2000, 1000
	 * and 5000 points the slot is 3. A slot equal to the table length means no entry, and
	 * lastStripe becomes -1 so no row blinks.
	 */
	static final boolean insertHiScore() {
		GameMain.drivers[GameMain.playerIndex].lastStripe = 0;
		for (int i = 0; i < GameMain.hiScorePoints.length; ++i) {
			if (Integer.parseInt(GameMain.hiScorePoints[i]) > GameMain.drivers[GameMain.playerIndex].score) {
				++GameMain.drivers[GameMain.playerIndex].lastStripe;
			}
		}
		if (GameMain.drivers[GameMain.playerIndex].lastStripe < GameMain.hiScorePoints.length) {
			// Rows below the slot move down by one, which drops the last entry.
			for (int j = GameMain.hiScorePoints.length - 1; j > GameMain.drivers[GameMain.playerIndex].lastStripe; --j) {
				GameMain.hiScorePoints[j] = GameMain.hiScorePoints[j - 1];
				GameMain.hiScoreNames[j] = GameMain.hiScoreNames[j - 1];
			}
			GameMain.hiScorePoints[GameMain.drivers[GameMain.playerIndex].lastStripe] = Integer.toString(GameMain.drivers[GameMain.playerIndex].score);
			GameMain.hiScoreNames[GameMain.drivers[GameMain.playerIndex].lastStripe] = GameMain.playerName;
			return true;
		}
		GameMain.drivers[GameMain.playerIndex].lastStripe = -1;
		return false;
	}

	/**
	 * Fills raceOrder by rank. A driver's rank counts the drivers with a higher totalScore plus
	 * those with an equal one and a lower index, so each rank from 0 to 3 is filled exactly once.
	 * Totals 5, 7, 7 and 2 for drivers 0 to 3 give raceOrder 1, 2, 0, 3.
	 */
	static final void rankRaceOrder() {
		for (int i = 0; i < 4; ++i) {
			int rank = 0;
			for (int j = 0; j < 4; ++j) {
				if (j != i) {
					if (GameMain.drivers[j].totalScore > GameMain.drivers[i].totalScore) {
						++rank;
					}
					if (GameMain.drivers[j].totalScore == GameMain.drivers[i].totalScore && j < i) {
						++rank;
					}
				}
			}
			GameMain.raceOrder[rank] = i;
		}
	}

	/**
	 * Works out each driver's race position, starting at 1 and adding 1 for each driver it is
	 * ahead of, so 4 means leading. Being ahead means more laps, or the same laps with a later
	 * stripe and a pathStep not behind, or the same stripe and pathStep with an earlier
	 * stripeTime. A driver is never counted against itself. Values go into bestTime only while
	 * raceTimer is 0 or when force is set.
	 */
	static final void computeRanks(final boolean force) {
		for (int i = 0; i < 4; ++i) {
			int rank = 1;
			for (int j = 0; j < 4; ++j) {
				if (GameMain.drivers[i].lapCount > GameMain.drivers[j].lapCount) {
					++rank;
				}
				if (GameMain.drivers[i].lapCount == GameMain.drivers[j].lapCount) {
					// With equal laps, a later stripe counts only if pathStep is not behind, and
					// the same stripe and pathStep is settled by the earlier stripeTime.
					if (GameMain.drivers[i].lastStripe > GameMain.drivers[j].lastStripe && GameMain.drivers[i].pathStep >= GameMain.drivers[j].pathStep) {
						++rank;
					}
					if (GameMain.drivers[i].lastStripe == GameMain.drivers[j].lastStripe && GameMain.drivers[i].pathStep >= GameMain.drivers[j].pathStep && GameMain.drivers[i].stripeTime < GameMain.drivers[j].stripeTime) {
						++rank;
					}
				}
			}
			if (rank > 4) {
				rank = 4;
			}
			if (force || GameMain.raceTimer == 0) {
				GameMain.drivers[i].bestTime = rank;
			}
		}
	}

	/**
	 * Ends the race. It starts the 28-frame run-out, banks picked-up items into bankedItems (counted
	 * into points in state 17) and coins into bankedCoins (upgrade credits in state 19), and fixes the
	 * final positions.
	 */
	static final void endRound() {
		GameMain.raceTimer = -28;
		for (int i = 0; i < 4; ++i) {
			// Items and coins picked up in the race are banked for the score and upgrade screens.
			GameMain.drivers[i].bankedItems += GameMain.drivers[i].pendingItems;
			GameMain.drivers[i].bankedCoins += GameMain.drivers[i].bonusCoins;
		}
		// Forced, so positions are fixed even though raceTimer is no longer 0.
		computeRanks(true);
	}

	/**
	 * Defaults for a fresh game: the name table, the first two challenges open and the rest
	 * locked, each challenge target taken from defaultTargets, the player name and sound on.
	 */
	static final void resetGameData() {
		for (int i = 0; i < GameMain.hiScorePoints.length; ++i) {
			GameMain.hiScorePoints[i] = new String(GameMain.defaultScores[i]);
		}
		for (int j = 0; j < GameMain.hiScoreNames.length; ++j) {
			GameMain.hiScoreNames[j] = new String(GameMain.defaultNames[j]);
		}
		GameMain.challengeStatus[0] = 2;
		GameMain.challengeStatus[1] = 2;
		for (int k = 2; k < GameMain.challengeStatus.length; ++k) {
			GameMain.challengeStatus[k] = 3;
		}
		for (int l = 0; l < GameMain.bestScores.length; ++l) {
			GameMain.bestScores[l] = GameMain.defaultTargets[l];
		}
		GameMain.playerName = "PLAYER";
		GameCanvas.soundOn = true;
	}

	/**
	 * Writes every saved field as one record, in a fixed order that loadGame reads back field for
	 * field, so a field added here must be added there at the same point. Any store error abandons
	 * the save without notice.
	 */
	static final void saveGame() {
		try {
			// Deleting first leaves the reopened store empty, so setRecord(1) fails and addRecord
			// creates the record. As the first record of a new store it gets id 1, the id loadGame
			// reads.
			RecordStore.deleteRecordStore("jenson");
		} catch (final RecordStoreException ex) {}
		try {
			byte[] byteArray;
			try {
				final ByteArrayOutputStream os = new ByteArrayOutputStream();
				final DataOutputStream dataOutputStream = new DataOutputStream(os);
				dataOutputStream.writeBoolean(GameCanvas.soundOn);
				dataOutputStream.writeInt(Localization.languageIndex);
				dataOutputStream.writeBoolean(GameMain.playerQualified);
				dataOutputStream.writeInt(GameMain.roundIndex);
				dataOutputStream.writeInt(GameMain.selectedMap);
				dataOutputStream.writeInt(GameMain.playerIndex);
				dataOutputStream.writeInt(GameMain.resumeState);
				dataOutputStream.writeInt(GameMain.savedRaces);
				dataOutputStream.writeInt(GameMain.savedWins);
				dataOutputStream.writeInt(GameMain.savedPoints);
				for (int i = 0; i < 5; ++i) {
					// Only the first five characters of the name are stored, as charset indexes. A
					// character outside the set stores -1, which loadGame reads back as a space.
					dataOutputStream.writeInt("0123456789ABCDEFGHIJKLMNPQRSTUVWXYZ-%:;@\u00a9.,!?'&[]+/\\*()#<>~\u00df\u00a1\u00bf$\u00c4\u00c1\u00c0\u00c9\u00c8\u00ca\u00cf\u00cd\u00cc\u00d6\u00d3\u00d2\u00dc\u00da\u00d9\u00d1".indexOf(GameMain.playerName.charAt(i)));
				}
				for (int j = 0; j < 4; ++j) {
					dataOutputStream.writeInt(GameMain.drivers[j].driverIndex);
					dataOutputStream.writeInt(GameMain.drivers[j].score);
					dataOutputStream.writeInt(GameMain.drivers[j].bankedCoins);
					dataOutputStream.writeInt(GameMain.drivers[j].spriteIndex);
					dataOutputStream.writeInt(GameMain.drivers[j].accelUpgrade);
					dataOutputStream.writeInt(GameMain.drivers[j].handlingUpgrade);
					dataOutputStream.writeInt(GameMain.drivers[j].speedUpgrade);
				}
				for (int k = 0; k < GameMain.challengeStatus.length; ++k) {
					dataOutputStream.writeByte(GameMain.challengeStatus[k]);
				}
				for (int l = 0; l < GameMain.bestScores.length; ++l) {
					dataOutputStream.writeShort(GameMain.bestScores[l]);
				}
				for (int name = 0; name < GameMain.hiScoreNames.length; ++name) {
					// Lengths go out as a single byte, so a name or score longer than 255
					// characters would not read back.
					dataOutputStream.write(GameMain.hiScoreNames[name].length());
					for (int pos = 0; pos < GameMain.hiScoreNames[name].length(); ++pos) {
						char ch;
						// 'O' has no entry in the charset, so it is stored as '0'.
						if ((ch = GameMain.hiScoreNames[name].charAt(pos)) == 'O') {
							ch = '0';
						}
						// Name characters are shorts and score characters bytes; loadGame reads
						// them with the same widths.
						dataOutputStream.writeShort("0123456789ABCDEFGHIJKLMNPQRSTUVWXYZ-%:;@\u00a9.,!?'&[]+/\\*()#<>~\u00df\u00a1\u00bf$\u00c4\u00c1\u00c0\u00c9\u00c8\u00ca\u00cf\u00cd\u00cc\u00d6\u00d3\u00d2\u00dc\u00da\u00d9\u00d1".indexOf(ch));
					}
				}
				for (int score = 0; score < GameMain.hiScorePoints.length; ++score) {
					dataOutputStream.write(GameMain.hiScorePoints[score].length());
					for (int pos = 0; pos < GameMain.hiScorePoints[score].length(); ++pos) {
						dataOutputStream.writeByte("0123456789ABCDEFGHIJKLMNPQRSTUVWXYZ-%:;@\u00a9.,!?'&[]+/\\*()#<>~\u00df\u00a1\u00bf$\u00c4\u00c1\u00c0\u00c9\u00c8\u00ca\u00cf\u00cd\u00cc\u00d6\u00d3\u00d2\u00dc\u00da\u00d9\u00d1".indexOf(GameMain.hiScorePoints[score].charAt(pos)));
					}
				}
				byteArray = os.toByteArray();
				dataOutputStream.close();
			} catch (final IOException ex2) {
				// A write error becomes a RecordStoreException so that the outer handler abandons
				// the save.
				throw new RecordStoreException();
			}
			try {
				GameMain.recordStore = RecordStore.openRecordStore("jenson", true);
			} catch (final RecordStoreException ex3) {}
			try {
				GameMain.recordStore.setRecord(1, byteArray, 0, byteArray.length);
			} catch (final RecordStoreException ex4) {
				GameMain.recordStore.addRecord(byteArray, 0, byteArray.length);
			} finally {
				// The store is closed and the field cleared whether or not the write succeeded.
				if (GameMain.recordStore != null) {
					try {
						GameMain.recordStore.closeRecordStore();
					} catch (final RecordStoreException ex5) {}
					GameMain.recordStore = null;
				}
			}
		} catch (final RecordStoreException ex6) {}
	}

	/**
	 * Restores the fields saveGame wrote, in the same order, on top of the defaults already set. A
	 * record that ends early or cannot be read stops partway, keeping the fields already read, and
	 * the error is only logged.
	 */
	static final void loadGame() {
		try {
			GameMain.recordStore = RecordStore.openRecordStore("jenson", true);
			final byte[] record;
			// Record 1 is read in saveGame's order. When it is missing, getRecord throws, the
			// outer handler logs the error and the defaults stay.
			if ((record = GameMain.recordStore.getRecord(1)) != null) {
				try {
					final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
					GameCanvas.soundOn = dataInputStream.readBoolean();
					Localization.languageIndex = dataInputStream.readInt();
					GameMain.playerQualified = dataInputStream.readBoolean();
					GameMain.roundIndex = dataInputStream.readInt();
					GameMain.selectedMap = dataInputStream.readInt();
					GameMain.playerIndex = dataInputStream.readInt();
					GameMain.resumeState = dataInputStream.readInt();
					GameMain.savedRaces = dataInputStream.readInt();
					GameMain.savedWins = dataInputStream.readInt();
					GameMain.savedPoints = dataInputStream.readInt();
					GameMain.textBuffer.setLength(0);
					for (int i = 0; i < 5; ++i) {
						final int charIndex;
						if ((charIndex = dataInputStream.readInt()) == -1) {
							GameMain.textBuffer.append(' ');
						} else {
							GameMain.textBuffer.append("0123456789ABCDEFGHIJKLMNPQRSTUVWXYZ-%:;@\u00a9.,!?'&[]+/\\*()#<>~\u00df\u00a1\u00bf$\u00c4\u00c1\u00c0\u00c9\u00c8\u00ca\u00cf\u00cd\u00cc\u00d6\u00d3\u00d2\u00dc\u00da\u00d9\u00d1".charAt(charIndex));
						}
					}
					GameMain.playerName = GameMain.textBuffer.toString();
					for (int j = 0; j < 4; ++j) {
						GameMain.drivers[j].driverIndex = dataInputStream.readInt();
						GameMain.drivers[j].score = dataInputStream.readInt();
						GameMain.drivers[j].bankedCoins = dataInputStream.readInt();
						GameMain.drivers[j].spriteIndex = dataInputStream.readInt();
						GameMain.drivers[j].accelUpgrade = dataInputStream.readInt();
						GameMain.drivers[j].handlingUpgrade = dataInputStream.readInt();
						GameMain.drivers[j].speedUpgrade = dataInputStream.readInt();
					}
					for (int k = 0; k < GameMain.challengeStatus.length; ++k) {
						GameMain.challengeStatus[k] = dataInputStream.readByte();
					}
					for (int l = 0; l < GameMain.bestScores.length; ++l) {
						GameMain.bestScores[l] = dataInputStream.readShort();
					}
					for (int name = 0; name < GameMain.hiScoreNames.length; ++name) {
						GameMain.textBuffer.setLength(0);
						// Lengths come back as one unsigned byte, the same width saveGame wrote.
						final int length = dataInputStream.read();
						for (int pos = 0; pos < length; ++pos) {
							final short charIndex;
							if ((charIndex = dataInputStream.readShort()) != -1) {
								GameMain.textBuffer.append("0123456789ABCDEFGHIJKLMNPQRSTUVWXYZ-%:;@\u00a9.,!?'&[]+/\\*()#<>~\u00df\u00a1\u00bf$\u00c4\u00c1\u00c0\u00c9\u00c8\u00ca\u00cf\u00cd\u00cc\u00d6\u00d3\u00d2\u00dc\u00da\u00d9\u00d1".charAt(charIndex));
							} else {
								GameMain.textBuffer.append(' ');
							}
						}
						GameMain.hiScoreNames[name] = GameMain.textBuffer.toString();
					}
					for (int score = 0; score < GameMain.hiScorePoints.length; ++score) {
						GameMain.textBuffer.setLength(0);
						final int length = dataInputStream.read();
						for (int pos = 0; pos < length; ++pos) {
							final byte charIndex;
							if ((charIndex = dataInputStream.readByte()) != -1) {
								GameMain.textBuffer.append("0123456789ABCDEFGHIJKLMNPQRSTUVWXYZ-%:;@\u00a9.,!?'&[]+/\\*()#<>~\u00df\u00a1\u00bf$\u00c4\u00c1\u00c0\u00c9\u00c8\u00ca\u00cf\u00cd\u00cc\u00d6\u00d3\u00d2\u00dc\u00da\u00d9\u00d1".charAt(charIndex));
							} else {
								GameMain.textBuffer.append(' ');
							}
						}
						GameMain.hiScorePoints[score] = GameMain.textBuffer.toString();
					}
					dataInputStream.close();
				} catch (final IOException ex) {
					System.out.println("error:" + ex.toString());
				}
			}
		} catch (final Exception ex2) {
			System.out.println("error:" + ex2.toString());
		}
		// The store opened above is closed here, even after a read error.
		if (GameMain.recordStore != null) {
			try {
				GameMain.recordStore.closeRecordStore();
			} catch (final RecordStoreException ex3) {}
			GameMain.recordStore = null;
		}
	}

	/**
	 * Draws the footer labels: the left one left-aligned at the bottom-left corner and the right
	 * one right-aligned at the bottom-right, 11 pixels above the bottom. This and the next three
	 * footer methods differ only in sections: 30 and 27 here, 24 and 27 for retry, 22 and 27 for
	 * continue, and 30 and 10 for select.
	 */
	static final void drawFooterReturn(final boolean showLeft, final boolean showRight) {
		GameMain.textMode = 4;
		if (showLeft) {
			drawLabel(30, 0, 0, GameCanvas.screenHeight - 11);
		}
		GameMain.textMode = 8;
		if (showRight) {
			drawLabel(27, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 11);
		}
	}

	static final void drawFooterRetry(final boolean showLeft, final boolean showRight) {
		GameMain.textMode = 4;
		if (showLeft) {
			drawLabel(24, 0, 0, GameCanvas.screenHeight - 11);
		}
		GameMain.textMode = 8;
		if (showRight) {
			drawLabel(27, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 11);
		}
	}

	static final void drawFooterContinue(final boolean showLeft, final boolean showRight) {
		GameMain.textMode = 4;
		if (showLeft) {
			drawLabel(22, 0, 0, GameCanvas.screenHeight - 11);
		}
		GameMain.textMode = 8;
		if (showRight) {
			drawLabel(27, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 11);
		}
	}

	static final void drawFooterSelect(final boolean showLeft, final boolean showRight) {
		GameMain.textMode = 4;
		if (showLeft) {
			drawLabel(30, 0, 0, GameCanvas.screenHeight - 11);
		}
		GameMain.textMode = 8;
		if (showRight) {
			drawLabel(10, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 11);
		}
	}

	/**
	 * Draws line of section at x, y in the current textMode. A negative section draws nothing.
	 */
	static final void drawLabel(final int section, final int line, final int x, final int y) {
		if (section < 0) {
			return;
		}
		GameMain.textBuffer.setLength(0);
		GameMain.textBuffer.append(Localization.localizedStrings[section][line]);
		drawTextAt(x, y);
	}

	/**
	 * Sums the glyph widths of textBuffer the way drawTextAt advances, but without textSpacing: 5
	 * for a space, the '0' width for 'O', and nothing for characters outside the charset.
	 */
	static final int measureText() {
		int width = 0;
		for (int i = 0; i < GameMain.textBuffer.length(); ++i) {
			if (GameMain.textBuffer.charAt(i) == ' ') {
				width += 5;
			} else if (GameMain.textBuffer.charAt(i) == 'O') {
				width += GameData.glyphWidths[0];
			} else {
				final int index;
				if ((index = "0123456789ABCDEFGHIJKLMNPQRSTUVWXYZ-%:;@\u00a9.,!?'&[]+/\\*()#<>~\u00df\u00a1\u00bf$\u00c4\u00c1\u00c0\u00c9\u00c8\u00ca\u00cf\u00cd\u00cc\u00d6\u00d3\u00d2\u00dc\u00da\u00d9\u00d1".indexOf(GameMain.textBuffer.charAt(i))) != -1) {
					width += GameData.glyphWidths[index];
				}
			}
		}
		return width;
	}

	/**
	 * Draws textBuffer glyph by glyph from the font strip. Each character's index in the charset
	 * picks its glyphWidths and glyphOffsets entries; 'O' uses the '0' glyph, spaces advance 5
	 * pixels, and characters outside the charset are skipped. textMode 1 centres on x and 8
	 * right-aligns at x, using measureText plus textSpacing.
	 */
	static final void drawTextAt(int x, final int y) {
		if (GameMain.textMode != 4) {
			final int measureText = measureText();
			if ((GameMain.textMode & 0x1) != 0x0) {
				// Centring "AB", with widths 6 and 7 and no spacing, at x 88 starts drawing at 88
				// - 6 = 82.
				x = x - (measureText >> 1) - GameMain.textSpacing * (GameMain.textBuffer.length() >> 1);
			} else if ((GameMain.textMode & 0x8) != 0x0) {
				x = x - measureText - GameMain.textSpacing * (GameMain.textBuffer.length() - 2);
			}
		}
		for (int i = 0; i < GameMain.textBuffer.length(); ++i) {
			if (GameMain.textBuffer.charAt(i) == ' ') {
				x += 5;
			} else {
				int index = "0123456789ABCDEFGHIJKLMNPQRSTUVWXYZ-%:;@\u00a9.,!?'&[]+/\\*()#<>~\u00df\u00a1\u00bf$\u00c4\u00c1\u00c0\u00c9\u00c8\u00ca\u00cf\u00cd\u00cc\u00d6\u00d3\u00d2\u00dc\u00da\u00d9\u00d1".indexOf(GameMain.textBuffer.charAt(i));
				if (GameMain.textBuffer.charAt(i) == 'O') {
					index = 0;
				}
				if (index != -1) {
					final byte glyphWidth = GameData.glyphWidths[index];
					final short glyphOffset = GameData.glyphOffsets[index];
					GameCanvas.drawRegion(GameMain.fontImage, x, y, glyphWidth, 11, glyphOffset, 0, 0);
					x += GameData.glyphWidths[index] + GameMain.textSpacing;
				}
			}
		}
	}

	/**
	 * Centres the highlight bar horizontally, at y - 1 plus row times rowHeight; callers that
	 * compute their own y pass row 0.
	 */
	static final void drawHighlight(final int y, final int row, final int rowHeight) {
		GameCanvas.drawRegion(GameMain.furnitureSheet, (GameCanvas.screenWidth >> 1) - (GameData.spriteRects[3][2] >> 1), y - 1 + row * rowHeight, GameData.spriteRects[3][2], GameData.spriteRects[3][3], GameData.spriteRects[3][0], GameData.spriteRects[3][1], 0);
	}

	/**
	 * Draws textBuffer in the large digit frames of spriteRects[19], looked up in "0123456789:".
	 * Characters step the frame width minus 3 apart, so they overlap. A ':' is pulled 6 pixels
	 * left, and the character after it 6 more. Mode 1 centres the text by half of length times
	 * frame width minus 12.
	 */
	static final void drawCounter(int x, final int y) {
		if (GameMain.textMode == 1) {
			x -= GameMain.textBuffer.length() * GameData.spriteRects[19][2] - 12 >> 1;
		}
		for (int i = 0; i < GameMain.textBuffer.length(); ++i) {
			final int index = "0123456789:".indexOf(GameMain.textBuffer.charAt(i));
			short width = GameData.spriteRects[19][2];
			if (GameMain.textBuffer.charAt(i) == ':') {
				x -= 6;
				if (GameCanvas.screenWidth <= 128) {
					width = 13;
				}
			}
			GameCanvas.drawRegion(GameMain.gameSheet, x, y, width, GameData.spriteRects[19][3], GameData.spriteRects[19][0] + index * GameData.spriteRects[19][2], GameData.spriteRects[19][1], 0);
			x += GameData.spriteRects[19][2] - 3;
			if (GameMain.textBuffer.charAt(i) == ':') {
				x -= 6;
			}
		}
	}

	/**
	 * Draws textBuffer in the small frames of spriteRects[30], taken from "0123456789:/.,". ','
	 * and characters outside that set leave a blank one frame wide, and '-' takes no space. Mode 1
	 * centres the text and mode 8 right-aligns it, using length times frame width.
	 */
	static final void drawHudDigits(int x, final int y) {
		if (GameMain.textMode == 1) {
			x -= GameMain.textBuffer.length() * GameData.spriteRects[30][2] >> 1;
		} else if (GameMain.textMode == 8) {
			x -= GameMain.textBuffer.length() * GameData.spriteRects[30][2];
		}
		for (int i = 0; i < GameMain.textBuffer.length(); ++i) {
			int index;
			if ((index = "0123456789:/.,".indexOf(GameMain.textBuffer.charAt(i))) == -1) {
				index = 13;
			}
			if (GameMain.textBuffer.charAt(i) != '-') {
				if (index < 13) {
					GameCanvas.drawRegion(GameMain.gameSheet, x, y, GameData.spriteRects[30][2], GameData.spriteRects[30][3], GameData.spriteRects[30][0] + GameData.spriteRects[30][2] * index, GameData.spriteRects[30][1], 0);
				}
				x += GameData.spriteRects[30][2];
			}
		}
	}

	/**
	 * Classifies the 16-pixel plan cell by its low nibble: 2 or 3 give 74, 4 or 5 give 4, 6 gives
	 * 6, and any other nibble gives 0. Cells outside the map give 74. initCars accepts a position
	 * only where this returns 0.
	 */
	static final int getTileType(final int column, final int row) {
		if (column < 0 || row < 0 || column >= GameMain.mapColumns[GameMain.selectedMap] << 1 || row >= GameMain.mapRows[GameMain.selectedMap] << 1) {
			return 74;
		}
		// & 0xFF reads the byte as unsigned, so 0xF7 is kind 7 rather than a negative remainder.
		final int kind = (GameMain.mapPlan[(GameMain.mapColumns[GameMain.selectedMap] << 1) * row + column] & 0xFF) % 16;
		switch (kind) {
		case 2:
		case 3: {
			return 74;
		}
		case 4:
		case 5: {
			return 4;
		}
		case 6: {
			return 6;
		}
		default: {
			return 0;
		}
		}
	}

	/**
	 * Returns the raw kind (low nibble) of the plan cell. Outside the map it reports 5 on maps
	 * whose wrap flag is set and 4 on the others.
	 */
	static final int getTileIndex(final int column, final int row) {
		if (column < 0 || row < 0 || column >= GameMain.mapColumns[GameMain.selectedMap] << 1 || row >= GameMain.mapRows[GameMain.selectedMap] << 1) {
			if (GameMain.mapWrapFlags[GameMain.selectedMap]) {
				return 5;
			}
			return 4;
		}
		return (GameMain.mapPlan[(GameMain.mapColumns[GameMain.selectedMap] << 1) * row + column] & 0xFF) % 16;
	}

	/**
	 * Returns the high nibble minus 1: a plan byte of 0x37 gives region 2 (and kind 7). Outside
	 * the map it returns 99.
	 */
	static final int getTileRegion(final int column, final int row) {
		if (column < 0 || row < 0 || column >= GameMain.mapColumns[GameMain.selectedMap] << 1 || row >= GameMain.mapRows[GameMain.selectedMap] << 1) {
			return 99;
		}
		return ((GameMain.mapPlan[(GameMain.mapColumns[GameMain.selectedMap] << 1) * row + column] & 0xFF) >> 4) - 1;
	}

	/**
	 * Moves the camera to focusDriver, whose world position is in 8-bit fixed point, hence >> 8.
	 * It then draws the visible 32-pixel tiles plus two extra columns and rows, clipped at the
	 * map's right and bottom edges, passing each tile's mapFlags byte as the transform.
	 */
	static final void drawMapFocus() {
		GameCanvas.followTarget(GameMain.drivers[GameMain.focusDriver].worldX >> 8, GameMain.drivers[GameMain.focusDriver].worldY >> 8, 1);
		int screenX = 0;
		final int firstColumn = GameCanvas.cameraX / 32;
		final int firstRow = GameCanvas.cameraY / 32;
		int lastColumn = firstColumn + GameCanvas.viewWidth / 32 + 2;
		int lastRow = firstRow + GameCanvas.viewHeight / 32 + 2;
		final Sprite tileset = GameMain.tilesets[GameData.mapTilesets[GameMain.selectedMap]];
		if (lastColumn > GameMain.mapColumns[GameMain.selectedMap] + GameCanvas.minX / 32) {
			lastColumn = GameMain.mapColumns[GameMain.selectedMap] + GameCanvas.minX / 32;
		}
		if (lastRow > GameMain.mapRows[GameMain.selectedMap] + GameCanvas.minY / 32) {
			lastRow = GameMain.mapRows[GameMain.selectedMap] + GameCanvas.minY / 32;
		}
		for (int column = firstColumn; column < lastColumn; ++column) {
			int screenY = 0;
			for (int row = firstRow; row < lastRow; ++row) {
				final int index = row * GameMain.mapColumns[GameMain.selectedMap] + column;
				int tile = GameMain.mapTiles[index];
				final byte transform = GameMain.mapFlags[index];
				// Tile numbers are stored as signed bytes; adding 256 restores 128 to 255.
				if (tile < 0) {
					tile += 256;
				}
				// With a 256-pixel-wide tileset, tile 10 comes from x 320 % 256 = 64 and y 320 /
				// 256 * 32 = 32.
				final int sourceX = tile * 32 % tileset.width;
				final int sourceY = tile * 32 / tileset.width * 32;
				GameCanvas.drawRegion(tileset, screenX - GameCanvas.cameraX % 32 + GameCanvas.offsetX, screenY - GameCanvas.cameraY % 32 + GameCanvas.offsetY, 32, 32, sourceX, sourceY, transform);
				screenY += 32;
			}
			screenX += 32;
		}
	}

	/**
	 * Divides two values of the same scale and returns a 16.16 quotient, with the dividend shifted
	 * up 32 and the result down 16, so divFixed(1, 2) is 32768, a half. A zero in either argument
	 * gives 0 rather than dividing by zero.
	 */
	public static final int divFixed(final int dividend, final int divisor) {
		if (dividend == 0 || divisor == 0) {
			return 0;
		}
		return (int) (((long) dividend << 32) / divisor >> 16);
	}

	/**
	 * Multiplies and shifts down 16, so a 16.16 factor scales a plain value: mulFixed(32768, 10)
	 * is 5.
	 */
	public static final int mulFixed(final int a, final int b) {
		return (int) (a * (long) b >> 16);
	}

	/**
	 * Fills the screen with centerColor, then draws height / 2 pairs of one-pixel lines inward
	 * from the top and bottom edges, starting at edgeColor and moving each channel toward
	 * centerColor. The last line marks the middle in centerColor.
	 */
	static final void drawGradient(final int x, final int y, final int width, final int height, final int edgeColor, final int centerColor) {
		GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, centerColor);
		final int edgeRed = edgeColor >> 16 & 0xFF;
		final int edgeGreen = edgeColor >> 8 & 0xFF;
		final int edgeBlue = edgeColor & 0xFF;
		final int centerRed = centerColor >> 16 & 0xFF;
		final int centerGreen = centerColor >> 8 & 0xFF;
		final int centerBlue = centerColor & 0xFF;
		final int stepRed = divFixed(centerRed - edgeRed, height << 7);
		final int stepGreen = divFixed(centerGreen - edgeGreen, height << 7);
		final int stepBlue = divFixed(centerBlue - edgeBlue, height << 7);
		int color = edgeColor;
		for (int i = 0; i < height >> 1; ++i) {
			GameCanvas.fillRect(x, y + height - i, width, 1, color);
			GameCanvas.fillRect(x, y + i, width, 1, color);
			color = (Math.max(0, edgeRed + mulFixed(stepRed, i << 8)) << 16 | edgeGreen + mulFixed(stepGreen, i << 8) << 8 | edgeBlue + mulFixed(stepBlue, i << 8));
		}
		GameCanvas.fillRect(x, y + height >> 1, width, 1, centerColor);
	}

	/**
	 * Fills the areas above top and below bottom, then tiles the spriteRects[27] pattern across
	 * the screen in every other column, with alternate columns 29 pixels lower. Only tiles
	 * reaching into the two bands are kept. backgroundX and backgroundY advance by 3 and 2 per
	 * frame and wrap, so the pattern scrolls diagonally.
	 */
	static final void drawSkyBand(final int top, final int bottom) {
		GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, top, 15451904);
		GameCanvas.fillRect(0, bottom, GameCanvas.screenWidth, GameCanvas.screenHeight - bottom, 15451904);
		final int columns = GameCanvas.screenWidth / GameData.spriteRects[27][3] + 3;
		final int rows = GameCanvas.screenHeight / GameData.spriteRects[27][3] + 2;
		for (int i = -2; i < rows; ++i) {
			for (int j = -2; j < columns; j += 2) {
				final int x = GameMain.backgroundX + j * GameData.spriteRects[27][2];
				final int y = GameMain.backgroundY + (((j & 0x2) == 0x0) ? 29 : 0) + i * GameData.spriteRects[27][2];
				if (y <= top || y + GameData.spriteRects[27][3] >= bottom) {
					GameCanvas.drawRegion(GameMain.furnitureSheet, x, y, GameData.spriteRects[27][2], GameData.spriteRects[27][3], GameData.spriteRects[27][0], GameData.spriteRects[27][1], 0);
				}
			}
		}
		GameMain.backgroundX += 3;
		GameMain.backgroundY += 2;
		if (GameMain.backgroundX > GameData.spriteRects[27][2] * 3) {
			GameMain.backgroundX = -GameData.spriteRects[27][2] + 1;
		}
		if (GameMain.backgroundY > GameData.spriteRects[27][2]) {
			GameMain.backgroundY = 2;
		}
	}

	/**
	 * Fills the middle band between top and bottom and edges it with a row of spriteRects[28]
	 * pieces above and spriteRects[29] pieces below, one more than fits across the screen.
	 */
	static final void drawRoadBand(final int top, final int bottom) {
		GameCanvas.fillRect(0, top, GameCanvas.screenWidth, bottom - top, 29372);
		final int count = GameCanvas.screenWidth / GameData.spriteRects[28][2] + 1;
		for (int i = 0; i < count; ++i) {
			GameCanvas.drawRegion(GameMain.furnitureSheet, i * GameData.spriteRects[28][2], top - GameData.spriteRects[28][3], GameData.spriteRects[28][2], GameData.spriteRects[28][3], GameData.spriteRects[28][0], GameData.spriteRects[28][1], 0);
			GameCanvas.drawRegion(GameMain.furnitureSheet, i * GameData.spriteRects[29][2], bottom, GameData.spriteRects[29][2], GameData.spriteRects[29][3], GameData.spriteRects[29][0], GameData.spriteRects[29][1], 0);
		}
	}

	/**
	 * Reads the language file once, returning at once when localizedStrings is already set. Lines
	 * end at '\n', '\r' is dropped, and each '|' closes a section of the lines before it. The text
	 * after the last '|' becomes a final section.
	 */
	static final void loadDictionary() {
		if (Localization.localizedStrings != null) {
			return;
		}
		final String path = "/dict/6600." + Localization.languageCodes[Localization.languageIndex];
		final StringBuffer line = new StringBuffer();
		Vector sections = null;
		Vector lines = null;
		final InputStream stream = GameCanvas.openResource(path);
		// Lines end with '\n'; '|' closes a section of lines
		try {
			int ch;
			// Bytes are read one at a time and cast to char, so only single-byte encodings come
			// through unchanged. Any text on a line before a '|' is dropped. For "A\nB\n|C\n|" the
			// sections are {A, B}, {C} and a last one holding one empty line.
			while ((ch = stream.read()) != -1) {
				if (ch == '\r') {
					continue;
				}
				if (ch == '\n') {
					if (lines == null) {
						lines = new Vector();
					}
					lines.addElement(line.toString());
					line.setLength(0);
				} else if (ch == '|') {
					line.setLength(0);
					if (lines != null && lines.size() > 0) {
						final String[] array = new String[lines.size()];
						lines.copyInto(array);
						lines.setSize(0);
						if (sections == null) {
							sections = new Vector(50);
						}
						sections.addElement(array);
					}
				} else {
					line.append((char) ch);
				}
			}
			if (lines == null) {
				lines = new Vector();
			}
			lines.addElement(line.toString());
			line.setLength(0);
			if (lines != null && lines.size() > 0) {
				final String[] array = new String[lines.size()];
				lines.copyInto(array);
				lines.setSize(0);
				if (sections == null) {
					sections = new Vector(50);
				}
				sections.addElement(array);
			}
			stream.close();
			Localization.localizedStrings = new String[sections.size()][];
			sections.copyInto(Localization.localizedStrings);
		} catch (final Exception ex) {
			System.out.println("Error loading Dictionary: " + path + " : " + ex.toString());
		}
		GameMain.textBuffer.setLength(0);
		GameMain.textBuffer.append(Localization.localizedStrings[3][0]);
		GameMain.textBuffer.append(" ");
		GameMain.textBuffer.append("0.4.1");
		Localization.localizedStrings[3][0] = GameMain.textBuffer.toString();
	}

	/**
	 * Names the state numbers for setState's log line; any other value prints as "unknown: "
	 * followed by the number.
	 */
	public static final String stateName(final int state) {
		switch (state) {
		case -3: {
			return "STATE_LAST_STATE";
		}
		case -2: {
			return "STATE_MIDLET_QUIT";
		}
		case -1: {
			return "STATE_NULL";
		}
		case 0: {
			return "STATE_LANGUAGE_SELECT";
		}
		case 1: {
			return "STATE_INTRO_ONE";
		}
		case 2: {
			return "STATE_INTRO_TWO";
		}
		case 3: {
			return "STATE_INTRO_THREE";
		}
		case 4: {
			return "STATE_TITLE";
		}
		case 5: {
			return "STATE_MAINMENU";
		}
		case 6: {
			return "STATE_SELECTGAME";
		}
		case 7: {
			return "STATE_BESTTIMES";
		}
		case 8: {
			return "STATE_INSTRUCTIONS";
		}
		case 9: {
			return "STATE_OPTIONS";
		}
		case 10: {
			return "STATE_QUITCHOICE";
		}
		case 11: {
			return "STATE_EXITGAME";
		}
		case 12: {
			return "STATE_SELECTDRIVER";
		}
		case 13: {
			return "STATE_SELECTCHALLENGE";
		}
		case 14: {
			return "STATE_DECLAREROUND";
		}
		case 15: {
			return "STATE_ROUNDRESULT";
		}
		case 16: {
			return "STATE_PLAYGAME";
		}
		case 17: {
			return "STATE_CALCULATESCORE";
		}
		case 18: {
			return "STATE_CHAMPRESULTS";
		}
		case 19: {
			return "STATE_UPGRADECAR";
		}
		case 20: {
			return "STATE_DIDNTQUALIFY";
		}
		case 21: {
			return "STATE_WELLDONE";
		}
		case 22: {
			return "STATE_DEMO";
		}
		case 23: {
			return "STATE_HISCORES";
		}
		case 24: {
			return "STATE_ENTERHISCORE";
		}
		case 25: {
			return "STATE_RESETDATA";
		}
		case 26: {
			return "STATE_CHAMPFINISH";
		}
		case 27: {
			return "STATE_RACERESULT";
		}
		case 28: {
			return "STATE_ABOUT";
		}
		case 29: {
			return "STATE_EXITTIMETRIAL";
		}
		case 30: {
			return "STATE_NEWGAME_CHECK";
		}
		case 31: {
			return "STATE_CHALLENGE_PASSED";
		}
		case 32: {
			return "STATE_CHALLENGE_FAILED";
		}
		default: {
			return "unknown: " + state;
		}
		}
	}

	/**
	 * Restarts the title music if it was playing and forces a full redraw.
	 */
	public final void resume() {
		if (GameMain.musicPlaying) {
			GameCanvas.playSound(GameMain.titleMusic);
		}
		GameMain.repaintPending = false;
		if (GameMain.display != null) {
			GameMain.display.refresh();
		}
	}

	/**
	 * Stops the title music and, during a race, opens the pause menu for the mode (11 for the
	 * championship, 29 otherwise), so play resumes in that menu.
	 */
	public final void pause() {
		if (GameMain.musicPlaying) {
			GameCanvas.stopSound(GameMain.titleMusic);
		}
		if (GameMain.currentState == 16) {
			if (GameMain.gameMode == 0) {
				setState(11);
			} else {
				setState(29);
			}
		}
		GameMain.repaintPending = false;
		GameMain.display.refresh();
	}
}
