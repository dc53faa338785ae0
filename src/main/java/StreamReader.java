import java.io.IOException;

public final class StreamReader
{
	public StreamReader(int n_streamId, ResourceStream n_streamCallback) throws IOException
	{
		ResourceStream.openStream(n_streamId).readInt();
	}
}
