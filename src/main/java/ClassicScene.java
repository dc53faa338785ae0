import javax.microedition.lcdui.Graphics;

// SKELETON: signatures only, bodies to be written.
public final class ClassicScene extends GameState implements Stage {
	public ClassicScene(GameContext context) { }
	public final int getProgress() { return 100; }
	public final void onCommand(int command) { }
	public final void render(Graphics g) { }
	public final int tick(int dt) { return -1; }
}
