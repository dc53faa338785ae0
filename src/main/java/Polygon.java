import java.io.DataInputStream;
import java.io.IOException;

// A polygon part of a level layout: its point count, then the x and y of each point.
public final class Polygon {
	public int[] x;
	public int[] y;

	public Polygon(DataInputStream in) throws IOException {
		int count = in.readShort();
		x = new int[count];
		y = new int[count];
		for (int i = 0; i < count; ++i) {
			x[i] = in.readInt();
			y[i] = in.readInt();
		}
	}
}
