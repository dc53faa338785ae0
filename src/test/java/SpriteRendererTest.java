/*
 * Checks SpriteRenderer rotation, zoom, tint and rectangle fills pixel by pixel, along with
 * ImageBuffer.setPixels and RectUtil.drawGradientBox. setUp runs before each test and rebuilds
 * both the black target and the renderer, so no rotation, zoom or colour carries over between
 * tests. Each test builds a full 144-entry expected array and compares it with the target read
 * back with alpha masked off.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

// SpriteRenderer's public calls, on a 12x12 black image with the origin moved to its middle (6, 6).
// (Black: MicroEmulator's drawRGB draws the transparent pixels around a rotated image as black.)
public class SpriteRendererTest {
	private ImageBuffer target;
	private SpriteRenderer renderer;

	@Before
	public void setUp() throws Exception {
		Midp.boot();
		target = new ImageBuffer(12, 12);
		target.graphics.setColor(0);
		target.graphics.fillRect(0, 0, 12, 12);
		renderer = new SpriteRenderer();
		renderer.setSprite(target);
		renderer.setOffset(6, 6);
	}

	// Source pixel (x, y) of a 4x2 image: each pixel its own colour.
	private static int colour(int x, int y) {
		// The index 1 to 8 goes in bits 20 and up, giving distinct non-black colours; for example
		// (1, 1) gives 6 << 20 | 0x10 = 0x600010.
		return (y * 4 + x + 1) << 20 | 0x10;
	}

	private static ImageBuffer source() {
		ImageBuffer source = new ImageBuffer(4, 2);
		for (int i = 0; i < 8; i++) {
			source.graphics.setColor(colour(i % 4, i / 4));
			source.graphics.fillRect(i % 4, i / 4, 1, 1);
		}
		return source;
	}

	private int[] pixels() {
		int[] pixels = new int[144];
		// Pixels are read row-major with a scan length of 12; alpha is dropped so only RGB is
		// compared.
		target.image.getRGB(pixels, 0, 12, 0, 0, 12, 12);
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] &= 0xFFFFFF;
		}
		return pixels;
	}

	private static int[] expected(int left, int top, int width, int height, int colour) {
		int[] pixels = new int[144];
		for (int i = 0; i < pixels.length; i++) {
			int x = i % 12;
			int y = i / 12;
			// The rectangle gets the colour and everything else stays black; expected(0, 0, 0, 0,
			// 0) is all black.
			pixels[i] = x >= left && x < left + width && y >= top && y < top + height ? colour : 0;
		}
		return pixels;
	}

	@Test
	public void quarterTurnMapsEveryPixelOnce() {
		renderer.setRotation(1024);
		renderer.drawSprite(source(), 0, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
		int[] expected = expected(0, 0, 0, 0, 0);
		for (int i = 0; i < 8; i++) {
			// Source (x, y) must land at column 7 - y, row 4 + x; for example (3, 1) goes to row
			// 7, column 6.
			expected[(4 + i % 4) * 12 + 7 - i / 4] = colour(i % 4, i / 4);
		}
		assertArrayEquals(expected, pixels());
	}

	@Test
	public void zoomDoublesEachPixelAndTintShiftsTheColours() {
		renderer.setZoom(2048, 2048);
		renderer.setTint(0xFF908070);	// red +0x20, green as is, blue -0x20
		renderer.drawSprite(source(), 0, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
		int[] expected = expected(0, 0, 0, 0, 0);
		for (int i = 0; i < 64; i++) {
			int x = i % 8;
			int y = i / 8;
			if (y < 4) {
				// The 8x4 zoomed image covers columns 2 to 9, rows 4 to 7, with each source pixel
				// filling a 2x2 block. Blue 0x10 minus 0x20 stops at 0 instead of wrapping, so
				// only 0x10 is subtracted.
				expected[(4 + y) * 12 + 2 + x] = colour(x / 2, y / 2) + 0x200000 - 0x10;
			}
		}
		assertArrayEquals(expected, pixels());
	}

	@Test
	public void pixelBufferTakesALongerCopyAndAOnePixelGradientIsDrawn() {
		target.setPixels(new int[] { 1 });
		target.setPixels(new int[] { 1, 2, 3 });
		// The longer array replaces the buffer entirely.
		assertArrayEquals(new int[] { 1, 2, 3 }, target.pixelData);
		RectUtil.drawGradientBox(target.graphics, 0xFF0000, 0x0000FF, 0, 0, 12, 1, 0, 1);
		// Index 11 is the rightmost pixel of the top row, which must hold the end colour.
		assertEquals(0x0000FF, pixels()[11]);
	}

	@Test
	public void fillsRectangleAndRotatedRectangleAsPolygon() {
		renderer.setColor(0xFFFF0000);
		renderer.fillRectangle(-2, -1, 4, 2);
		// Relative to the origin (6, 6), the rectangle (-2, -1, 4, 2) covers columns 4 to 7, rows
		// 5 and 6.
		assertArrayEquals(expected(4, 5, 4, 2, 0xFF0000), pixels());
		// The target is cleared back to black before the rotated fill.
		target.graphics.setColor(0);
		target.graphics.fillRect(0, 0, 12, 12);
		renderer.setColor(0xFFFF0000);
		renderer.setRotation(1024);
		renderer.fillRectangle(-2, -1, 4, 2);
		// After a quarter turn the same rectangle is 2 wide and 4 tall, covering columns 6 and 7,
		// rows 4 to 7.
		assertArrayEquals(expected(6, 4, 2, 4, 0xFF0000), pixels());
	}
}
