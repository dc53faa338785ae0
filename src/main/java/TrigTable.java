// SKELETON: signatures only, bodies to be written.
public final class TrigTable {
	public static int sin(int angle) { return 0; }
	public static int cos(int angle) { return 0; }
}
