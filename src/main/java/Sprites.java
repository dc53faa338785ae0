import javax.microedition.lcdui.Image;

// SKELETON: signatures only, bodies to be written.
public final class Sprites {
	public static void init() { }
	public static int pendingCount() { return 0; }
	public static void loadNext() { }
	public static Frame[] loadFrames(int[] ids) { return null; }
	public static Image getImage(int id) { return null; }
	public static Frame[] load(int id) { return null; }
	public static Frame[] loadVariant(int id, boolean skipOptional) { return null; }
}
