import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// SKELETON: signatures only, bodies to be written.
public final class Screen {
	public int gameType;
	public int level;
	public int stage;
	public int score;
	public int best;
	public int items;
	public int character;
	public int variant;
	public final void readFrom(DataInputStream in) throws IOException { }
	public final void writeTo(DataOutputStream out) throws IOException { }
	public final void reset() { }
	public static boolean hasDefault() { return false; }
	public static int defaultScore() { return 0; }
}
