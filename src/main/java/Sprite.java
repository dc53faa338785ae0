// A moving object of the minigames: position, velocity, state and hitbox.
public final class Sprite {
	public int x;
	public int y;
	public int vx;
	public int vy;
	public int state;
	public int stateTick;
	public int type;
	public int animId;
	/**
	 * The sprite's hitbox, held directly in these four fields.
	 */
	public int hitX;
	public int hitY;
	public int hitWidth;
	public int hitHeight;
}
