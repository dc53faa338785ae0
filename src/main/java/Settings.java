import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The settings screen: the play mode (1 normal, 4 without saving the progress), kept in the record "mode".
public final class Settings
{
	private int mode;
	private boolean chosen;		// A mode has been chosen once (the record exists)
	private int selected;		// 0 normal, 1 without saving
	private int result;			// The chosen mode once the user leaves

	public Settings()
	{
		byte[] data = Res.loadRecord("mode");
		this.mode = (data == null) ? 1 : data[0];
		this.chosen = (data != null);
	}

	public final int getMode()
	{
		return this.mode;
	}

	// The options offered: 2 the settings screen at start-up until a mode is chosen, 4 the mode without saving.
	public final boolean checkOption(int option)
	{
		return (option == 2 && !this.chosen) || option == 4;
	}

	public final String getLabel()
	{
		return Res.getString(180);
	}

	public final void open()
	{
		this.selected = (this.mode == 4) ? 1 : 0;
		this.result = 0;
	}

	public final int update(int dt)
	{
		int left = this.result;
		this.result = 0;
		return left;
	}

	public final void paint(Graphics g)
	{
		Font font = Font.getDefaultFont();
		int width = Res.getWidth();
		g.setFont(font);
		g.setColor(0xFFFFFF);
		g.drawString(getLabel(), width >> 1, 2, Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < 2; i++)
		{
			g.drawString((i == this.selected ? "> " : "") + Res.getString(182 + i),
					width >> 1, (i + 2) * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
		}
	}

	// Up/down choose, fire keeps the choice and leaves.
	public final void keyPressed(int key, int type)
	{
		if (type != 0)
		{
			return;
		}
		switch (Res.mapKey(key))
		{
			case 50:
			case 56:
				this.selected = 1 - this.selected;
				break;
			case 53:
				this.mode = (this.selected == 1) ? 4 : 1;
				Res.saveRecord("mode", new byte[] { (byte)this.mode }, 1);
				this.chosen = true;
				this.result = this.mode;
				break;
			default:
				break;
		}
	}
}
