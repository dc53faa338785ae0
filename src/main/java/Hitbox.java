// SKELETON: signatures only, bodies to be written.
public final class Hitbox {
	public int x;
	public int y;
	public int width;
	public int height;
}
