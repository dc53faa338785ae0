import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// The platform: strings, resources, record store, descriptor properties, screen, keys, soft-key commands and sound.
public final class Res {
	private static Hashtable strings;
	private static Hashtable properties;
	private static Hashtable commandTexts = new Hashtable();
	private static Hashtable commandLabels = new Hashtable();
	private static GameContext defaultFont;
	private static Player player;
	private static boolean active = true;
	private static int audioMode = 3;
	private static HighScores highScores;
	private static Settings settings;

	// Reads the lines "<id>=<text>" of a UTF-8 resource into a table by id.
	private static Hashtable loadTable(String name) {
		Hashtable table = new Hashtable();
		try {
			InputStreamReader reader = new InputStreamReader(Res.class.getResourceAsStream(name), "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			do {
				c = reader.read();
				if (c == '\n' || c == -1) {
					String text = line.toString();
					int split = text.indexOf('=');
					// Lines with no '=' or an empty id are skipped. A non-numeric id throws
					// NumberFormatException, which only IOException handling does not catch.
					if (split > 0) {
						table.put(Integer.valueOf(text.substring(0, split)), text.substring(split + 1));
					}
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			} while (c != -1);
			reader.close();
		} catch (IOException e) {
		}
		return table;
	}

	public static String getString(int id) {
		if (strings == null) {
			strings = loadTable("/res/strings.txt");
		}
		String text = (String) strings.get(new Integer(id));
		// A missing id gives "", never null.
		return text == null ? "" : text;
	}

	// Fills the placeholders {0}, {1}... of a text with the arguments.
	public static String format(String text, String[] args) {
		for (int i = 0; i < args.length; i++) {
			String key = "{" + i + "}";
			int at;
			// Every occurrence is replaced. Example: "{0} of {1}" with {"3", "5"} gives "3 of 5".
			while ((at = text.indexOf(key)) >= 0) {
				text = text.substring(0, at) + args[i] + text.substring(at + key.length());
			}
		}
		return text;
	}

	public static String getLinkText() {
		return getProperty(23);
	}

	public static String getLanguage() {
		String locale = System.getProperty("microedition.locale");
		// The first two characters of the locale: "en-US" gives "en".
		return locale == null ? "en" : locale.substring(0, 2);
	}

	public static int getWidth() {
		return MainCanvas.getInstance().getWidth();
	}

	public static int getHeight() {
		return MainCanvas.getInstance().getHeight();
	}

	// The height of the bar the soft-key labels are drawn in: the game's default font, the system's until it is set.
	public static int softKeyHeight() {
		// The font height plus 4 px of padding.
		return (defaultFont != null ? defaultFont.getHeight() : Font.getDefaultFont().getHeight()) + 4;
	}

	public static Image loadImage(int id) {
		InputStream in = Res.class.getResourceAsStream("/res/" + id + ".png");
		if (in == null) {
			return null;
		}
		try {
			return Image.createImage(in);
		} catch (IOException e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	public static byte[] loadBytes(int id) {
		InputStream in = Res.class.getResourceAsStream("/res/" + id);
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			int c;
			while ((c = in.read()) != -1) {
				out.write(c);
			}
			in.close();
		} catch (IOException e) {
		}
		// On a read error, the bytes read so far are returned.
		return out.toByteArray();
	}

	public static DataInputStream openStream(int id) {
		InputStream in = Res.class.getResourceAsStream("/res/" + id);
		return in == null ? null : new DataInputStream(in);
	}

	public static byte[] loadFontData(int id) {
		return loadBytes(id);
	}

	// The record store entry of that name (one record), or null.
	public static byte[] loadRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			// Only record 1 is used; record ids in a record store start at 1.
			byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
			store.closeRecordStore();
			return data;
		} catch (RecordStoreException e) {
			return null;
		}
	}

	// Saves the entry (mode: the record store's authorization mode); null deletes it.
	public static void saveRecord(String name, byte[] data, int mode) {
		try {
			if (data == null) {
				RecordStore.deleteRecordStore(name);
				return;
			}
			// Created if missing, with the given authorization mode and writable by others.
			RecordStore store = RecordStore.openRecordStore(name, true, mode, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

	// Descriptor property "DCP-<n>" (JAD or manifest), else the default of /res/properties.txt, else null.
	public static String getProperty(int n) {
		Engine midlet = Engine.getInstance();
		String value = midlet == null ? null : midlet.getAppProperty("DCP-" + n);
		if (value == null) {
			if (properties == null) {
				properties = loadTable("/res/properties.txt");
			}
			value = (String) properties.get(new Integer(n));
		}
		return value;
	}

	// Keypad digits as they are; the arrow and fire keys as 2, 4, 5, 6, 8; other keys 0.
	public static int mapKey(int keyCode) {
		// '0' to '9' are 48 to 57, so 50, 52, 53, 54 and 56 are the codes of keypad keys 2, 4, 5,
		// 6 and 8, which sit in the arrow positions.
		if (keyCode >= '0' && keyCode <= '9') {
			return keyCode;
		}
		switch (MainCanvas.getInstance().getGameAction(keyCode)) {
		case Canvas.UP:
			return 50;
		case Canvas.LEFT:
			return 52;
		case Canvas.FIRE:
			return 53;
		case Canvas.RIGHT:
			return 54;
		case Canvas.DOWN:
			return 56;
		}
		return 0;
	}

	// The zone of a pointer event (x << 16 | y): 1 the left soft key, 2 the right one, 0 elsewhere.
	public static int pointerZone(int event) {
		// The low 16 bits hold y and the high bits hold x.
		if ((event & 0xFFFF) < getHeight() - softKeyHeight()) {
			return 0;
		}
		return (event >> 16) < getWidth() / 2 ? 1 : 2;
	}

	public static void defineCommand(int id, int textId, Image image, int flags) {
		// Only the text id is kept; the image and flags are not used.
		commandTexts.put(new Integer(id), new Integer(textId));
	}

	// The label set for the command, else the text of its text id, or null for an unknown command.
	public static String getCommandLabel(int id) {
		String label = (String) commandLabels.get(new Integer(id));
		Integer textId = (Integer) commandTexts.get(new Integer(id));
		// A label set by setCommandLabel takes precedence over the text id.
		if (label == null && textId != null) {
			label = getString(textId.intValue());
		}
		return label;
	}

	public static void setCommandLabel(int id, String label) {
		commandLabels.put(new Integer(id), label);
	}

	// Sound art is missing: every id plays the silent placeholder.
	public static void playSound(int id, int loops) {
		if (!active || audioMode == 0) {
			return;
		}
		// Only one player exists; a new sound stops the previous one.
		stopAll();
		try {
			player = Manager.createPlayer(Res.class.getResourceAsStream("/res/silence.wav"), "audio/x-wav");
			// A loop count of 0 plays once.
			player.setLoopCount(loops == 0 ? 1 : loops);
			player.start();
		} catch (Exception e) {
			stopAll();
		}
	}

	public static void playTrack(int id, int loops) {
		playSound(id, loops);
	}

	public static void stopAll() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	// The sound level the options set (0 off), kept in the record "sound".
	public static int getAudioMode() {
		return audioMode;
	}

	// At start: the level last chosen, on for a first start.
	public static void loadAudioMode() {
		byte[] level = loadRecord("sound");
		// The level is the record's first byte.
		audioMode = level == null ? 3 : level[0];
	}

	public static void setVibration(int strength) {
		audioMode = strength;
		saveRecord("sound", new byte[] { (byte) strength }, 1);
		if (strength == 0) {
			stopAll();
		}
		// Example: strength 3 vibrates for 300 ms; 0 stops vibration.
		Display.getDisplay(Engine.getInstance()).vibrate(strength * 100);
	}

	// Sound plays only while the game is active (not hidden, not behind LinkMenu's screens).
	public static void setActive(boolean isActive) {
		active = isActive;
		if (!isActive) {
			stopAll();
		}
	}

	public static void clearCache() {
		// Only the strings are dropped; the properties stay loaded.
		strings = null;
	}

	public static void setDefaultFont(GameContext font) {
		defaultFont = font;
	}

	// No background art ships: menus draw their own box the width of the screen.
	public static Image getBackgroundImage() {
		return null;
	}

	public static int getBackgroundWidth() {
		return getWidth();
	}

	public static HighScores getHighScores() {
		if (highScores == null) {
			highScores = new HighScores();
		}
		return highScores;
	}

	public static Settings getSettings() {
		if (settings == null) {
			settings = new Settings();
		}
		return settings;
	}
}
