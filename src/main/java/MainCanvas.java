import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// SKELETON: signatures only, bodies to be written.
public final class MainCanvas extends Canvas {
	public boolean resumePending;
	public static MainCanvas getInstance() { return null; }
	public static void requestRepaint() { }
	public final void resume() { }
	public static int[] nextKey() { return null; }
	protected void paint(Graphics g) { }
}
