// A rectangle relative to an animation's anchor.
public final class Hitbox {
	/**
	 * Offset of the rectangle from the anchor; width and height give its size.
	 */
	public int x;
	public int y;
	public int width;
	public int height;
}
