import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Wraps an Image with an optional clip rectangle and a pixel buffer.
public final class ImageBuffer
{
	// Pixel data stored as a flat array.
	public int[] pixelData;

	// Pixel data stored as a 2D array.
	public int[][] pixelRows;

	public Image image;

	// Graphics context for drawing onto the image; only set for mutable images.
	public Graphics graphics;

	// Clip rectangle; a zero width or height means no clip.
	public int clipX;
	public int clipY;

	public int clipWidth;
	public int clipHeight;

	public ImageBuffer(Image image)
	{
		this.image = image;
		if (image.isMutable())
		{
			this.graphics = image.getGraphics();
		}
	}

	public ImageBuffer(int width, int height)
	{
		this.image = Image.createImage(width, height);
		this.graphics = this.image.getGraphics();
	}


	public ImageBuffer(int imageId)
	{
		this(Res.loadImage(imageId));
	}

	// Copy the given pixels into the buffer, or drop the buffer for null.
	public final void setPixels(int[] pixels)
	{
		if (pixels != null)
		{
			int length = pixels.length;

			// Lazy allocation and copy.
			if (this.pixelData == null || this.pixelData.length < length)
			{
				this.pixelData = new int[length];
			}
			int i = length;
			while (--i >= 0)
			{
				this.pixelData[i] = pixels[i];
			}
		}
		else
		{
			this.pixelData = null;
		}
	}

	// Set the clipping rectangle for this image buffer.
	public final void setClip(int x, int y, int width, int height)
	{
		this.clipX = x;
		this.clipY = y;
		this.clipWidth = width;
		this.clipHeight = height;

		// Update the actual graphics clip if the image is mutable.
		if (isMutable())
		{
			if (hasClip())
			{
				this.graphics.setClip(x, y, width, height);
				return;
			}
			// Otherwise, use the entire image as the clip.
			this.graphics.setClip(0, 0, this.image.getWidth(), this.image.getHeight());
		}
	}

	// Remove the clipping rectangle.
	public final void resetClip()
	{
		setClip(0, 0, 0, 0);
	}

	// Return true if both the clip width and height are non-zero.
	public final boolean hasClip()
	{
		if (this.clipWidth != 0 && this.clipHeight != 0)
		{
			return true;
		}
		return false;
	}

	// Return the clip height, or the image height without one.
	public final int getHeight()
	{
		// Checked per dimension, so a clip with only a height set still changes the height, though
		// hasClip is false.
		if (this.clipHeight != 0)
		{
			return this.clipHeight;
		}
		return this.image.getHeight();
	}

	// Read pixels from the image; coordinates are relative to the clip when one is set.
	public final void getRgb(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height)
	{
		// Coordinates are shifted only when both clip sizes are non-zero.
		if (hasClip())
		{
			x += this.clipX;
			y += this.clipY;
		}
		this.image.getRGB(rgbData, offset, scanlength, x, y, width, height);
	}

	// Return the clip width, or the image width without one.
	public final int getWidth()
	{
		if (this.clipWidth != 0)
		{
			return this.clipWidth;
		}
		return this.image.getWidth();
	}

	// Return true if this image is mutable.
	public final boolean isMutable()
	{
		return this.image.isMutable();
	}
}
