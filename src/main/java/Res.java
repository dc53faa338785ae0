import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

// SKELETON: signatures only, bodies to be written.
public final class Res {
	public static String getString(int id) { return null; }
	public static String format(String text, String[] args) { return text; }
	public static String getLinkText() { return null; }
	public static String getLanguage() { return "en"; }
	public static int getWidth() { return 176; }
	public static int getHeight() { return 208; }
	public static int softKeyHeight() { return 0; }
	public static Image loadImage(int id) { return null; }
	public static byte[] loadBytes(int id) { return null; }
	public static DataInputStream openStream(int id) { return null; }
	public static byte[] loadFontData(int id) { return null; }
	public static byte[] loadRecord(String name) { return null; }
	public static void saveRecord(String name, byte[] data, int mode) { }
	public static String getProperty(int n) { return null; }
	public static int mapKey(int keyCode) { return 0; }
	public static int pointerZone(int event) { return 0; }
	public static void defineCommand(int id, int textId, Image image, int flags) { }
	public static String getCommandLabel(int id) { return null; }
	public static void setCommandLabel(int id, String label) { }
	public static void playSound(int id, int loops) { }
	public static void playTrack(int id, int loops) { }
	public static void stopAll() { }
	public static int getAudioMode() { return 0; }
	public static void setVibration(int strength) { }
	public static void setActive(boolean active) { }
	public static void clearCache() { }
	public static void setDefaultFont(GameContext font) { }
	public static Image getBackgroundImage() { return null; }
	public static int getBackgroundWidth() { return 0; }
	public static HighScores getHighScores() { return null; }
	public static Settings getSettings() { return null; }
}
