import javax.microedition.lcdui.Graphics;

// SKELETON: signatures only, bodies to be written.
public final class Animation {
	public int frame;
	public Animation(Frame[] frames, boolean loop) { }
	public final void setFrame(int index) { }
	public final void setTime(int time) { }
	public final void update(int dt) { }
	public final void play(int start, int end, boolean loop) { }
	public final boolean isFinished() { return true; }
	public final Frame getFrame(int i) { return null; }
	public final int getFrameCount() { return 0; }
	public final int getDuration() { return 0; }
	public final int getWidth() { return 0; }
	public final int getHeight() { return 0; }
	public final int getTileSize() { return 0; }
	public final int getGap() { return 0; }
	public final Hitbox getBox(int i) { return null; }
	public final void draw(Graphics g, int x, int y) { }
	public final void setPosition(int x, int y) { }
	public final void release() { }
}
