/*
 * Runs a mobile game's whole lifecycle: a throttled update loop, menu panels kept in the shared
 * static screens array, a saved daily-progress record, and the launching and scoring of
 * mini-games. update() first runs any input that postInput queued, through dispatchAction. It then
 * advances whatever the state field selects: splash, loader, panels, mini-game or tutorial. Panel
 * ticks return command payloads, and handleCommand turns these into screen changes, panel rebuilds
 * or game starts. Progress lives in static arrays (item states, scores, a 25-day graph, group
 * weights and picks), which saveState and loadState serialize in one fixed order. paint draws by
 * state and screen, and only after an update has set needsPaint.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most progress and screen state is static, so static helpers such as buildSceneMenu, drawProgress
 * and nextUnlockIndex can reach it without an instance.
 */
public class DCHydra extends GameMidlet {
	/**
	 * Set by setState when play is interrupted; cleared in update after a key event or a type-3
	 * action 0, 1 or 5. While it is true, playSound does nothing.
	 */
	public boolean busy = false;

	/**
	 * When true, saveState writes nothing, locked positions are listed as playable, and paint
	 * outlines the screen in red.
	 */
	public static boolean allUnlocked = false;
	/**
	 * Only assigned false here, in loadAssets, so the extra score entries on screens 2 and 24 are
	 * always built.
	 */
	private static boolean noExtras = false;
	/**
	 * True only when resource 6 exists; it gates the tutorial panel (state 9), the extras entry on
	 * screen 0 and the attempts text on screen 20.
	 */
	private static boolean extrasEnabled = false;

	// ---- Dispatcher panels ----
	public Dispatcher[] panels;
	/**
	 * Index into panels; that panel is ticked while state is 11.
	 */
	public static int activePanel = 0;
	/**
	 * Stays true until the first update has run loadAssets; drawProgress uses it to pick the plain
	 * bar style.
	 */
	private static boolean firstFrame = true;

	// ---- Sync / invalidation ----
	private boolean needsPaint = false;

	// ---- Timing ----
	public static int tickAmount = 0;   // accumulated tick, clamped to 200
	public static int frameTime = 0;    // raw tick, at least tickAmount
	/**
	 * Holds frame times below the 10 ms threshold so that update does real work only once at least
	 * 10 ms have built up.
	 */
	public static int frameAccumulator = 0;

	/**
	 * Splash timer for state 2, in ms. Above 3000 the second title image shows, and above 6000
	 * loading begins.
	 */
	private int idleTime = 0;

	// ---- Screen ----
	public static int screenWidth;
	public static int screenHeight;

	// ---- Load progress ----
	public static int loadTotal = 100;
	/**
	 * Shared by the state-6 loader and beginTransition; drawProgress shows loadProgress /
	 * (loadTotal + 1).
	 */
	public static int loadProgress = 0;

	// ---- Item / attempt / unlock state ----
	private static int[] itemState = new int[12]; // 0/locked 1/idle 2/completed 3/active
	/**
	 * Three best practice scores per position, in descending order and in hundredths, filled by
	 * insertScore.
	 */
	private static int[][] itemScores = new int[12][3];
	/**
	 * Row 24 is today and older days sit at lower rows. Column 1 is a running average; in today's
	 * row, column 2 counts plays and also selects the bar image.
	 */
	private static int[][] graphData = new int[25][3]; // day, score, imgIndex
	/**
	 * startDay is an absolute day number taken at reset; currentDay is relative to it, so it is 1
	 * on the reset day.
	 */
	private static int startDay = 0;
	private static int currentDay = 0;

	/**
	 * Positions 0..maxUnlocked are unlocked; the rest stay locked until recordScore raises this
	 * value.
	 */
	private static int maxUnlocked = 2;
	/**
	 * Counts finished rounds (all three active positions completed); recordScore compares it with
	 * unlockSteps.
	 */
	private static int attempts = 0;
	/**
	 * Five best daily averages, highest first, kept by the insertion loop in update.
	 */
	private static int[] topScores = new int[]{0,0,0,0,0};

	/**
	 * One weight per group, where a position's group is position % 3. Each new round takes off a
	 * tenth and each play adds the score; drawPieChart draws the split.
	 */
	private static int[] weights = new int[]{10000,10000,10000};
	/**
	 * Position picked for each group in the current round; for its first 50 tries, startRound
	 * avoids repeating it next round.
	 */
	private static int[] slotPicks = new int[]{-1,-1,-1};
	/**
	 * A newly unlocked position is forced into its group's next pick; update clears the entry once
	 * that position has been played in a daily round.
	 */
	private static int[] forcedPicks = new int[]{-1,-1,-1};

	// ---- Pick session ----
	public static int pickMode = 0;
	public static int selectedIndex = 0;
	/**
	 * -1 until the first changeState; postInput ignores input while this is -1 or 6.
	 */
	public static int state = -1;

	/**
	 * Created by changeState(7) and set to null again when it ends with state 4 or 7.
	 */
	public BaseScreen miniGame;
	/**
	 * Tutorial progress 0..3; it is saved, and it chooses the text for screen 18.
	 */
	public int phase = 0;
	public boolean comboMessageShown = false;
	public boolean hintsOn = true;

	public boolean[] itemDone = new boolean[12];
	/**
	 * Countdown in ms while screen 5 shows the blinking new-record message; postInput drops input
	 * until it reaches 0.
	 */
	public int newRecordTime = 0;
	/**
	 * Countdown in ms set to 3000 on an unlock; it runs down only on screen 6 and blocks input
	 * like newRecordTime.
	 */
	public int cooldown = 0;
	/**
	 * Contest size from 1 to 4; results holds one row per slot, filledSlots counts slots played
	 * and bestSlot is the highest scorer so far.
	 */
	public int slotCount = 0;
	public int filledSlots = 0;
	public int[][] results; // [i][0] score, [i][1] wins
	public int bestSlot = 0;
	public boolean soundOn = true;
	public int language = -1; // -1 = not selected
	public Dispatcher currentMenu;
	public String[] slotNames;
	public String[] statNames;

	/**
	 * RGB values per group; the dark set draws the pie's lower layer and the legend box borders.
	 */
	private int[] lightColors = new int[]{15944959, 6042623, 9288716};
	private int[] darkColors  = new int[]{8398216, 3152008, 4744711};

	// Deferred input, handled on the next update
	public int pendingAction = -999;
	public int pendingValue  = -999;

	// Scene dispatch
	private static int sceneId = 0;

	private int variant = 0;

	// ---- Item ordering / unlock projection ----
	public static final int[] itemOrder = new int[]{4,6,11,7,10,2,9,3,1,8,5,0};
	/**
	 * Indexed by item id. Only ids 2, 7 and 10 are true, and these are the ids changeState(7) can
	 * launch a game for. With itemOrder they sit at positions 3, 4 and 5.
	 */
	public static final boolean[] itemEnabled = new boolean[]{
		false,false,true,false,false,false,false,true,false,false,true,false
	};

	// ---- Localization keys for item names ----
	public static final int[] itemNameKeys = new int[]{
		41,42,43,44,45,46,47,48,49,50,51,52
	};
	// ---- Localization keys for item hints ----
	public static final int[] itemHintKeys = new int[]{
		53,54,55,56,57,58,59,60,61,62,63,64
	};

	/**
	 * 26 panels indexed by screen id, created by the first buildScreen call and filled during the
	 * state-6 loader.
	 */
	public static Dispatcher[] screens;
	public static int screen = 0;

	// ---- Custom font ----
	public int smallFace = 0;
	public int mediumFace = 0;
	public int largeFace = 0;

	public Font smallFont = Font.getFont(smallFace,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	public Font mediumFont = Font.getFont(mediumFace,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
	public Font largeFont = Font.getFont(largeFace,Font.STYLE_BOLD,Font.SIZE_LARGE);

	// ---- Assets ----
	private Image[] titleImages;
	/**
	 * Images loaded one per frame in state 6 into graphImages; entries of -1 are skipped and leave
	 * that slot null.
	 */
	private static final int[] loadImageIds = new int[]{65541,65543,65544,65545,65542,65656,65586,65657,65658,-1,-1,-1};
	public static Image[] graphImages;
	public static Image barImage;

	/**
	 * ms since the current panel became visible in state 4; it is reset on screen change and
	 * drives sprite frames and the graph's bar animation.
	 */
	public static int animClock = 0;
	/**
	 * Days per month in a non-leap year; dayNumber adds the leap day itself.
	 */
	private static final int[] daysPerMonth = new int[]{31,28,31,30,31,30,31,31,30,31,30,31};

	/**
	 * State of the generator in nextRandom, seeded from the clock in seedRandom.
	 */
	private int seed = 0;
	/**
	 * Round count at which each position unlocks. Unlocking happens only when attempts equals the
	 * entry for nextUnlockIndex().
	 */
	public int[] unlockSteps = new int[]{0,0,0,1,2,3,5,8,11,14,17,20};

	/**
	 * Cache for updateStatBars: the left edge of the legend, the last percentages drawn, and their
	 * wrapped label lines.
	 */
	private int barLeft = 0;
	private int[] lastPercents = new int[3];
	private String[][] wrappedLabels = new String[3][];
	/**
	 * Makes the next paint draw only the progress bar; set by beginTransition.
	 */
	public boolean redrawRequested = false;


	/**
	 * Starts a new daily round. Positions up to maxUnlocked become idle and the rest locked, then
	 * one position per group s is made active (3). The 25-day graph is shifted up to the current
	 * day, the group weights decay, and the result is saved.
	 */
	public final void startRound() {
		for (int i = 0; i <= maxUnlocked; ++i) {
			itemState[i] = 1;
		}
		for (int i = maxUnlocked + 1; i < 12; ++i) {
			itemState[i] = 0;
		}
		for (int s = 0; s < 3; ++s) {
			int sel = -1;
			int guard = 0;
			// Repeats until sel is unlocked, has an enabled item and is not already active. With
			// the default tables, group 0 can only land on position 3, group 1 on 4 and group 2 on
			// 5.
			while (sel == -1 || (itemState[sel] == 0) || (!itemEnabled[itemOrder[sel]]) || itemState[sel] == 3) {
				// nextRandom(4) gives 0..3, so a candidate is always s, s+3, s+6 or s+9, a
				// position in group s.
				sel = nextRandom(4) * 3 + s;
				// For the first 50 tries a forced pick is taken directly; with none, last round's
				// pick for this group is rejected so the choice varies.
				if ((guard >= 50) || (forcedPicks[s] == -1)) {
					if ((guard < 50) && (slotPicks[s] == sel)) {
						sel = -1;
					}
				} else {
					sel = forcedPicks[s];
				}
				// After 100 failed tries, any unlocked position can be drawn, which ends the
				// search when no position of group s qualifies.
				if (guard > 100) {
					sel = nextRandom(maxUnlocked + 1);
				}
				++guard;
			}
			itemState[sel] = 3;
			slotPicks[s] = sel;
		}
		// Days since the newest graph row. For example, row 24 on day 10 and currentDay 12 give
		// shift 2: rows move down by two, and rows 23 and 24 get days 11 and 12 with score 0 and
		// image 4. A shift of 0 leaves the rows as they are.
		int delta = currentDay - graphData[24][0];
		int shift = Math.min(delta, 25);
		for (int i = 0; i < 25 - shift; ++i) {
			graphData[i][0] = graphData[i + shift][0];
			graphData[i][1] = graphData[i + shift][1];
			graphData[i][2] = graphData[i + shift][2];
		}
		for (int i = 25 - shift; i < 25; ++i) {
			graphData[i][0] = currentDay - (25 - i - 1);
			graphData[i][1] = 0;
			graphData[i][2] = 4;
		}
		// Today's column 2 restarts at 0; recordScore uses it as the play count.
		graphData[24][2] = 0;
		// Integer decay by a tenth, e.g. 10000 becomes 9000 and then 8100.
		weights[0] -= weights[0] / 10;
		weights[1] -= weights[1] / 10;
		weights[2] -= weights[2] / 10;
		saveState();
	}

	/**
	 * Clears all progress for a new game. It unlocks positions up to the third enabled item,
	 * restarts day counting from today and runs startRound. If the panels already exist, it
	 * rebuilds the ones that show progress.
	 */
	public final void resetGame() {
		maxUnlocked = -1;
		// Advances maxUnlocked until three enabled positions are covered; with the default tables
		// it stops at 5.
		for (int i = 0; i < 3;) {
			++maxUnlocked;
			if (itemEnabled[itemOrder[maxUnlocked]]) {
				++i;
			}
		}
		// startDay must be set before the relative call, which then returns 1.
		startDay = dayNumber(true);
		currentDay = dayNumber(false);
		attempts = 0;
		topScores = new int[]{0,0,0,0,0};
		for (int i = 0; i < 12; ++i) {
			if (i <= maxUnlocked) {
				itemState[i] = 3;
			} else {
				itemState[i] = 0;
			}
			itemScores[i][0] = 0;
			itemScores[i][1] = 0;
			itemScores[i][2] = 0;
		}
		for (int i = 0; i < 25; ++i) {
			graphData[i][0] = 0;
			graphData[i][1] = 0;
			graphData[i][2] = 4;
		}
		itemDone = new boolean[12];
		weights = new int[]{10000,10000,10000};
		slotPicks = new int[]{-1,-1,-1};
		forcedPicks = new int[]{-1,-1,-1};
		// startRound turns these states back into idle or active and also saves.
		startRound();
		// On a first launch the panels are not built yet; the state-6 loader builds them later
		// from the fresh data.
		if (screens != null) {
			buildScreen(3);
			buildScreen(4);
			buildScreen(13);
			buildScreen(6);
			buildScreen(12);
			buildScreen(24);
		}
	}

	/**
	 * Writes every progress field to one record. The order here must match loadState exactly, so a
	 * new field has to be added at the same place on both sides. Write errors are ignored.
	 */
	public final void saveState() {
		if (allUnlocked) return;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			out.writeInt(startDay);
			out.writeInt(currentDay);
			out.writeInt(maxUnlocked);
			out.writeInt(attempts);
			for (int i = 0; i < 12; ++i) {
				out.writeInt(itemState[i]);
				out.writeInt(itemScores[i][0]);
				out.writeInt(itemScores[i][1]);
				out.writeInt(itemScores[i][2]);
			}
			for (int i = 0; i < 25; ++i) {
				out.writeInt(graphData[i][0]);
				out.writeInt(graphData[i][1]);
				out.writeInt(graphData[i][2]);
			}
			for (int i = 0; i < 12; ++i) {
				out.writeBoolean(itemDone[i]);
			}
			out.writeBoolean(hintsOn);
			out.writeBoolean(comboMessageShown);
			out.writeInt(phase);
			out.writeBoolean(soundOn);
			out.writeInt(language);
			for (int i = 0; i < 5; ++i) {
				out.writeInt(topScores[i]);
			}
			for (int i = 0; i < 3; ++i) {
				out.writeInt(weights[i]);
				out.writeInt(slotPicks[i]);
				out.writeInt(forcedPicks[i]);
			}
			// The bytes are taken before the streams are closed, so closing cannot affect the
			// saved data.
			byte[] data = bos.toByteArray();
			out.close();
			bos.close();
			Platform.writeRecord("SumeaHeadTwo",data);
		} catch (IOException e) {
		}
	}

	/**
	 * Reads the record back in saveState's order and returns true only when it was read to the
	 * end. No record, or a short one (EOFException is an IOException), gives false, and loadAssets
	 * then calls resetGame, which overwrites whatever was read.
	 */
	public final boolean loadState() {
		boolean restored = false;
		try {
			byte[] data = Platform.readRecord("SumeaHeadTwo");
			if (data != null) {
				ByteArrayInputStream bis = new ByteArrayInputStream(data);
				DataInputStream in = new DataInputStream(bis);
				startDay = in.readInt();
				currentDay = in.readInt();
				maxUnlocked = in.readInt();
				attempts = in.readInt();
				for (int i = 0; i < 12; ++i) {
					itemState[i] = in.readInt();
					itemScores[i][0] = in.readInt();
					itemScores[i][1] = in.readInt();
					itemScores[i][2] = in.readInt();
				}
				for (int i = 0; i < 25; ++i) {
					graphData[i][0] = in.readInt();
					graphData[i][1] = in.readInt();
					graphData[i][2] = in.readInt();
				}
				for (int i = 0; i < 12; ++i) {
					itemDone[i] = in.readBoolean();
				}
				hintsOn = in.readBoolean();
				comboMessageShown = in.readBoolean();
				phase = in.readInt();
				soundOn = in.readBoolean();
				language = in.readInt();
				for (int i = 0; i < 5; ++i) {
					topScores[i] = in.readInt();
				}
				for (int i = 0; i < 3; ++i) {
					weights[i] = in.readInt();
					slotPicks[i] = in.readInt();
					forcedPicks[i] = in.readInt();
				}
				// Passes the saved language on to the platform when one was chosen before.
				if (language != -1) {
					Platform.setLanguage(language);
				}
				in.close();
				bis.close();
				restored = true;
			}
		} catch (IOException e) {
			restored = false;
		}
		return restored;
	}


	// Per-panel builder
	public final void buildScreen(int idx) {
		// Indexed by itemState value 0..3, so the colour tag in the daily list shows whether a
		// position is locked, idle, completed or active.
		int[] colorTags = new int[]{65624,65626,65627,65625};
		if (screens == null) {
			screens = new Dispatcher[26];
		}
		switch (idx) {
			case 0: {
				screens[0] = new Dispatcher();
				screens[0].setArea(0,8,screenWidth,screenHeight,0,101);
				screens[0].setTitle(null,graphImages[5],1);
				screens[0].addItem(0,0,Platform.getText(203),65646,25);
				screens[0].addItem(1,0,Platform.getText(17),65641,1);
				screens[0].addItem(3,0,Platform.getText(19),65640,8);
				if (extrasEnabled) {
					screens[0].addItem(5,0,Platform.getText(14),65645,105);
				}
				screens[0].addItem(6,0,Platform.getText(18),65639,9);
				screens[0].addItem(7,0,Platform.getText(132),65621,10);
				screens[0].setMark(6,1);
				break;
			}
			case 1: {
				screens[1] = new Dispatcher();
				screens[1].setArea(0,3,screenWidth,screenHeight,0,0);
				screens[1].setTitle(Platform.getText(20),null,0);
				screens[1].addItem(0,0,Platform.getText(21),65628,2);
				screens[1].addItem(1,0,Platform.getText(22),65629,19);
				screens[1].addItem(2,0,Platform.getText(96),65630,14);
				break;
			}
			case 2: {
				screens[2] = new Dispatcher();
				screens[2].setArea(0,6,screenWidth,screenHeight,0,1);
				screens[2].setTitle(Platform.getText(146),null,0);
				screens[2].addItem(0,0,Platform.getText(142),65641,3);
				screens[2].addItem(1,0,Platform.getText(23),65622,7);
				if (!noExtras) {
					screens[2].addItem(2,0,Platform.getText(194),65649,24);
				}
				screens[2].addItem(3,0,Platform.getText(147),65647,6);
				screens[2].addItem(4,0,Platform.getText(171),65623,21);
				screens[2].addItem(5,0,Platform.getText(87),65642,11);
				screens[2].setMark(13,1);
				break;
			}
			case 3: {
				screens[3] = new Dispatcher();
				screens[3].setArea(0,12,screenWidth,screenHeight,0,0);
				screens[3].setTitle(Platform.formatText(Platform.getText(26),new String[]{currentDay + ""}),null,0);
				int slot = 0;
				for (int i = 0; i < 12; ++i) {
					if (itemEnabled[itemOrder[i]]) {
						++slot;
						// Locked positions get the text for key -2 instead of a name; numbering
						// counts only enabled items, so it runs 1, 2, 3.
						String label = slot + ") " + Platform.getText(-2);
						if (i <= maxUnlocked) {
							label = slot + ") " + Platform.getText(itemNameKeys[itemOrder[i]]);
						}
						// Each list entry uses the position i as its id and 150 + i as its
						// command; handleCommand subtracts 150 to recover selectedIndex.
						screens[3].addItem(i,0,label,colorTags[itemState[i]],150 + i);
						if (itemState[i] != 3) {
							screens[3].setItemFlag(i,1);
						}
					}
				}
				break;
			}
			case 4: {
				screens[4] = new Dispatcher();
				screens[4].setArea(0,12,screenWidth,screenHeight,0,19);
				screens[4].setTitle(Platform.getText(27),null,0);
				int slot = 0;
				for (int i = 0; i < 12; ++i) {
					if (itemEnabled[itemOrder[i]]) {
						++slot;
						if (i <= maxUnlocked || allUnlocked) {
							String label = slot + ") " + Platform.getText(itemNameKeys[itemOrder[i]]);
							screens[4].addItem(i,0,label,colorTags[3],150 + i);
						} else {
							String label = slot + ") " + Platform.getText(-2);
							screens[4].addItem(i,0,label,colorTags[0],150 + i);
							screens[4].setItemFlag(i,1);
						}
					}
				}
				break;
			}
			case 8: {
				// The title is created only once; the three toggle entries are added on every call
				// with labels that match the current setting.
				if (screens[8] == null) {
					screens[8] = new Dispatcher();
					screens[8].setArea(0,4,screenWidth,screenHeight,0,0);
					screens[8].setTitle(Platform.getText(19),null,0);
				}
				if (Platform.getSoundMode() != 0) {
					screens[8].addItem(0,0,Platform.getText(122),65633,106);
				} else if (Platform.getSoundMode() == 0) {
					screens[8].addItem(0,0,Platform.getText(123),65634,106);
				}
				if (Platform.isAudioEnabled()) {
					screens[8].addItem(1,0,Platform.getText(125),65635,107);
				} else if (!Platform.isAudioEnabled()) {
					screens[8].addItem(1,0,Platform.getText(126),65636,107);
				}
				if (hintsOn) {
					screens[8].addItem(2,0,Platform.getText(127),65631,114);
				} else if (!hintsOn) {
					screens[8].addItem(2,0,Platform.getText(128),65632,114);
				}
				screens[8].addItem(3,0,Platform.getText(129),65638,115);
				break;
			}
			case 9: {
				// Scene menu, rebuilt from sceneId
				buildSceneMenu();
				break;
			}
			case 11: {
				screens[11] = new Dispatcher();
				screens[11].setArea(2,1,screenWidth,screenHeight,1,1);
				screens[11].addItem(0,1,Platform.getText(88),-1,100);
				screens[11].setMark(2,0);
				screens[11].setMark(7,1);
				break;
			}
			case 12: {
				screens[12] = new Dispatcher();
				screens[12].setArea(1,1,screenWidth,screenHeight,0,19);
				screens[12].setTitle(Platform.getText(150),null,1);
				String text = "";
				for (int i = 0; i < 12; ++i) {
					// && binds tighter than ||, so allUnlocked alone lists every position, enabled
					// or not.
					if (itemEnabled[itemOrder[i]] && maxUnlocked >= i || allUnlocked) {
						if (!text.equals("")) {
							text = text + "\\n";
						}
						text = text + Platform.getText(itemNameKeys[itemOrder[i]]) + " = " + formatScore(itemScores[i][0]);
					}
				}
				screens[12].addItem(0,1,text,-1,100);
				break;
			}
			case 13: {
				screens[13] = new Dispatcher();
				screens[13].setArea(0,12,screenWidth,screenHeight,0,17);
				screens[13].setTitle(Platform.getText(97),null,0);
				int slot = 0;
				for (int i = 0; i < 12; ++i) {
					if (itemEnabled[itemOrder[i]]) {
						++slot;
						if (i <= maxUnlocked || allUnlocked) {
							String label = slot + ") " + Platform.getText(itemNameKeys[itemOrder[i]]);
							screens[13].addItem(i,0,label,colorTags[3],150 + i);
						} else {
							String label = slot + ") " + Platform.getText(-2);
							screens[13].addItem(i,0,label,colorTags[0],150 + i);
							screens[13].setItemFlag(i,1);
						}
					}
				}
				break;
			}
			case 14: {
				screens[14] = new Dispatcher();
				screens[14].setArea(0, 3, screenWidth, screenHeight, 0, 1);
				screens[14].setTitle(Platform.getText(100), null, 0);
				for (int i = 0; i < 3; ++i) {
					// Entries read 2, 3 and 4 and send commands 111..113, which handleCommand
					// turns into slotCount = command - 109.
					screens[14].addItem(i, 0, (i + 2) + "", 65630, 109 + i + 2);
				}
				break;
			}
			case 15: {
				screens[15] = new Dispatcher();
				screens[15].setArea(1,2,screenWidth,screenHeight,0,1);
				screens[15].setTitle(Platform.getText(98),null,0);
				// The winner line appears only once every slot has a score; until then a neutral
				// text is shown.
				if (filledSlots == slotCount) {
					screens[15].addItem(0,1,Platform.formatText(Platform.getText(99),new String[]{slotNames[bestSlot]}),-1,100);
				} else {
					screens[15].addItem(0,1,Platform.getText(101),-1,100);
				}
				String text = "";
				for (int i = 0; i < filledSlots; ++i) {
					if (i != 0) {
						text = text + "\\n";
					}
					text = text + slotNames[i] + ": " + formatScore(results[i][0]);
				}
				screens[15].addItem(1,1,text,-1,100);
				screens[15].setMark(-1,1);
				screens[15].setMark(1,0);
				break;
			}
			case 16: {
				screens[16] = new Dispatcher();
				screens[16].setArea(1,2,screenWidth,screenHeight,0,17);
				screens[16].setTitle(Platform.getText(139),null,0);
				if (results != null) {
					int total = 0;
					// Adds up the wins per slot that handleCommand counts each time a contest
					// finishes.
					for (int i = 0; i < results.length; ++i) {
						total += results[i][1];
					}
					screens[16].addItem(0,1,Platform.formatText(Platform.getText(140),new String[]{total + ""}),-1,100);
					String text = "";
					for (int i = 0; i < results.length; ++i) {
						if (i != 0) {
							text = text + "\\n";
						}
						text = text + slotNames[i] + ": " + results[i][1];
					}
					screens[16].addItem(1,1,text,-1,100);
				}
				break;
			}
			case 17: {
				screens[17] = new Dispatcher();
				screens[17].setArea(0,2,screenWidth,screenHeight,0,1);
				screens[17].setTitle(Platform.getText(141),null,0);
				screens[17].addItem(0,0,Platform.getText(142),65641,13);
				screens[17].addItem(1,0,Platform.getText(143),65648,16);
				screens[17].setMark(13,1);
				break;
			}
			case 19: {
				screens[19] = new Dispatcher();
				screens[19].setArea(0,2,screenWidth,screenHeight,0,1);
				screens[19].setTitle(Platform.getText(144),null,0);
				screens[19].addItem(0,0,Platform.getText(142),65641,4);
				screens[19].addItem(1,0,Platform.getText(145),65649,12);
				screens[19].setMark(13,1);
				break;
			}
			case 24: {
				if (!noExtras) {
					screens[24] = new Dispatcher();
					screens[24].setArea(1,1,screenWidth,screenHeight,0,2);
					screens[24].setTitle(Platform.getText(194),null,1);
					String text = "";
					for (int i = 0; i < 5; ++i) {
						// Each rank line starts with a separator, so the list begins on a new line
						// under the title.
						text = text + "\\n" + (i + 1) + ": " + formatScore(topScores[i]);
					}
					screens[24].addItem(0,1,text,-1,100);
				}
				break;
			}
			default:
				break;
		}
		// Every buildScreen call also offers the id to buildOverlay and clears the platform
		// commands.
		buildOverlay(idx);
		Platform.clearCommands();
	}


	/**
	 * Builds the panels whose text depends on the last result or the tutorial phase; loadProgress
	 * - 12 in the loader and explicit buildScreen calls both reach it.
	 */
	public final void buildOverlay(int idx) {
		int[] colorTags = new int[]{-1,65571,65572,65573};
		switch (idx) {
			case 5: {
				screens[5] = new Dispatcher();
				screens[5].setArea(2,1,screenWidth,screenHeight,1,1);
				screens[5].setTitle(Platform.getText(28),null,1);
				// Shows the selected position's name and its three best scores, which insertScore
				// has just updated.
				String text = Platform.formatText(Platform.getText(29),new String[]{Platform.getText(itemNameKeys[itemOrder[selectedIndex]]),formatScore(itemScores[selectedIndex][0]) + "",formatScore(itemScores[selectedIndex][1]) + "",formatScore(itemScores[selectedIndex][2]) + ""});
				screens[5].addItem(0,1,text,-1,100);
				return;
			}
			case 6: {
				screens[6] = new Dispatcher();
				screens[6].setArea(1, 4, screenWidth, screenHeight, 0, 2);
				// Three completed positions means the round is finished; with none completed, a
				// different title is used.
				if (countCompleted() == 3) {
					screens[6].setTitle(Platform.getText(200), null, 1);
					screens[6].addItem(0, 1, Platform.getText(202), -1, 100);
					screens[6].addItem(2, 1, Platform.getText(204), -1, 100);
				} else if (countCompleted() > 0) {
					screens[6].setTitle(Platform.getText(28), null, 1);
				} else if (countCompleted() == 0) {
					screens[6].setTitle(Platform.getText(148), null, 1);
				}
				// Shows today's running average from graphData row 24.
				screens[6].addItem(1, 1, Platform.formatText(Platform.getText(201), new String[]{formatScore(graphData[24][1]),""}), -1, 100);
				return;
			}
			case 7: {
				screens[7] = new Dispatcher();
				screens[7].setArea(1,1,screenWidth,screenHeight,0,2);
				screens[7].addItem(0,1,null,-1,100);
				return;
			}
			case 10: {
				screens[10] = new Dispatcher();
				screens[10].setArea(1, 4, screenWidth, screenHeight, 0, 0);
				screens[10].setTitle(Platform.getText(132), null, 0);
				screens[10].addItem(0, 1, (Platform.getText(133) + "\\n"), -1, 100);
				screens[10].addItem(1, 1, null, 65575, 100);
				screens[10].addItem(2, 1, ("\\n" + Platform.getText(134) + "\\n"), -1, 100);
				screens[10].addItem(3, 1, Platform.getText(135), -1, 100);
				return;
			}
			case 18: {
				screens[18] = new Dispatcher();
				screens[18].setArea(2,1,screenWidth,screenHeight,0,1);
				// One text per tutorial phase; with phase 3 the panel stays empty.
				if (phase == 0) {
					screens[18].addItem(0,1,Platform.getText(102),-1,100);
					return;
				}
				if (phase == 1) {
					screens[18].addItem(0,1,Platform.getText(103),-1,100);
					return;
				}
				if (phase == 2) {
					screens[18].addItem(0,1,Platform.getText(104),-1,100);
					return;
				}
				break;
			}
			case 20: {
				screens[20] = new Dispatcher();
				screens[20].setArea(2,1,screenWidth,screenHeight,0,1);
				if (variant == 2 && extrasEnabled) {
					screens[20].addItem(0, 1, Platform.formatText(Platform.getText(185), new String[]{attempts + ""}), -1, 100);
				}
				screens[20].setMark(2,0);
				screens[20].setMark(7,1);
				return;
			}
			case 21: {
				screens[21] = new Dispatcher();
				screens[21].setArea(1,1,screenWidth,screenHeight,0,2);
				screens[21].addItem(0,1,null,-1,100);
				return;
			}
			case 22: {
				screens[22] = new Dispatcher();
				screens[22].setArea(2,1,screenWidth,screenHeight,1,1);
				screens[22].addItem(0,1,Platform.getText(187),-1,100);
				screens[22].setMark(2,0);
				screens[22].setMark(7,1);
				return;
			}
			case 23: {
				screens[23] = new Dispatcher();
				screens[23].setArea(2,1,screenWidth,screenHeight,1,1);
				screens[23].addItem(0,1,Platform.getText(197),-1,100);
				screens[23].setMark(2,0);
				screens[23].setMark(7,1);
				return;
			}
			case 25: {
				screens[25] = new Dispatcher();
				screens[25].setArea(1,3,screenWidth,screenHeight,1,0);
				screens[25].setTitle(Platform.getText(203),null,1);
				screens[25].addItem(0,1," ",-1,100);
				screens[25].addItem(1,1,null,65661,100);
				screens[25].addItem(2,1,Platform.getText(204),-1,100);
				screens[25].setMark(105,0);
				screens[25].setMark(5,1);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Builds screens[9] for the current sceneId. Selecting an entry on screen 9 makes its command
	 * the new sceneId, so the root's commands 1, 2, 6 and 19 open sub-scenes. In scene 6, an item
	 * sends 7 + position, and that opens its hint. For example, position 4 sends 11, and scene 11
	 * shows the hint of item itemOrder[4] = 10.
	 */
	public static void buildSceneMenu() {
		screens[9] = new Dispatcher();
		if (sceneId == 0) {
			screens[9].setArea(0,4,screenWidth,screenHeight,0,0);
			screens[9].setTitle(Platform.getText(105),null,0);
			screens[9].addItem(0,0,Platform.getText(106),65639,1);
			screens[9].addItem(1,0,Platform.getText(107),65628,2);
			screens[9].addItem(2,0,Platform.getText(108),65641,6);
			screens[9].addItem(3,0,Platform.getText(109),65637,19);
			return;
		}
		if (sceneId == 1) {
			screens[9].setArea(1,1,screenWidth,screenHeight,0,0);
			screens[9].setTitle(Platform.getText(110),null,0);
			screens[9].addItem(0,1,Platform.getText(111),-1,100);
			return;
		}
		if (sceneId == 19) {
			screens[9].setArea(1,1,screenWidth,screenHeight,0,0);
			screens[9].setTitle(Platform.getText(112),null,0);
			screens[9].addItem(0,1,Platform.getText(113),-1,100);
			return;
		}
		if (sceneId == 3) {
			screens[9].setArea(1,1,screenWidth,screenHeight,0,2);
			screens[9].setTitle(Platform.getText(114),null,0);
			screens[9].addItem(0,1,Platform.getText(115),-1,100);
			return;
		}
		if (sceneId == 4) {
			screens[9].setArea(1,1,screenWidth,screenHeight,0,2);
			screens[9].setTitle(Platform.getText(116),null,0);
			screens[9].addItem(0,1,Platform.getText(117),-1,100);
			return;
		}
		if (sceneId == 5) {
			screens[9].setArea(1,1,screenWidth,screenHeight,0,2);
			screens[9].setTitle(Platform.getText(118),null,0);
			screens[9].addItem(0,1,Platform.getText(119),-1,100);
			return;
		}
		if (sceneId == 2) {
			screens[9].setArea(0,3,screenWidth,screenHeight,0,0);
			screens[9].setTitle(Platform.getText(120),null,0);
			screens[9].addItem(0,0,Platform.getText(21),65628,3);
			screens[9].addItem(1,0,Platform.getText(22),65629,4);
			screens[9].addItem(2,0,Platform.getText(96),65630,5);
			return;
		}
		if (sceneId == 6) {
			screens[9].setArea(0, 12, screenWidth, screenHeight, 0, 0);
			screens[9].setTitle(Platform.getText(121), null, 0);
			for (int i = 0; i < 12; ++i) {
				if (itemEnabled[itemOrder[i]] && (i <= maxUnlocked || allUnlocked)) {
					screens[9].addItem(i, 0, Platform.getText(itemNameKeys[itemOrder[i]]), 65625, 7 + i);
				}
			}
		} else if (sceneId >= 7 && sceneId <= 18) {
			int i = sceneId - 7;
			screens[9].setArea(1,1,screenWidth,screenHeight,0,6);
			screens[9].setTitle(Platform.getText(itemNameKeys[itemOrder[i]]),null,0);
			screens[9].addItem(0,1,Platform.getText(itemHintKeys[itemOrder[i]]),-1,100);
		}
	}


	// ---- Asset loading ----
	public final void loadAssets() {
		noExtras = false;
		extrasEnabled = (Platform.findResource(6) != null);
		barImage = Platform.loadImage(65659);
		seedRandom();
		language = -1;
		// Cases for a restored record: saved currentDay 8 with today 5 means a day in the future,
		// so the game resets. Saved 5 with today 7 moves to day 7 and starts a new round. Saved 5
		// with today 5 keeps the round in progress.
		if (!loadState()) {
			resetGame();
		} else if (currentDay != dayNumber(false)) {
			if (currentDay > dayNumber(false)) {
				resetGame();
			} else if (currentDay != dayNumber(false)) {
				currentDay = dayNumber(false);
				startRound();
			}
		}
		titleImages = new Image[3];
		titleImages[0] = Platform.loadImage(65538);
		titleImages[1] = Platform.loadImage(65539);
		titleImages[2] = Platform.loadImage(65540);
		Platform.setAudioEnabled(soundOn);
		// When resource 6's sibling resource 7 exists and no language is saved yet, one is picked
		// automatically and stored, which skips the selection menu.
		if (Platform.findResource(7) != null && language == -1) {
			language = Platform.pickLanguage();
			Platform.setLanguage(language);
			saveState();
		}
		if (language == -1) {
			changeState(0);
		} else {
			setupTable();
			changeState(1);
		}
		firstFrame = false;
	}

	// Day count since 2006, or relative to the start day when not absolute
	public static int dayNumber(boolean absolute) {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int days = 365 * (year - 2006) + (year - 2005) / 4;
		int month = calendar.get(Calendar.MONTH);
		for (int i = 0; i < month; ++i) {
			days += daysPerMonth[i];
		}
		if (month > 1 && year % 4 == 0) {
			++days;
		}
		days += calendar.get(Calendar.DATE);
		if (!absolute) {
			days -= startDay - 1;
		}
		return days;
	}


	// ---- State transitions ----
	public final void changeState(int newState) {
		switch (newState) {
			case 0: {
				// State 0 is the language menu built from the platform's menu items. Before the panels
				// exist it has a single command; afterwards it also has a title and a back
				// command.
				Platform.defineCommand(0,3,null,0);
				Platform.defineCommand(5,7,null,2);
				currentMenu = new Dispatcher();
				String[][] items = Platform.getMenuItems();
				currentMenu.setArea(0, items.length, screenWidth, screenHeight, 3, 8);
				for (int i = 0; i < items.length; ++i) {
					currentMenu.addItem(i,0,items[i][0],-1,100);
				}
				currentMenu.setMark(0,0);
				if (screens == null) {
					currentMenu.setMark(-1,1);
				} else {
					currentMenu.setTitle(Platform.getText(129), null, 1);
					currentMenu.setMark(5,1);
				}
				currentMenu.activate();
				break;
			}
			case 1: {
				Platform.clearCommands();
				// The help screen offers actions 2 and 7, which dispatchAction handles as sound on
				// or off and then moves to the splash.
				Platform.setCommand(2, 0);
				Platform.setCommand(7, 0);
				break;
			}
			case 2: {
				Platform.clearCommands();
				idleTime = 0;
				break;
			}
			case 4: {
				screens[screen].activate();
				screens[screen].refresh();
				break;
			}
			case 6: {
				// Coming from the splash, the loader starts at the main menu and drops the title
				// images, which are not drawn again.
				if (state == 2) {
					screen = 0;
					titleImages = null;
				}
				loadProgress = 0;
				// 12 image steps, plus 26 panel builds on the first load. If the images already
				// exist, progress starts at 12, so only the panel builds remain.
				loadTotal = 12;
				Platform.clearCommands();
				slotNames = new String[]{Platform.getText(92),Platform.getText(93),Platform.getText(94),Platform.getText(95)};
				statNames = new String[]{Platform.getText(156),Platform.getText(157),Platform.getText(155)};
				if (graphImages == null) {
					graphImages = new Image[12];
				} else {
					loadProgress = 12;
				}
				if (screens == null) {
					loadTotal += 26;
				}
				break;
			}
			case 7: {
				Platform.stopSound();
				Platform.clearCommands();
				// Only item ids 2, 7 and 10 create a game, the same ids itemEnabled allows.
				if (itemOrder[selectedIndex] == 2) {
					miniGame = new TargetGame(this);
					break;
				}
				if (itemOrder[selectedIndex] == 7) {
					miniGame = new ColorRowScreen(this);
					break;
				}
				if (itemOrder[selectedIndex] == 10) {
					RaceGame.difficulty = 3;
					miniGame = new RaceGame(this);
				}
				break;
			}
			case 8: {
				Platform.clearCommands();
				currentMenu = new Dispatcher();
				String[][] items = Platform.getMenuItems();
				currentMenu.setArea(1, 1, screenWidth, screenHeight, 0, 8);
				currentMenu.setTitle(Platform.getText(129), null, 1);
				currentMenu.addItem(0,1,Platform.formatText(Platform.getText(136),new String[]{items[language][0]}),-1,100);
				currentMenu.setMark(6,1);
				currentMenu.setMark(13,0);
				currentMenu.activate();
				break;
			}
			case 9: {
				if (extrasEnabled) {
					TutorialPanel.show(Platform.getText(186));
					Platform.clearCommands();
				}
				break;
			}
			default:
				break;
		}

		state = newState;
		pendingAction = -999;
		pendingValue = -999;
	}

	/**
	 * Each round makes three positions active, so a count of 3 means the round is finished.
	 */
	public static int countCompleted() {
		int count = 0;
		for (int i = 0; i < 12; ++i) {
			if (itemState[i] == 2) {
				++count;
			}
		}
		return count;
	}

	/**
	 * Interrupt handling. Reason 0, or reason 1 outside state 11, marks the game busy and asks a
	 * running mini-game to exit. Reason 1 in state 11, or any reason during a mini-game, queues
	 * key 7 as a type-0 event. Type-0 events clear busy again in update, provided postInput
	 * accepts them.
	 */
	public final void setState(int reason) {
		if (reason == 0 || reason == 1 && state != 11) {
			if (reason == 0) {
				Platform.stopSound();
			}
			busy = true;
			if (state == 7) {
				miniGame.menuRequested = true;
			}
		}
		if (reason == 1 && state == 11 || state == 7) {
			postInput(Canvas.KEY_NUM7, 0);
		}
	}


	/**
	 * Registers the platform's region table in one fixed sequence; it must run before the help
	 * state after a language is chosen.
	 */
	public static void setupTable() {
		Platform.defineCommand(0,3,null,0);
		Platform.defineCommand(1,2,null,0);
		Platform.defineCommand(2,4,null,0);
		Platform.defineCommand(3,5,null,1);
		Platform.defineCommand(4,6,null,1);
		Platform.defineCommand(5,7,null,2);
		Platform.defineCommand(6,8,null,3);
		Platform.defineCommand(7,9,null,2);
		Platform.defineCommand(8,10,null,4);
		Platform.defineCommand(11,172,null,2);
		Platform.defineCommand(9,11,null,2);
		Platform.defineCommand(104,154,null,0);
		Platform.defineCommand(12,154,null,0);
		Platform.defineCommand(10,12,null,2);
		Platform.defineCommand(13,37,null,2);
		Platform.defineCommand(103,153,null,2);
		Platform.defineCommand(105,198,null,0);
	}

	// Linear congruential generator, result in [0, bound)
	public final int nextRandom(int bound) {
		seed = -1644122275 * seed - 1644122275;
		return bound * (seed & 65535) >>> 16;
	}

	public final void seedRandom() {
		// Only the low 32 bits of the clock are kept, so the sequence differs on every launch.
		seed = (int)System.currentTimeMillis();
	}

	// ---- Main update ----
	public final void update(int dt) {
		frameTime = Math.max(1, dt);
		int t;
		// For example, frames of 4 ms make 4 and then 8, both of which return early; the third
		// makes 12 and runs with tickAmount 12.
		if ((t = frameTime + frameAccumulator) < 10) {
			frameAccumulator = t;
			return;
		}
		frameAccumulator = 0;
		tickAmount = Math.min(200, t);
		// Keeps frameTime at least as large as the batched tick, so timers driven by it count the
		// skipped frames too.
		frameTime = Math.max(frameTime, tickAmount);

		// Execute deferred input from the previous frame, then process this frame's work.
		if (pendingValue != -999) {
			int key = pendingAction;
			int type = pendingValue;
			pendingAction = -999;
			pendingValue = -999;
			dispatchAction(key, type);
			// A key event, or action 0, 1 or 5 of type 3, ends the busy period started by
			// setState.
			if (busy && (type == 0
				|| ((key == 0 || key == 1 || key == 5) && type == 3))) {
				busy = false;
			}
		}

		// The screen size is read every tick so that layouts follow any change of display size.
		screenWidth = Platform.getScreenWidth();
		screenHeight = Platform.getScreenHeight();

		if (firstFrame) {
			loadAssets();
		} else if (state != 10) {
			if (state == 11) {
				animClock += frameTime;
				panels[activePanel].tick(frameTime);
			} else if (extrasEnabled && state == 9) {
				if (TutorialPanel.tick(frameTime) != 0) {
					changeState(4);
				}
			} else if (state == 0 || state == 8) {
				currentMenu.tick(frameTime);
			} else if (state == 2) {
				idleTime += tickAmount;
				if (idleTime > 6000) {
					changeState(6);
				}
			} else if (state == 6) {
				// The loader does one step per frame: an image while progress is below 12, then
				// one panel build for each following step. When progress passes loadTotal it
				// switches to the panels.
				if (loadProgress < 12 && loadImageIds[loadProgress] != -1) {
					graphImages[loadProgress] = Platform.loadImage(loadImageIds[loadProgress]);
				} else if (loadProgress >= 12) {
					buildScreen(loadProgress - 12);
				}
				++loadProgress;
				if (loadProgress > loadTotal) {
					changeState(4);
				}
			} else if (state == 4) {
				animClock += frameTime;
				if (screen == 5 && newRecordTime > 0) {
					newRecordTime -= frameTime;
				}
				if (screen == 6 && cooldown > 0) {
					cooldown -= frameTime;
				}
				int[] cmd = screens[screen].tick(frameTime);
				if (cmd != null) {
					handleCommand(cmd);
				}
			} else if (state == 7) {
				// Mini-game state 4 means finished with a score, and state 7 means aborted.
				miniGame.update(tickAmount, frameTime);
				if (miniGame.state == 4) {
					if (pickMode == 1) {
						// Clears the forced pick once that position has been played, so later
						// rounds choose at random again.
						if (forcedPicks[selectedIndex % 3] == selectedIndex) {
							forcedPicks[selectedIndex % 3] = -1;
						}
						int result = recordScore(miniGame.score);
						screens[6].setMark(-1,1);
						screens[6].setMark(1,0);
						int rank;
						// Runs only when the round is finished. It walks up from the last rank,
						// moving lower scores down. For example, {500,400,300,0,0} and today's 350
						// become {500,400,350,300,0}, with the loop stopping at rank 1.
						for (rank = 4; countCompleted() == 3 && rank >= 0 && (graphData[24][1] > topScores[rank]); --rank) {
							if (rank < 4) {
								topScores[rank + 1] = topScores[rank];
							}
							topScores[rank] = graphData[24][1];
						}
						// The loop ran at least once only if today's average made the table, so
						// the high-score panel is rebuilt.
						if (rank != 4) {
							buildScreen(24);
						}
						screen = 6;
						saveState();
						if (result == 1) {
							playSound(65669, 1, 2);
						} else if (result == 2) {
							playSound(65665, 1, 2);
						}
					} else if (pickMode == 0) {
						insertScore(miniGame.score);
						buildScreen(5);
						screen = 5;
					} else if (pickMode == 2) {
						results[filledSlots][0] = miniGame.score;
						if (results[filledSlots][0] > results[bestSlot][0]) {
							bestSlot = filledSlots;
						}
						++filledSlots;
						buildScreen(15);
						screen = 15;
					}
					// Every result first goes through screen 25, whose returnScreen holds the
					// result screen chosen above.
					miniGame = null;
					screens[25].returnScreen = screen;
					screens[25].setMark(5,1);
					screen = 25;
					changeState(4);
					screens[screen].activate();
				} else if (miniGame.state == 7) {
					screens[25].returnScreen = 0;
					screens[25].setMark(5, 1);
					screen = 25;
					playSound(65662, -1, 1);
					changeState(4);
					screens[screen].activate();
					miniGame = null;
				}
			}
		}
		// Set only when a tick ran, so paint skips frames that were batched into the accumulator.
		needsPaint = true;
	}

	/**
	 * Acts on a panel's command. payload[0] == 1 means an entry was chosen, with its command in
	 * payload[1]; otherwise payload[1] is an action code handled per screen. If the screen changed
	 * while panels are shown, the new screen is activated and animClock restarts.
	 */
	public final void handleCommand(int[] payload) {
		int prev = screen;
		if (payload[0] == 1) {
			if (payload[1] == 101) {
				screen = 22;
			} else if (payload[1] == 115) {
				changeState(0);
			} else if (extrasEnabled && payload[1] == 105) {
				changeState(9);
			} else if (payload[1] == 103) {
			} else if (payload[1] == 104) {
				changeState(11);
			} else if (payload[1] >= 150 && payload[1] < 162) {
				selectedIndex = payload[1] - 150;
				boolean start = false;
				if (screen == 3) {
					if (itemState[selectedIndex] == 3) {
						pickMode = 1;
						start = true;
					}
				} else if (screen == 4) {
					if (itemState[selectedIndex] > 0 || allUnlocked) {
						pickMode = 0;
						start = true;
					}
				} else if (screen == 13) {
					// A new contest clears the previous scores and the leader, but keeps the win
					// counts in results[i][1].
					filledSlots = 0;
					bestSlot = 0;
					for (int i = 0; i < slotCount; ++i) {
						results[i][0] = 0;
					}
					if (itemState[selectedIndex] > 0 || allUnlocked) {
						pickMode = 2;
						start = true;
					}
				}
				if (start) {
					changeState(7);
				}
			} else if (payload[1] > 109 && payload[1] < 114) {
				screen = 17;
				slotCount = payload[1] - 109;
				results = new int[slotCount][2];
				buildScreen(16);
			} else if (screen == 0 && payload[1] == 1 && phase == 0) {
				buildScreen(18);
				phase = 1;
				screen = 18;
			} else if (screen == 9) {
				sceneId = payload[1];
				buildScreen(9);
				screens[screen].activate();
				screens[screen].refresh();
			} else if (payload[1] == 106) {
				beginTransition(20);
				Platform.stopSound();
				busy = false;
				setAudioLevel((Platform.getSoundMode() == 0), -1);
				beginTransition(40);
				buildScreen(8);
				beginTransition(70);
				if (Platform.getSoundMode() != 0) {
					playSound(65662,-1,1);
				}
				beginTransition(100);
				screens[screen].activate();
				screens[screen].setChosen(0);
			} else if (payload[1] == 107) {
				Platform.setAudioEnabled(!Platform.isAudioEnabled());
				soundOn = Platform.isAudioEnabled();
				saveState();
				buildScreen(8);
				screens[screen].activate();
				screens[screen].setChosen(1);
			} else if (payload[1] == 114) {
				hintsOn = !hintsOn;
				buildScreen(8);
				saveState();
				screens[screen].activate();
				screens[screen].setChosen(2);
			} else if (payload[1] == 6) {
				if (countCompleted() < 3) {
					screens[6].returnScreen = 3;
				} else {
					screens[6].returnScreen = 0;
				}
				screen = payload[1];
			} else if (payload[1] == 3 && countCompleted() == 3) {
				screens[6].returnScreen = 0;
				screen = 6;
			} else if (payload[1] != 100) {
				screen = payload[1];
			}
		} else {
			int action = payload[1];
			if (action == 1) {
				if (screen == 5) {
					newRecordTime = 0;
					screen = 19;
					playSound(65662,-1,1);
				} else if (screen == 7) {
					screen = 2;
					if (phase == 2) {
						buildScreen(18);
						screen = 18;
						phase = 3;
						saveState();
					} else {
						playSound(65662,-1,1);
					}
					screens[7].setMark(-1,0);
					screens[7].setMark(5,1);
				} else if (screen == 21) {
					screen = 2;
					playSound(65662,-1,1);
					screens[21].setMark(-1,0);
					screens[21].setMark(5,1);
				} else if (screen == 6) {
					if (phase == 1) {
						buildScreen(18);
						phase = 2;
						screen = 18;
					} else if (countCompleted() < 3) {
						screen = 3;
					} else {
						screen = 0;
						playSound(65662,-1,1);
					}
					screens[6].setMark(-1,0);
					screens[6].setMark(5,1);
				} else if (screen == 15) {
					// Starts the next contest entry until every slot is filled; then the best slot
					// gets a win and the totals screen is shown.
					if (filledSlots < slotCount) {
						changeState(7);
					} else {
						++results[bestSlot][1];
						buildScreen(16);
						playSound(65662,-1,1);
						screen = 17;
					}
				} else if (screen == 18) {
					// The tutorial's daily game starts at the first enabled position, which is 3
					// with the default tables.
					if (phase == 1) {
						selectedIndex = 0;
						pickMode = 1;
						while (!itemEnabled[itemOrder[selectedIndex]]) {
							++selectedIndex;
						}
						changeState(7);
					} else if (phase == 2) {
						screen = 7;
						screens[7].setMark(-1,1);
						screens[7].setMark(1,0);
					} else if (phase == 3) {
						screen = 21;
						screens[21].setMark(-1,1);
						screens[21].setMark(1,0);
					}
				}
			} else if (action == 2) {
				if (screen == 11) {
					Platform.clearCommands();
					// Confirming on screen 11 clears all progress and returns to screen 2.
					resetGame();
					screen = 2;
				} else if (screen == 22) {
					destroyed = true;
				} else if (screen == 23) {
					screen = 0;
				} else if (screen == 20) {
					screen = 7;
					screens[7].setMark(-1,1);
					screens[7].setMark(1,0);
					if (extrasEnabled && variant == 2) {
						changeState(9);
					}
				}
			} else if (action == 5) {
				// Back in the scene menu moves to the scene's returnScreen; elsewhere it goes to
				// the current panel's returnScreen.
				if (screen == 9 && sceneId != 0) {
					sceneId = screens[screen].returnScreen;
					buildScreen(9);
					screens[screen].activate();
				} else if (screen == 25) {
					screen = screens[25].returnScreen;
					screens[25].returnScreen = 0;
				} else {
					screen = screens[screen].returnScreen;
				}
			} else if (action == 6) {
				if (screen == 25) {
					destroyed = true;
				}
				screen = 22;
			} else if (action == 7) {
				if (screen == 11) {
					screen = 2;
				} else if (screen == 22) {
					screen = 0;
				} else if (screen == 23) {
					screen = 17;
				} else if (screen == 20) {
					screen = 7;
					screens[7].setMark(-1, 1);
					screens[7].setMark(1, 0);
				}
			} else if (action == 13) {
				if (screen == 17) {
					screen = 23;
				} else {
					screen = 0;
				}
			} else if (action == 105) {
				// On screen 25 this either ends the app (returnScreen 101) or returns to the saved
				// screen. In both cases it then requests the Download-URL app property with the
				// language appended.
				if (screen == 25) {
					if (screens[25].returnScreen == 101) {
						destroyed = true;
					} else {
						screen = screens[25].returnScreen;
						screens[25].returnScreen = 0;
						screens[25].setMark(5,1);
					}
					String uri = getAppProperty("Download-URL");
					GameMidlet.requestUrl(uri + "&lng=" + Platform.getLanguage());
				}
			}
		}
		if (state == 4 && screen != prev) {
			screens[screen].activate();
			screens[screen].refresh();
			animClock = 0;
		}
	}

	/**
	 * Piecewise linear map: 0..1000 maps to 0..3000, 1000..7000 to 3000..9000, and beyond that a
	 * quarter slope from 9000. For example, 4000 gives 6000 and 15000 gives 11000.
	 */
	public static int scaleValue(int time) {
		int out;
		if (time > 7000) {
			out = 9000 + (time - 7000) * 2000 / 8000;
		} else if (time > 1000) {
			out = 3000 + (time - 1000) * 6000 / 6000;
		} else {
			out = time * 3000 / 1000;
		}
		return out;
	}

	/**
	 * Records a daily-round score. It updates the group weight and today's running average, and
	 * marks the position completed. When the round is finished it counts an attempt and may unlock
	 * a position, then rebuilds the affected panels behind a progress bar. Returns 0, 1 for a
	 * finished round, or 2 for a round that also unlocked a position.
	 */
	public final int recordScore(int score) {
		int result = 0;
		int group = selectedIndex % 3;
		// For example, weight 9000 and score 500 give 7200 + 500 = 7700.
		weights[group] = weights[group] * 4 / 5 + score;
		// Weighted running average over today's plays, each play weighted by (count + 20) / 20.
		// For example, a first score of 1000 gives 1050; a second of 2000 gives (1050 + 2200) / 2
		// = 1625.
		int total = graphData[24][1] * graphData[24][2];
		++graphData[24][2];
		total += (graphData[24][2] + 20) * score / 20;
		graphData[24][1] = total / graphData[24][2];
		itemState[selectedIndex] = 2;
		cooldown = 0;
		if (countCompleted() == 3) {
			++attempts;
			// With the default tables, nextUnlockIndex() is -1 once positions up to 5 are
			// unlocked, so every finished round returns 1.
			if (nextUnlockIndex() != -1 && attempts == unlockSteps[nextUnlockIndex()]) {
				maxUnlocked = nextUnlockIndex();
				// The new position goes to its own group and is forced into that group's next
				// round.
				forcedPicks[maxUnlocked % 3] = maxUnlocked;
				itemState[maxUnlocked] = 1;
				cooldown = 3000;
				result = 2;
			} else {
				result = 1;
			}
		}
		beginTransition(10);
		buildScreen(12);
		beginTransition(30);
		buildScreen(3);
		beginTransition(50);
		buildScreen(4);
		beginTransition(70);
		buildScreen(13);
		beginTransition(90);
		buildScreen(6);
		return result;
	}

	/**
	 * Finds the first position after maxUnlocked whose item is enabled, or -1 when there is none.
	 * For example, maxUnlocked 5 runs on to 12 and gives -1.
	 */
	public static int nextUnlockIndex() {
		int next = maxUnlocked;
		++next;
		for (; next < 12 && !itemEnabled[itemOrder[next]]; ++next) {
		}
		if (next >= 12 || !itemEnabled[itemOrder[next - 1]]) {
			next = -1;
		}
		return next;
	}

	/**
	 * Inserts a practice score into the selected position's descending top three. For example,
	 * {900,500,0} with 600 ends with g = 1 as {900,600,500}. g == 0 means a new best; g == 3 means
	 * the score did not place.
	 */
	public final void insertScore(int score) {
		int g = 3;
		for (; g > 0 && (score > itemScores[selectedIndex][g - 1]); --g) {
			if (g < 3) {
				itemScores[selectedIndex][g] = itemScores[selectedIndex][g - 1];
			}
			itemScores[selectedIndex][g - 1] = score;
		}
		boolean newRecord = false;
		if (g == 0) {
			// The message and sound are shown only when a previous best existed, which now sits in
			// slot 1.
			if (itemScores[selectedIndex][1] > 0) {
				newRecordTime = 3000;
				newRecord = true;
			}
			buildScreen(12);
		}
		if (g < 3) {
			saveState();
		} else {
			newRecordTime = 0;
		}
		if (newRecord) {
			playSound(65664,1,2);
		}
	}

	// Queues input to be handled on the next update
	public final void postInput(int key, int type) {
		// Nothing is queued before the first state, during loading, or while the new-record message
		// or the unlock cooldown runs on its screen (5 or 6); event types 1 and 2 are always dropped.
		if (state != -1 && state != 6 && (newRecordTime <= 0 || screen != 5) && (cooldown <= 0 || screen != 6)) {
			if (type != 1 && type != 2) {
				pendingAction = key;
				pendingValue = type;
			}
		}
	}

	/**
	 * Routes one queued input by state. Type-0 events are key codes, mapped through
	 * Platform.mapKey; type-3 events are soft actions. Panels and mini-games receive the raw
	 * values.
	 */
	public final void dispatchAction(int action, int type) {
		int msg = 0;
		if (type == 0) {
			msg = Platform.mapKey(action);
		}
		switch (state) {
			case 0: {
				if (type == 3 && action == 5) {
					changeState(4);
					return;
				}
				if (type == 3 && action == 0 || type == 0 && msg == Canvas.KEY_NUM5) {
					// On first use, confirming sets up the language and goes to the help screen;
					// later, it asks through state 8 before the change takes effect.
					if (screens == null) {
						language = currentMenu.chosen;
						Platform.setLanguage(language);
						saveState();
						setupTable();
						changeState(1);
						return;
					}
					language = currentMenu.chosen;
					saveState();
					changeState(8);
					return;
				}
				if (type == 0 && (msg == Canvas.KEY_NUM2 || msg == Canvas.KEY_NUM8)) {
					currentMenu.handleKey(action, type);
					// Before the panels exist, moving the highlight switches the platform language at
					// once and rebuilds the menu marks.
					if (screens == null) {
						Platform.setLanguage(currentMenu.chosen);
						Platform.defineCommand(0,3,null,0);
						currentMenu.setMark(0,0);
						currentMenu.setMark(-1,1);
						currentMenu.activate();
						return;
					}
				}
				break;
			}
			case 1: {
				if (type == 3) {
					if (action == 2) {
						busy = false;
						setAudioLevel(true, -1);
						playSound(65662,-1,1);
					} else if (action == 7) {
						setAudioLevel(false, -1);
					}
					changeState(2);
					return;
				}
				break;
			}
			case 2: {
				if (type == 0) {
					// The first key shows the second splash image; the next key sets the timer
					// past 6000, so the following update starts loading.
					if (idleTime < 3000) {
						idleTime = 3001;
						return;
					}
					idleTime = 6001;
					return;
				}
				break;
			}
			case 4: {
				screens[screen].handleKey(action, type);
				return;
			}
			case 5: {
				return;
			}
			case 7: {
				miniGame.onKey(action, type);
				break;
			}
			case 8: {
				if (type == 3 && action == 13 || type == 0 && msg == Canvas.KEY_NUM5) {
					screen = 0;
					changeState(4);
					return;
				}
				if (type == 3 && action == 6) {
					screen = 22;
					changeState(4);
					return;
				}
				if (type == 0 && (msg == Canvas.KEY_NUM2 || msg == Canvas.KEY_NUM8)) {
					currentMenu.handleKey(action, type);
					return;
				}
				break;
			}
			case 9: {
				if (extrasEnabled) {
					TutorialPanel.handleKey(action, type);
					return;
				}
				break;
			}
			case 10: {
				return;
			}
			case 11: {
				return;
			}
			default:
				break;
		}
	}

	/**
	 * Enabled gives level 5 and disabled gives 0; any requestedVolume other than -1 replaces that.
	 */
	public static void setAudioLevel(boolean enabled, int requestedVolume) {
		int level = enabled ? 5 : 0;
		if (requestedVolume != -1) {
			level = requestedVolume;
		}
		Platform.applyVolume(level);
		Platform.applyMode(level);
	}

	// ---- Paint ----
	public final void paint(Graphics g) {
		if (redrawRequested) {
			drawProgress(g);
			redrawRequested = false;
			return;
		}
		if (!needsPaint) {
			return;
		}
		g.setColor(16777215);
		g.fillRect(0, 0, screenWidth, screenHeight);

		if (state == 0) {
			currentMenu.draw(g, 0, 0);
		} else if (state == 1) {
			drawHelp(g);
		} else if (state == 2) {
			drawSplash(g);
		} else if (state == 4) {
			Dispatcher.drawBackground(g, 0, 0, screenWidth, screenHeight, 16083713, 16099408, 4);
			screens[screen].draw(g, 0, 0);
			if (screen == 7) {
				drawGraph(g);
			}
			if (screen == 21) {
				drawPieChart(g);
			}
			if (screen == 5 && newRecordTime > 0) {
				drawMessage(g, Platform.getText(66), newRecordTime);
			}
		} else if (state == 6) {
			drawProgress(g);
		} else if (state == 7) {
			g.setColor(16777138);
			g.fillRect(0, 0, screenWidth, screenHeight);
			miniGame.draw(g);
		} else if (state == 8) {
			Dispatcher.drawBackground(g, 0, 0, screenWidth, screenHeight, 16083713, 16099408, 4);
			currentMenu.draw(g, 0, 0);
		} else if (state == 9) {
			if (extrasEnabled) {
				Dispatcher.drawBackground(g, 0, 0, screenWidth, screenHeight, 16083713, 16099408, 4);
				TutorialPanel.draw(g);
			}
		}
		if (allUnlocked) {
			g.setColor(16711680);
			g.drawRect(0,0,screenWidth-1,screenHeight-1);
		}
		needsPaint = false;
	}

	// Centered blinking message box, shrinking the font until lines fit
	public final void drawMessage(Graphics g, String text, int time) {
		Font font = this.largeFont;
		String[] lines = Dispatcher.wrapText(text,font,screenWidth - 8);
		boolean fits = true;
		for (int i = 0; i < lines.length; ++i) {
			if (font.stringWidth(lines[i]) > screenWidth - 8) {
				font = mediumFont;
				fits = false;
			}
		}
		if (!fits) {
			lines = Dispatcher.wrapText(text,font,screenWidth - 8);
			for (int i = 0; i < lines.length; ++i) {
				if (font.stringWidth(lines[i]) > screenWidth - 8) {
					font = smallFont;
				}
			}
		}
		int msgTop = (screenHeight - lines.length * (font.getHeight() + 2)) / 2;
		g.setColor(16776960);
		g.setFont(font);
		g.fillRect(2,msgTop - 4,screenWidth - 4,lines.length * (font.getHeight() + 2) + 6);
		g.setColor(3244032);
		if (time % 1000 > 500) {
			g.setColor(5164032);
		}
		for (int i = 0; i < lines.length; ++i) {
			g.drawString(lines[i],screenWidth / 2,msgTop + i * (font.getHeight() + 2),Graphics.HCENTER | Graphics.TOP);
		}
	}


	/**
	 * Recomputes the legend layout only when a percentage changed. The labels are wrapped, and the
	 * block is centred on its widest label, falling back to 6 px when it does not fit.
	 */
	private void updateStatBars(int[] percents, int labelMaxWidth) {
		boolean unchanged = true;
		for (int i = 0; i < 3; ++i) {
			if (lastPercents[i] != percents[i]) {
				unchanged = false;
			}
			lastPercents[i] = percents[i];
		}
		if (unchanged) {
			return;
		}
		int widest = 0;
		for (int i = 0; i < 3; ++i) {
			String s = statNames[i] + " " + percents[i] + "%";
			widest = Math.max(mediumFont.stringWidth(s),widest);
			wrappedLabels[i] = Dispatcher.wrapText(s,mediumFont,screenWidth - labelMaxWidth);
		}
		if (widest < screenWidth - labelMaxWidth) {
			barLeft = (screenWidth - labelMaxWidth - widest) >> 1;
		} else {
			barLeft = 6;
		}
	}


	/**
	 * Draws the group weights as a rotating two-layer pie chart with an animated sprite above it
	 * and a legend below. The dark layer is drawn 6 px lower first, so the light layer on top
	 * looks raised.
	 */
	public final void drawPieChart(Graphics g) {
		Font font = this.mediumFont;
		g.setFont(font);
		Dispatcher.drawBackground(g, 0, 0, screenWidth, screenHeight, 16083713, 16099408, 4);

		// The low 13 bits of the clock (0..8191 ms) map to 0..359 degrees, one turn about every
		// 8.2 s; 4096 gives 180.
		int rotation = ((int)System.currentTimeMillis() & 8191) * 360 >> 13;
		int box = Math.min(screenHeight,screenWidth) / 11;

		int rowHeight = Math.max(Math.min(screenHeight,screenWidth) / 10 + 1, font.getHeight());
		int legendHeight = rowHeight * 3;

		int total = weights[0] + weights[1] + weights[2];
		int[] sweep = new int[3];
		// Each slice is at least 10 degrees; group 0 takes the rest. For example, equal weights
		// give 120 degrees each, with percentages 33, 33 and 34.
		sweep[2] = weights[2] * 360 / total;
		sweep[2] = Math.max(10,sweep[2]);
		sweep[1] = weights[1] * 360 / total;
		sweep[1] = Math.max(10,sweep[1]);
		sweep[0] = 360 - sweep[1] - sweep[2];
		sweep[0] = Math.max(10,sweep[0]);

		int[] percents = new int[3];
		percents[2] = weights[2] * 100 / total;
		percents[1] = weights[1] * 100 / total;
		percents[0] = 100 - percents[2] - percents[1];
		updateStatBars(percents,rowHeight + 1);

		Image image = graphImages[6];
		int frameWidth = image.getWidth() / 2;
		int imageHeight = image.getHeight();
		int imageX = (screenWidth - frameWidth >> 1) - 4;
		// The image is a two-frame strip; the clip shows one half, switching every 250 ms of
		// animClock.
		int frame = (animClock % 500 < 250) ? 1 : 0;
		g.setClip(imageX,8,frameWidth,imageHeight);
		g.drawImage(image,imageX - frame * frameWidth,8,Graphics.LEFT | Graphics.TOP);
		g.setClip(0,0,screenWidth,screenHeight);

		int pieTop = 8 + imageHeight;
		int pieArea = screenHeight - pieTop - legendHeight - Platform.getSoftKeyHeight();
		int radiusX = Math.min(pieArea * 20 / 9 >> 1,screenWidth / 3);
		int radiusY = 9 * radiusX / 20;
		int pieLeft = (screenWidth >> 1) - radiusX;
		int start = 0;
		for (int v = 0; v < 3; ++v) {
			g.setColor(darkColors[v]);
			g.fillArc(pieLeft,pieTop + (pieArea >> 1) + 6 - radiusY,2 * radiusX,2 * radiusY,(start + rotation) % 360,sweep[v]);
			start += sweep[v];
		}
		start = 0;
		for (int v = 0; v < 3; ++v) {
			g.setColor(lightColors[v]);
			g.fillArc(pieLeft,pieTop + (pieArea >> 1) - radiusY,2 * radiusX,2 * radiusY,(start + rotation) % 360,sweep[v]);
			start += sweep[v];
		}
		// Labels.
		int rowY = pieTop + pieArea;
		int rowX = barLeft;
		for (int i = 0; i < 3; ++i) {
			g.setColor(darkColors[i]);
			g.drawRect(rowX,rowY + 1,box,box);
			g.setColor(lightColors[i]);
			g.fillRect(rowX + 1,rowY + 2,box - 1,box - 1);
			g.setColor(0);
			// A label wrapped onto several lines shows one line at a time, cycling through them
			// every 4096 ms.
			int line = ((int)System.currentTimeMillis() & 4095) * wrappedLabels[i].length >> 12;
			g.drawString(wrappedLabels[i][line],rowX + rowHeight + 4,rowY + box,Graphics.LEFT | Graphics.BASELINE);
			rowY += rowHeight;
		}
	}

	/**
	 * Draws the daily-average history as a bar chart, with today's column placed three from the
	 * right. A value of 12000 fills the full height, so the axis labels 40, 80 and 120 are values
	 * divided by 100. Today's bar grows and then shows a cycling, outlined label.
	 */
	public final void drawGraph(Graphics g) {
		Dispatcher.drawBackground(g, 0, 0, screenWidth, screenHeight, 16083713, 16099408, 4);

		Font f = this.smallFont;
		g.setFont(f);
		// Determine how much space.
		int usable = screenWidth - 4;
		int plotWidth = usable - f.stringWidth("100");
		int columnWidth = graphImages[3].getWidth() + 2;
		int columns = plotWidth / (graphImages[3].getWidth() + 2);
		// Narrow screens get one extra column; the 25 graph rows cap the count.
		if (columns < 8) {
			columns++;
		}
		columns = Math.min(columns, 25);

		int top = 3 * f.getHeight() / 2;
		int bottom = screenHeight - Platform.getSoftKeyHeight() - graphImages[3].getHeight();
		int axisX = 2 + f.stringWidth("100");
		g.setColor(16777215);
		g.fillRect(axisX + columnWidth / 2, top, 2, bottom - top);
		g.fillRect(axisX + columnWidth / 2, bottom - 2, axisX + columnWidth / 2 + (columns - 1) * columnWidth - (axisX + columnWidth / 2), 2);

		for (int j = 0; j < 7; ++j) {
			g.drawLine(axisX + columnWidth / 2 - 2, top + j * (bottom - top) / 6, axisX + columnWidth / 2 + 2, top + j * (bottom - top) / 6);
		}
		// Y-axis labels.
		g.setColor(0);
		g.drawString("80",axisX + columnWidth / 2 - 2,top + 1 * (bottom - top) / 3,Graphics.TOP | Graphics.RIGHT);
		g.drawString("40",axisX + columnWidth / 2 - 2,top + 2 * (bottom - top) / 3,Graphics.TOP | Graphics.RIGHT);
		g.drawString("120",axisX + columnWidth / 2 - 2,top + 2,Graphics.TOP | Graphics.RIGHT);

		g.drawString(Platform.getText(152),axisX + columnWidth / 2,top - f.getHeight(),Graphics.TOP | Graphics.HCENTER);
		// For example, today on day 30 with 10 columns gives firstDay 23, so today lands in column
		// 7; rows with column 0 or less are skipped.
		int firstDay = Math.max(0,graphData[24][0] - (columns - 3));

		for (int l = 0; l < 25; ++l) {
			int column = graphData[l][0] - firstDay;
			if (column > 0 && column < columns) {
				// A past day left with image 0 (no plays) gets the default image 4; column 2 of
				// other past days keeps its play count as the image index.
				if (graphData[l][2] == 0 && l != 24) {
					graphData[l][2] = 4;
				}
				g.drawImage(graphImages[graphData[l][2]],axisX + column * columnWidth,bottom,Graphics.TOP | Graphics.HCENTER);
			}
			if (column > 0) {
				int barX = axisX + column * columnWidth;
				int barTop = Math.max(top,bottom - 2 - graphData[l][1] * (bottom - top - 4) / 12000);
				g.setColor(6042623);
				if (l == 24) {
					// Today's bar grows, then its label is shown
					int growTime = 3000 * graphData[l][1] / 12000;
					g.setColor(9288716);
					if (animClock > growTime + 500 && animClock < 10000) {
						animClock = 10001;
					}
					if (animClock > 10000) {
						Font labelFont = this.mediumFont;
						String[] lines = Dispatcher.wrapText(
							Platform.getText(130) + ": " + graphData[l][0] + "\\n" + Platform.getText(131) + ": " + (graphData[l][1] / 100),
							labelFont,
							screenWidth - (barX - columnWidth / 3));
						int line = (animClock - 10000) / 1000 % lines.length;
						int textX = Math.min(barX - columnWidth / 3, screenWidth - labelFont.stringWidth(lines[line]));
						g.setColor(0);
						g.drawString(lines[line],textX + 1,barTop - labelFont.getHeight(),Graphics.TOP | Graphics.LEFT);
						g.drawString(lines[line],textX - 1,barTop - labelFont.getHeight(),Graphics.TOP | Graphics.LEFT);
						g.drawString(lines[line],textX,barTop - labelFont.getHeight() + 1,Graphics.TOP | Graphics.LEFT);
						g.drawString(lines[line],textX,barTop - labelFont.getHeight() - 1,Graphics.TOP | Graphics.LEFT);
						g.setColor(9288716);
						g.drawString(lines[line],textX,barTop - labelFont.getHeight(),Graphics.TOP | Graphics.LEFT);
					} else if (animClock < growTime) {
						int fullHeight = graphData[l][1] * (bottom - top - 4) / 12000;
						barTop = bottom - 2 - fullHeight * animClock / growTime;
					}
				}
				g.fillRect(barX - columnWidth / 3,barTop,2 * columnWidth / 3,bottom - 2 - barTop);
				g.setColor(0);
				g.drawRect(barX - columnWidth / 3,barTop,2 * columnWidth / 3,bottom - 2 - barTop);
			}
		}
		// Columns right of today get placeholder image 0 for the days to come.
		for (int l = graphData[24][0] + 1 - firstDay; l < columns; ++l) {
			if (l > 0 && l < columns) {
				g.drawImage(graphImages[0], axisX + l * columnWidth, bottom, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	// ---- Transitions ----
	public final void beginTransition(int percent) {
		redrawRequested = true;
		if (loadTotal == 0) {
			loadTotal = 100;
		}
		loadProgress = percent * loadTotal / 100;
		Platform.clearCommands();
		Platform.refreshScreen();
	}


	/**
	 * During the first load and in state 6 it draws a plain black-and-white bar; otherwise a bar
	 * of image segments over the panel background. The + 1 in the divisor avoids dividing by zero.
	 */
	public static void drawProgress(Graphics g) {
		if (firstFrame || state == 6) {
			g.setColor(16777215);
			g.fillRect(0,0,screenWidth,screenHeight);
		} else {
			Dispatcher.drawBackground(g, 0, 0, screenWidth, screenHeight, 16083713, 16099408, 4);
		}
		int percent = 100 * loadProgress / (loadTotal + 1);
		if (!firstFrame && state != 6) {
			int step = barImage.getWidth() / 2 + 4;
			int count = (screenWidth - 4) / step;
			// For example, width 176 and a 20 px image give step 14 and 12 segments; 50 % shows
			// segments 0..7 with the image's second half.
			int filled = percent * count / 100 + 1;
			int left = (screenWidth - count * step) / 2;
			for (int j = 0; j < count; ++j) {
				g.setClip(left + 2 + j * step,0,barImage.getWidth() / 2,screenHeight);
				if (j > filled) {
					g.drawImage(barImage,left + 2 + j * step,3 * screenHeight / 4,Graphics.LEFT | Graphics.TOP);
				} else {
					g.drawImage(barImage,left + 2 + j * step - barImage.getWidth() / 2,3 * screenHeight / 4,Graphics.LEFT | Graphics.TOP);
				}
			}
			g.setClip(0,0,screenWidth,screenHeight);
			return;
		}
		int barWidth = 4 * screenWidth / 5;
		int fill = barWidth * percent / 100;
		g.setColor(0);
		g.fillRect((screenWidth - barWidth) / 2 - 1,3 * screenHeight / 4 + 2, barWidth + 2, 10);
		g.setColor(16777215);
		g.fillRect((screenWidth - barWidth) / 2,3 * screenHeight / 4 + 3, fill, 8);
	}

	// ---- Splash / help ----
	public final void drawSplash(Graphics g) {
		if (idleTime < 3000) {
			g.drawImage(titleImages[0],screenWidth / 2,screenHeight / 2,Graphics.HCENTER | Graphics.VCENTER);
			return;
		}
		if (titleImages[1] != null) {
			g.drawImage(titleImages[1],screenWidth / 2,screenHeight / 2,Graphics.HCENTER | Graphics.VCENTER);
			return;
		}
		Font font = this.largeFont;
		g.setFont(font);
		g.setColor(0);
		String[] lines = Dispatcher.wrapText(Platform.getText(16),font,screenWidth - 4);
		int lineHeight = font.getHeight() + 4;
		int h = lines.length * lineHeight;
		for (int i = 0; i < lines.length; ++i) {
			g.drawString(lines[i],screenWidth / 2,(screenHeight - h) / 2 + i * lineHeight,Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Centres the title image and the wrapped help text as one block. The image is left out once
	 * the loader has set titleImages to null.
	 */
	public final void drawHelp(Graphics g) {
		Font font = this.mediumFont;
		g.setFont(font);
		g.setColor(0);
		String[] lines = Dispatcher.wrapText(Platform.getText(33),font,screenWidth - 4);
		int lineHeight = font.getHeight() + 4;
		int h = lines.length * lineHeight;
		int imageHeight = 0;
		if (titleImages != null && titleImages[2] != null) {
			imageHeight = titleImages[2].getHeight() + 4;
		}
		h = h + imageHeight;
		if (titleImages != null && titleImages[2] != null) {
			g.drawImage(titleImages[2],screenWidth / 2,(screenHeight - h) / 2,Graphics.HCENTER | Graphics.TOP);
		}
		for (int i = 0; i < lines.length; ++i) {
			g.drawString(lines[i],screenWidth / 2,(screenHeight - h) / 2 + imageHeight + i * lineHeight,Graphics.HCENTER | Graphics.TOP);
		}
	}

	// ---- Utils ----

	// Formats a score given in hundredths, e.g. 1234 -> "12.34 <unit>"
	public static String formatScore(int score) {
		int cents = score % 100;
		String centsText = score % 100 < 10 ? "0" + cents : Integer.toString(cents);
		String text = score / 100 + "." + centsText + " " + Platform.getText(152);
		return text;
	}

	/**
	 * Does nothing while busy; mode 2 plays a sound effect and any other mode music.
	 */
	public final void playSound(int soundId, int loops, int mode) {
		if (busy) return;
		if (mode == 2) {
			Platform.playEffect(soundId, loops);
			return;
		}
		Platform.playMusic(soundId, loops);
	}

}
