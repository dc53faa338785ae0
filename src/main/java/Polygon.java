import java.io.DataInputStream;
import java.io.IOException;

// SKELETON: signatures only, bodies to be written.
public final class Polygon {
	public Polygon(DataInputStream in) throws IOException { }
}
