import java.io.DataInputStream;
import java.io.IOException;

public final class StreamReader
{
	public StreamReader(int n_streamId, ResourceStream n_streamCallback) throws IOException
	{
		DataInputStream in = ResourceStream.openStream(n_streamId);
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
