// SKELETON: signatures only, bodies to be written.
public class BonusMinigame {
	public final boolean isRunning() { return false; }
}
