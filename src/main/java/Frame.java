// One frame of an animation: its rectangle relative to the anchor, the gap below it for text, its time and image.
public final class Frame {
	public int x;
	public int y;
	public int width;
	public int height;
	public int offsetY;
	public int duration;
	public ImageBuffer image;
	public Hitbox[] boxes;
}
