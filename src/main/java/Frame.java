// SKELETON: signatures only, bodies to be written.
public final class Frame {
	public int x;
	public int y;
	public int width;
	public int height;
	public int offsetY;
}
