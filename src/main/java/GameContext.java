import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Text drawn from a font image (its map: the characters of its equal-width cells, left to right, in UTF-8)
// or, where the image is missing, from a system Font in a colour with an optional shadow (-1: none).
public final class GameContext {
	private final Image image;
	private String map;
	private final Font font;
	private final int color;
	private final int shadow;

	public GameContext(Image image, byte[] fontData, Font font, int color, int other) throws IOException {
		this.image = image;
		this.font = font;
		this.color = color;
		this.shadow = other;
		if (image != null) {
			this.map = new String(fontData, "UTF-8");
		}
	}

	public final int getHeight() {
		return image == null ? font.getHeight() : image.getHeight();
	}

	// The width of the widest line.
	public final int stringWidth(String text) {
		int width = 0;
		int from = 0;
		while (true) {
			int to = text.indexOf("\\n", from);
			width = Math.max(width, lineWidth(text.substring(from, to < 0 ? text.length() : to)));
			if (to < 0) {
				return width;
			}
			from = to + 2;
		}
	}

	// Draws the text with a Graphics anchor; the two characters \n break the line.
	public final void drawString(Graphics g, String text, int x, int y, int anchor) {
		int lines = 1;
		for (int i = text.indexOf("\\n"); i >= 0; i = text.indexOf("\\n", i + 2)) {
			lines++;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= lines * getHeight();
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= lines * getHeight() / 2;
		} else if ((anchor & Graphics.BASELINE) != 0) {
			y -= image == null ? font.getBaselinePosition() : image.getHeight();
		}
		int from = 0;
		while (true) {
			int to = text.indexOf("\\n", from);
			String line = text.substring(from, to < 0 ? text.length() : to);
			int left = x;
			if ((anchor & Graphics.HCENTER) != 0) {
				left -= lineWidth(line) / 2;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				left -= lineWidth(line);
			}
			drawLine(g, line, left, y);
			if (to < 0) {
				return;
			}
			from = to + 2;
			y += getHeight();
		}
	}

	private int lineWidth(String line) {
		return image == null ? font.stringWidth(line) : line.length() * (image.getWidth() / map.length());
	}

	private void drawLine(Graphics g, String line, int x, int y) {
		if (image == null) {
			g.setFont(font);
			if (shadow != -1) {
				g.setColor(shadow);
				g.drawString(line, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(color);
			g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		int cell = image.getWidth() / map.length();
		for (int i = 0; i < line.length(); i++) {
			int glyph = map.indexOf(line.charAt(i));
			if (glyph >= 0) {
				g.drawRegion(image, glyph * cell, 0, cell, image.getHeight(), 0, x + i * cell, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
