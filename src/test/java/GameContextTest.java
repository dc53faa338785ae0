/*
 * Checks that a GameContext built with no font images and a system Font measures a two-line string
 * by its wider line and centres each line on the anchor x. It paints a white image, draws the text
 * once, then probes rectangles of it for any non-white pixel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// Text in the system font, as DCPinata makes it when the font images are missing.
public class GameContextTest {
	/**
	 * Reads the box [left, right) by [top, bottom) with a scanlength of its width and reports
	 * whether any pixel, alpha masked off, differs from white; a zero-width or zero-height box
	 * gives false.
	 */
	private static boolean ink(Image image, int left, int right, int top, int bottom) {
		int[] pixels = new int[(right - left) * (bottom - top)];
		image.getRGB(pixels, 0, right - left, left, top, right - left, bottom - top);
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] & 0xFFFFFF) != 0xFFFFFF) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void backslashNBreaksTheLineAndEachLineIsCentred() throws Exception {
		Midp.boot();
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		GameContext text = new GameContext(null, null, font, 0x000000, -1);
		// The Java literal holds a backslash and an n, not a newline character; the result is the
		// wider line's width, not the sum of both.
		assertEquals(font.stringWidth("WWWW"), text.stringWidth("W\\nWWWW"));
		int h = text.getHeight();
		Image image = Image.createImage(100, 2 * h);
		Graphics g = image.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 100, 2 * h);
		text.drawString(g, "W\\nWWWW", 50, 0, Graphics.TOP | Graphics.HCENTER);
		int w = font.stringWidth("W");
		assertTrue(ink(image, 50 - w / 2, 50 + w / 2, 0, h));
		// If line one were drawn from the left edge of the widest line instead of centred, ink
		// would show left of 50 - w.
		assertFalse(ink(image, 0, 50 - w, 0, h));
		assertTrue(ink(image, 0, 50 - w, h, 2 * h));
	}
}
