// SKELETON: signatures only, bodies to be written.
public final class Camera {
	public static int rateY;
	public static void moveTo(int x, int y) { }
	public static void setRate(int rateX, int rateY) { }
	public static void setRateFor(int rateX, int rateY, int millis) { }
	public static void setTarget(int x, int y) { }
	public static void setTargetY(int y) { }
	public static void update(int dt) { }
	public static int getMarginX() { return 0; }
	public static int getMarginY() { return 0; }
}
