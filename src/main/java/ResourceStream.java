import java.io.DataInputStream;

public final class ResourceStream
{
	// Open a data stream for the resource with the given id.
	public static DataInputStream openStream(int id)
	{
		return Res.openStream(id);
	}
}
