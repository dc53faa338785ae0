import javax.microedition.lcdui.Graphics;

// SKELETON: signatures only, bodies to be written.
public final class Settings {
	public final int getMode() { return 0; }
	public final boolean checkOption(int option) { return false; }
	public final String getLabel() { return null; }
	public final void open() { }
	public final int update(int dt) { return 0; }
	public final void paint(Graphics g) { }
	public final void keyPressed(int key, int type) { }
}
