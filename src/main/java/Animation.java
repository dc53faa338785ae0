import javax.microedition.lcdui.Graphics;

// Frames played by time: the current frame, looping or held at the end, drawn through SpriteRenderer.
// Its callers count and pick frames in milliseconds: setFrame, frame and getFrameCount are times; a strip
// picked by index has frames of 1 ms.
public final class Animation {
	private static final SpriteRenderer renderer = new SpriteRenderer();
	private static Graphics graphics;	// the Graphics being painted, for setPosition
	public int frame;					// time into the played frames, in milliseconds
	private Frame[] frames;
	boolean loop;
	private int index;					// the frame shown
	private int first;					// the played frames: first..last
	private int last;

	public Animation(Frame[] frames, boolean loop) {
		this.frames = frames;
		this.loop = loop;
		this.last = frames.length - 1;
	}

	// MainCanvas.paint hands on its Graphics here before the scene paints.
	public static void setGraphics(Graphics g) {
		graphics = g;
	}

	public final void setFrame(int time) {
		setTime(time);
	}

	public final void setTime(int time) {
		int total = getDuration();
		if (loop && total > 0) {
			time %= total;
		}
		frame = time;
		index = first;
		while (index < last && time >= frames[index].duration) {
			time -= frames[index].duration;
			index++;
		}
	}

	public final void update(int dt) {
		setTime(frame + dt);
	}

	// Plays frames start..end from start; an end below zero stands for the last frame.
	public final void play(int start, int end, boolean loop) {
		first = start;
		last = end < 0 ? frames.length - 1 : end;
		this.loop = loop;
		setTime(0);
	}

	public final boolean isFinished() {
		return !loop && frame >= getDuration();
	}

	public final Frame getFrame(int i) {
		return frames[i];
	}

	// The time of all frames.
	public final int getFrameCount() {
		return getDuration(0, frames.length - 1);
	}

	// The time of the played frames.
	public final int getDuration() {
		return getDuration(first, last);
	}

	private int getDuration(int from, int to) {
		int total = 0;
		for (int i = from; i <= to; i++) {
			total += frames[i].duration;
		}
		return total;
	}

	public final int getWidth() {
		int width = 0;
		for (int i = 0; i < frames.length; i++) {
			width = Math.max(width, frames[i].width);
		}
		return width;
	}

	public final int getHeight() {
		int height = 0;
		for (int i = 0; i < frames.length; i++) {
			height = Math.max(height, frames[i].height);
		}
		return height;
	}

	// The step at which a strip of this animation repeats.
	public final int getTileSize() {
		return getHeight();
	}

	// The space below the current frame where text goes.
	public final int getGap() {
		return frames[index].offsetY;
	}

	public final Hitbox getBox(int i) {
		return frames[index].boxes[i];
	}

	public final void draw(Graphics g, int x, int y) {
		if (index < frames.length) {
			Frame f = frames[index];
			renderer.setGraphics(g);
			renderer.drawSprite(f.image, x + f.x, y + f.y, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	// Draws the current frame at x, y on the Graphics being painted.
	public final void setPosition(int x, int y) {
		draw(graphics, x, y);
	}

	// Drops the frames: an animation released by the cache has no frames left.
	public final void release() {
		frames = new Frame[0];
		frame = 0;
		index = 0;
		first = 0;
		last = -1;
	}
}
