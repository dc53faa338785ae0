/*
 * Keys move a shared page offset and set a leave result; update returns that result once and
 * resets, so the next visit starts at the top. The lines are split on first use and then reused.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The help and about texts (strings 184 and 185), paged with up/down; fire leaves.
public final class InfoScreen
{
	private static String[] lines;
	private static int top;			// First line shown
	private static int result;		// Once left: 1 after the last page was shown, else 2

	public static int update(int dt)
	{
		int left = result;
		if (left != 0)
		{
			reset();
		}
		return left;
	}

	// The texts, cut at their two-character "\n" breaks.
	private static String[] getLines()
	{
		if (lines == null)
		{
			// Two breaks join the texts, leaving one empty line between them.
			String text = Res.getString(184) + "\\n\\n" + Res.getString(185);
			Vector found = new Vector();
			int start = 0;
			int end;
			while ((end = text.indexOf("\\n", start)) != -1)
			{
				found.addElement(text.substring(start, end));
				// Skip both break characters; a break at the very end leaves an empty last line.
				start = end + 2;
			}
			found.addElement(text.substring(start));
			lines = new String[found.size()];
			found.copyInto(lines);
		}
		return lines;
	}

	private static int pageLines()
	{
		// One line fewer than fit above the soft keys: height 320, soft keys 20, font 15 gives 20
		// - 1 = 19.
		return (Res.getHeight() - Res.softKeyHeight()) / Font.getDefaultFont().getHeight() - 1;
	}

	public static void paint(Graphics g)
	{
		Font font = Font.getDefaultFont();
		g.setFont(font);
		g.setColor(0xFFFFFF);
		for (int i = 0; i < pageLines() && top + i < getLines().length; i++)
		{
			g.drawString(getLines()[top + i], Res.getWidth() >> 1, (i + 1) * font.getHeight() - (font.getHeight() >> 1),
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	public static void keyPressed(int key, int type)
	{
		if (type != 0)
		{
			return;
		}
		switch (Res.mapKey(key))
		{
			case 50:
				// Clamped at zero, so up on the first page stays put.
				top = Math.max(0, top - pageLines());
				break;
			case 56:
				if (top + pageLines() < getLines().length)
				{
					top += pageLines();
				}
				break;
			case 53:
				result = (top + pageLines() >= getLines().length) ? 1 : 2;
				break;
			default:
				break;
		}
	}

	public static void reset()
	{
		top = 0;
		result = 0;
	}
}
