import java.io.DataInputStream;
import java.io.IOException;

// Reads animation frame tables from a resource stream
public final class FrameTableLoader
{
	private final FrameGroup[] sprites;
	
	public FrameTableLoader( int idx, ResourceStream res ) throws IOException
	{
		DataInputStream dis = ResourceStream.openStream( idx );
		
		try
		{
			// Counts are unsigned bytes, so there are at most 255 sprites and at most 255 frames
			// per sprite.
			int spriteCount	= dis.readUnsignedByte();	// Read number of sprites
			sprites	= new FrameGroup[ spriteCount ];
		
			// Loop through all the sprites
			for ( int sprite = 0; sprite < spriteCount; ++sprite )
			{
				int frameCount = dis.readUnsignedByte();	// Read number of frames
				int delay = dis.readUnsignedByte();		// Read Delay
				// Width is never used, but it must still be read so the stream stays aligned on
				// the frame indices that follow.
				@SuppressWarnings("unused")
				int iWidth	= dis.readUnsignedByte();
			
				Frame[] frames = new Frame[ frameCount ];
			
				// Loop through all the frames
				for ( int i = 0; i < frameCount; ++i )
				{
					int imageIndex = dis.readInt();			// Read image index
				
					// An index of -1 leaves that frame slot null.
					if ( imageIndex != -1 )
						frames[i] = new Frame();
				}
				sprites[sprite] = new FrameGroup();
			}
		}
		finally
		{
			dis.close();
		}
	}

}
