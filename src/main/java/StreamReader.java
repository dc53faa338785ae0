/*
 * Opens the resource stream for an id, reads one int, and closes it, even on failure.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class StreamReader
{
	public StreamReader(int id, ResourceStream streams) throws IOException
	{
		DataInputStream in = ResourceStream.openStream(id);
		try
		{
			in.readInt();
		}
		finally
		{
			in.close();
		}
	}
}
