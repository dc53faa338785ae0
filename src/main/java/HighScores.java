import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The high-score table: the best time of each slot TimeDisplay.indexOf numbers, kept in the record "scores".
public final class HighScores
{
	private static final int SLOTS = 45;
	private static final int ROWS = 15;		// The slots a run fills: three games, five levels each

	int[] times;				// Milliseconds per slot, 0 for no time
	private int top;			// First row shown
	private int result;			// Non-zero once the user leaves

	public HighScores()
	{
		this.times = new int[SLOTS];
		byte[] data = Res.loadRecord("scores");
		if (data != null)
		{
			try
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				for (int i = 0; i < SLOTS; i++)
				{
					this.times[i] = in.readInt();
				}
				in.close();
			}
			catch (IOException ex)
			{
			}
		}
	}

	public final void setScores(int slot, int[] scores)
	{
		this.times[slot] = scores[0];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			for (int i = 0; i < SLOTS; i++)
			{
				out.writeInt(this.times[i]);
			}
			out.close();
			Res.saveRecord("scores", bytes.toByteArray(), 1);
		}
		catch (IOException ex)
		{
		}
	}

	public final void open()
	{
		this.top = 0;
		this.result = 0;
	}

	public final int update(int dt)
	{
		int left = this.result;
		this.result = 0;
		return left;
	}

	// The slot of a row: a level's difficulty is TimeDisplay.difficultyClass(level).
	private static int slotOf(int row)
	{
		int act = row % 5;
		return TimeDisplay.indexOf(row / 5, act, TimeDisplay.difficultyClass(act));
	}

	private static int visibleRows()
	{
		return (Res.getHeight() - Res.softKeyHeight()) / Font.getDefaultFont().getHeight() - 2;
	}

	public final void paint(Graphics g)
	{
		String[][] keys = Engine.getInstance().getStringKeys();
		Font font = Font.getDefaultFont();
		int width = Res.getWidth();
		g.setFont(font);
		g.setColor(0xFFFFFF);
		g.drawString(getMenuLabel(), width >> 1, 2, Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < visibleRows() && this.top + i < ROWS; i++)
		{
			int row = this.top + i;
			int slot = slotOf(row);
			int y = (i + 2) * font.getHeight();
			g.drawString(keys[slot][0] + " " + (row % 5 + 1), 4, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(this.times[slot] == 0 ? "-" : Engine.getInstance().formatTime(this.times[slot]),
					width - 4, y, Graphics.TOP | Graphics.RIGHT);
		}
	}

	// Up/down scroll, fire leaves.
	public final void keyPressed(int key, int type)
	{
		if (type != 0)
		{
			return;
		}
		switch (Res.mapKey(key))
		{
			case 50:
				if (this.top > 0)
				{
					this.top--;
				}
				break;
			case 56:
				if (this.top + visibleRows() < ROWS)
				{
					this.top++;
				}
				break;
			case 53:
				this.result = 1;
				break;
			default:
				break;
		}
	}

	// The options offered: 0 the table (2, the table at start-up, is not).
	public final boolean checkOption(int option)
	{
		return option == 0;
	}

	public static String getMenuLabel()
	{
		return Res.getString(181);
	}
}
