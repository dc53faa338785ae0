/*
 * Checks level loading, gradient boxes and DataReader against fixed data. A shipped level resource
 * must yield one ground polygon over the bottom 16 rows of a 176x208 level.
 * RectUtil.drawGradientBox must paint only inside its box, running from the first colour towards
 * the second in strips. A wrapped byte slice must decode big-endian values and then end.
 */
import java.io.EOFException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class LevelsTest {
	@BeforeClass
	public static void boot() throws Exception {
		Midp.boot();
	}

	@Test
	public void loadLevelReadsTheShippedLayout() {
		GameState scene = new GameState();
		scene.loadLevel(196722);
		assertEquals(176, scene.level.width);
		assertEquals(208, scene.level.height);
		assertEquals(1, scene.level.parts.length);
		Polygon ground = scene.level.parts[0].polygon;
		// The ground's corners run (0,192), (176,192), (176,208), (0,208): the bottom 16 rows of
		// the level.
		assertArrayEquals(new int[] { 0, 176, 176, 0 }, ground.x);
		assertArrayEquals(new int[] { 192, 192, 208, 208 }, ground.y);
	}

	/**
	 * Draws red to blue in a box at (2, 3) on a white 30x30 image, with strips 3 pixels deep, and
	 * returns its pixels, alpha cleared, indexed y * 30 + x.
	 */
	private static int[] gradient(int direction, int width, int height) {
		Image image = Image.createImage(30, 30);
		Graphics g = image.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 30, 30);
		RectUtil.drawGradientBox(g, 0xFF0000, 0x0000FF, 2, 3, width, height, direction, 3);
		int[] rgb = new int[30 * 30];
		image.getRGB(rgb, 0, 30, 0, 0, 30, 30);
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] &= 0xFFFFFF;
		}
		return rgb;
	}

	@Test
	public void verticalGradientFillsItsBoxTopToBottom() {
		int[] rgb = gradient(0, 10, 20); // x 2..11, y 3..22
		assertEquals(0xFF0000, rgb[3 * 30 + 2]);
		assertEquals(0xFF0000, rgb[3 * 30 + 11]);
		// Strips start at rows 3, 6, ... 21; the box ends at row 22, so the last strip is two rows
		// and is the one checked.
		assertEquals(0x0C00F2, rgb[22 * 30 + 11]); // last strip (row 21) clamped to two rows
		assertEquals(0xFFFFFF, rgb[23 * 30 + 2]);
		// The box's right and top edges are exclusive: column 12 and row 2 stay white.
		assertEquals(0xFFFFFF, rgb[3 * 30 + 12]);
		assertEquals(0xFFFFFF, rgb[2 * 30 + 2]);
	}

	@Test
	public void horizontalGradientFillsItsBoxLeftToRight() {
		int[] rgb = gradient(1, 20, 10); // x 2..21, y 3..12
		assertEquals(0xFF0000, rgb[3 * 30 + 2]);
		assertEquals(0xFF0000, rgb[12 * 30 + 2]);
		// Twenty columns leave the same two-wide last strip, so it holds the same colour as the
		// vertical case.
		assertEquals(0x0C00F2, rgb[12 * 30 + 21]);
		assertEquals(0xFFFFFF, rgb[3 * 30 + 22]);
		assertEquals(0xFFFFFF, rgb[13 * 30 + 2]);
		assertEquals(0xFFFFFF, rgb[3 * 30 + 1]);
	}

	@Test
	public void dataReaderReadsItsSliceThenEnds() throws Exception {
		byte[] data = { 9, 1, -2, -2, 0x12, 0x34, 0, 0, 1, 0, 7 };
		// Offset 1 and length 9 leave the leading 9 and the trailing 7 outside the slice.
		DataReader in = DataReader.wrap(data, 1, 9);
		assertEquals(9, in.size());
		assertEquals(true, in.readBoolean());
		assertEquals(-2, in.readByte());
		assertEquals(254, in.readUnsignedByte());
		assertEquals(0x1234, in.readShort());
		// The reads take 1 + 1 + 1 + 2 + 4 = 9 bytes, the whole slice, so the next readByte must
		// throw EOFException.
		assertEquals(256, in.readInt());
		try {
			in.readByte();
			fail("read past the wrapped slice");
		} catch (EOFException expected) {
		}
	}
}
