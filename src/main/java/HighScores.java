import javax.microedition.lcdui.Graphics;

// SKELETON: signatures only, bodies to be written.
public final class HighScores {
	public final void setScores(int slot, int[] scores) { }
	public final void open() { }
	public final int update(int dt) { return 0; }
	public final void paint(Graphics g) { }
	public final void keyPressed(int key, int type) { }
	public final boolean checkOption(int option) { return false; }
	public static String getMenuLabel() { return null; }
}
