import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// SKELETON: signatures only, bodies to be written.
public abstract class Engine extends MIDlet {
	public static Engine getInstance() { return null; }
	public final void refresh() { }
	public static Menu createMenu() { return null; }
	public static void openUrl(String url) { }
	protected void startApp() { }
	protected void pauseApp() { }
	public void destroyApp(boolean unconditional) { }
	public abstract void updateScene(int delta);
	public abstract void paintScene(Graphics g);
	public abstract void onPointer(int x, int y);
	public abstract void onKey(int key);
	public abstract String[][] getStringKeys();
	public abstract String formatTime(int millis);
}
