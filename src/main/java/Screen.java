import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// The record of one minigame run, and of the best run kept per game, level and difficulty.
public final class Screen
{
	public int gameType;		// The minigame (MinigameScreen.createScreen's choice)
	public int level;
	public int stage;			// The difficulty class of the level
	public int score;			// The run's time in milliseconds, -1 for a failed run or no record yet
	public int best;			// The rating text of the result screen (1..4), -1 for none
	public int items;			// Items collected
	public int character;		// The player's pose set; -1 stops the pose updates
	public int variant;			// The mode: 1 counts the items against the time

	public Screen()
	{
		reset();
	}

	public final void readFrom(DataInputStream in) throws IOException
	{
		this.gameType = in.readInt();
		this.level = in.readInt();
		this.stage = in.readInt();
		this.score = in.readInt();
		this.best = in.readInt();
		this.items = in.readInt();
		this.character = in.readInt();
		this.variant = in.readInt();
	}

	public final void writeTo(DataOutputStream out) throws IOException
	{
		out.writeInt(this.gameType);
		out.writeInt(this.level);
		out.writeInt(this.stage);
		out.writeInt(this.score);
		out.writeInt(this.best);
		out.writeInt(this.items);
		out.writeInt(this.character);
		out.writeInt(this.variant);
	}

	// Clear the run: no time, no items.
	public final void reset()
	{
		this.score = -1;
		this.best = -1;
		this.items = 0;
		this.character = 0;
	}

	// No preset times: the high-score table starts empty.
	public static boolean hasDefault()
	{
		return false;
	}

	public static int defaultScore()
	{
		return 0;
	}
}
