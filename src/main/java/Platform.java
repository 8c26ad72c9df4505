/*
 * The game's own layer over MIDP, all static: the game's Canvas, which hands paints, keys and soft
 * commands to the MIDlet; the text table of the chosen language; soft commands; key mapping;
 * resources, records and sound. Resource n is the file /res/n: a PNG for a picture, a WAV for a
 * sound.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class Platform extends Canvas implements CommandListener {
	/**
	 * The languages, each {name, code}; the texts of a language are in /code.txt, one "key=text"
	 * a line.
	 */
	private static final String[][] languages = new String[][]{{"English", "en"}};
	private static int language = 0;
	private static Hashtable texts = new Hashtable();

	private static GameMidlet midlet;
	private static Platform canvas;
	/**
	 * 0 paused, 1 resumed, 2 running; no repaint is asked for while paused.
	 */
	private static int mode = 0;
	private static long frameEnd = 0;

	/**
	 * Soft commands by id, as defineCommand registered them. The defineCommand type picks the MIDP
	 * command type, which the device uses to place the command on a soft key.
	 */
	private static Command[] commands = new Command[106];
	private static Vector shown = new Vector();
	private static final int[] commandTypes = new int[]{Command.OK, Command.SCREEN, Command.BACK, Command.EXIT, Command.CANCEL};

	private static Player player;
	private static int soundMode = 0;
	private static int volume = 5;
	private static boolean audioEnabled = true;

	private Platform() {
		setCommandListener(this);
	}

	public static void init(GameMidlet game) {
		midlet = game;
		canvas = new Platform();
	}

	// ---- Canvas ----
	public final void paint(Graphics g) {
		GameMidlet.getInstance().paint(g);
	}

	public final void keyPressed(int keyCode) {
		midlet.postInput(keyCode, 0);
	}

	public final void keyReleased(int keyCode) {
		midlet.postInput(keyCode, 1);
	}

	public final void keyRepeated(int keyCode) {
		midlet.postInput(keyCode, 2);
	}

	public final void commandAction(Command c, Displayable d) {
		for (int id = 0; id < commands.length; ++id) {
			if (commands[id] == c) {
				midlet.postInput(id, 3);
				return;
			}
		}
	}

	// ---- Frame loop ----
	public static void load() {
		setLanguage(pickLanguage());
	}

	public static void begin(boolean first) {
		if (first) {
			GameMidlet.showScreen(canvas);
		}
	}

	public static void setMode(int newMode) {
		mode = newMode;
	}

	public static void refresh() {
		if (mode != 0) {
			canvas.repaint();
		}
	}

	/**
	 * Paints the frame now and holds it to at least 20 ms, as a phone's screen does: the emulator
	 * paints in well under a millisecond, and the loop counts each frame as at least 1 ms, so the
	 * game's clock would run far ahead of the real one.
	 */
	public static void flush() {
		canvas.serviceRepaints();
		long wait = frameEnd + 20 - System.currentTimeMillis();
		try {
			if (wait > 0) {
				Thread.sleep(wait);
			}
		} catch (InterruptedException e) {
		}
		frameEnd = System.currentTimeMillis();
	}

	public static void refreshScreen() {
		refresh();
		canvas.serviceRepaints();
	}

	public static void pause() {
		stopSound();
	}

	public static void halt() {
		stopSound();
	}

	public static void release() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	// ---- Texts ----
	public static String getText(int key) {
		return (String) texts.get(new Integer(key));
	}

	/**
	 * Puts args[n] in place of each {n}.
	 */
	public static String formatText(String text, String[] args) {
		StringBuffer out = new StringBuffer();
		int i = 0;
		int open;
		while ((open = text.indexOf('{', i)) != -1 && text.indexOf('}', open) != -1) {
			int close = text.indexOf('}', open);
			out.append(text.substring(i, open)).append(args[Integer.parseInt(text.substring(open + 1, close))]);
			i = close + 1;
		}
		return out.append(text.substring(i)).toString();
	}

	public static String[][] getMenuItems() {
		return languages;
	}

	public static void setLanguage(int index) {
		language = index;
		texts = new Hashtable();
		String table = "";
		try {
			table = new String(readAll(Platform.class.getResourceAsStream("/" + languages[index][1] + ".txt")), "UTF-8");
		} catch (Exception e) {
		}
		int start = 0;
		while (start < table.length()) {
			int end = table.indexOf('\n', start);
			if (end == -1) {
				end = table.length();
			}
			String line = table.substring(start, end);
			int eq = line.indexOf('=');
			if (eq > 0) {
				texts.put(Integer.valueOf(line.substring(0, eq)), line.substring(eq + 1).trim());
			}
			start = end + 1;
		}
	}

	public static int pickLanguage() {
		String locale = System.getProperty("microedition.locale");
		for (int i = 0; locale != null && i < languages.length; ++i) {
			if (locale.startsWith(languages[i][1])) {
				return i;
			}
		}
		return 0;
	}

	public static String getLanguage() {
		return languages[language][1];
	}

	// ---- Soft commands ----
	public static void defineCommand(int id, int textKey, Image image, int type) {
		commands[id] = new Command(getText(textKey), commandTypes[type], 1);
	}

	public static void setCommand(int id, int n) {
		canvas.addCommand(commands[id]);
		shown.addElement(commands[id]);
	}

	public static void clearCommands() {
		for (int i = 0; i < shown.size(); ++i) {
			canvas.removeCommand((Command) shown.elementAt(i));
		}
		shown.removeAllElements();
	}

	// ---- Keys and screen ----
	/**
	 * Digits, * and # keep their codes; the arrows and fire give the codes of 2, 8, 4, 6 and 5;
	 * any other key gives 0.
	 */
	public static int mapKey(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND) {
			return keyCode;
		}
		switch (canvas.getGameAction(keyCode)) {
			case UP:
				return KEY_NUM2;
			case DOWN:
				return KEY_NUM8;
			case LEFT:
				return KEY_NUM4;
			case RIGHT:
				return KEY_NUM6;
			case FIRE:
				return KEY_NUM5;
			default:
				return 0;
		}
	}

	public static int getScreenWidth() {
		return canvas.getWidth();
	}

	public static int getScreenHeight() {
		return canvas.getHeight();
	}

	/**
	 * The device shows the soft-key labels below the canvas, so the game keeps nothing free for
	 * them.
	 */
	public static int getSoftKeyHeight() {
		return 0;
	}

	// ---- Resources and records ----
	public static InputStream findResource(int n) {
		return Platform.class.getResourceAsStream("/res/" + n);
	}

	public static Image loadImage(int id) {
		try {
			return Image.createImage(findResource(id));
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] readAll(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			int b;
			while ((b = in.read()) != -1) {
				out.write(b);
			}
			in.close();
		} catch (Exception e) {
		}
		return out.toByteArray();
	}

	/**
	 * Keeps data as the single record of the store name.
	 */
	public static void writeRecord(String name, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static byte[] readRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	// ---- Sound ----
	/**
	 * Plays music while the sound mode is on; loops -1 repeats it without end.
	 */
	public static void playMusic(int soundId, int loops) {
		if (soundMode != 0) {
			play(soundId, loops);
		}
	}

	/**
	 * Plays a sound effect while audio is enabled.
	 */
	public static void playEffect(int soundId, int loops) {
		if (audioEnabled) {
			play(soundId, loops);
		}
	}

	private static void play(int soundId, int loops) {
		release();
		try {
			player = Manager.createPlayer(findResource(soundId), "audio/x-wav");
			player.realize();
			player.setLoopCount(loops);
			applyVolume(volume);
			player.start();
		} catch (Exception e) {
		}
	}

	public static void stopSound() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
		}
	}

	public static void applyVolume(int level) {
		volume = level;
		if (player != null && player.getControl("VolumeControl") != null) {
			((VolumeControl) player.getControl("VolumeControl")).setLevel(level * 20);
		}
	}

	public static void applyMode(int level) {
		soundMode = level;
		if (level == 0) {
			stopSound();
		}
	}

	public static int getSoundMode() {
		return soundMode;
	}

	public static void setAudioEnabled(boolean enabled) {
		audioEnabled = enabled;
	}

	public static boolean isAudioEnabled() {
		return audioEnabled;
	}

	public static void vibrate(int ms) {
		Display.getDisplay(midlet).vibrate(ms);
	}
}
