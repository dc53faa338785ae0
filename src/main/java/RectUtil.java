import javax.microedition.lcdui.Graphics;

// Static helpers for rectangle overlap tests and gradient boxes.
public final class RectUtil
{
	// Return true if the two rectangles intersect.
	public static final boolean overlaps(int boxALeft, int boxATop, int boxAWidth, int boxAHeight, int boxBLeft, int boxBTop, int boxBWidth, int boxBHeight)
	{
		// Touching edges do not count as overlap. For example, A spanning x 0..10 and B starting
		// at x 10 gives false.
		if (boxATop + boxAHeight <= boxBTop || boxATop >= boxBTop + boxBHeight || boxALeft + boxAWidth <= boxBLeft || boxALeft >= boxBLeft + boxBWidth)
		{
			return false;
		}
		return true;
	}

	/**
	 * sectionMaxSize must be positive, or the loop never advances.
	 */
	public static void drawGradientBox(Graphics graphics, int colorTop, int colorBottom, int offsetX, int offsetY, int totalWidth, int totalHeight, int direction, int sectionMaxSize)
	{
		// Select drawing axis based on direction: 0 = vertical, otherwise horizontal.
		int sectionSize = direction == 0 ? totalHeight : totalWidth;

		// Step through the axis in strips of sectionMaxSize pixels.
		for (int offset = 0; offset < sectionSize; offset += sectionMaxSize)
		{
			// Fade from colorTop to colorBottom along the axis.
			graphics.setColor(blendColor(colorTop, colorBottom, sectionSize * (sectionSize - 1 - offset) / Math.max(sectionSize - 1, 1), sectionSize));

			// Paint the current strip, clamped to the remaining size.
			if (direction == 0)
			{
				graphics.fillRect(offsetX, offsetY + offset, totalWidth, (offset + sectionMaxSize) > sectionSize ? sectionSize - offset : sectionMaxSize);
			}
			else
			{
				graphics.fillRect(offsetX + offset, offsetY, (offset + sectionMaxSize) > sectionSize ? sectionSize - offset : sectionMaxSize, totalHeight);
			}
		}
	}

	// Linearly blend two RGB colours using integer weights.
	private static int blendColor(int colorA, int colorB, int position, int range)
	{
		int r = ((colorA >> 16 & 0xFF) * position + (colorB >> 16 & 0xFF) * (range - position)) / range << 16;
		int g = ((colorA >> 8 & 0xFF) * position + (colorB >> 8 & 0xFF) * (range - position)) / range << 8;
		int b = ((colorA & 0xFF) * position + (colorB & 0xFF) * (range - position)) / range;
		return r | g | b;
	}
}
