import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// SKELETON: signatures only, bodies to be written.
public final class GameContext {
	public GameContext(Image image, byte[] fontData, Font font, int color, int other) throws IOException { }
	public final int getHeight() { return 0; }
	public final int stringWidth(String text) { return 0; }
	public final void drawString(Graphics g, String text, int x, int y, int anchor) { }
}
