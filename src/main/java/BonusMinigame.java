// The bonus minigame MinigameScreen asks about; none is ever created.
public class BonusMinigame {
	public final boolean isRunning() { return false; }
}
