import javax.microedition.lcdui.Graphics;

// SKELETON: signatures only, bodies to be written.
public final class InfoScreen {
	public static int update(int dt) { return 0; }
	public static void paint(Graphics g) { }
	public static void keyPressed(int key, int type) { }
	public static void reset() { }
}
