import javax.microedition.lcdui.Graphics;

// SKELETON: signatures only, bodies to be written.
public final class Stage2 {
	public Stage2(int flowId, MinigameScreen handler) { }
	public final void update(int dt) { }
	public final void paint(Graphics g) { }
	public final int getLoadProgress() { return -1; }
	public final void pointerPressed(int x, int y) { }
	public final void primaryAction() { }
	public final void secondaryAction() { }
}
