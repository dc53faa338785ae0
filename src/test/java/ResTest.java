/*
 * Exercises Res directly: placeholder substitution, missing string ids, replacing and deleting a
 * named record, and mapping key codes to game digits. Midp.boot runs once before the tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The platform class: strings, the record store and the key mapping. */
public class ResTest {
	@BeforeClass
	public static void boot() throws Exception {
		Midp.boot();
	}

	@Test
	public void placeholdersAreFilledAndUnknownIdsGiveEmptyText() {
		// {0} is replaced at both places it occurs, and {1} takes the second array entry.
		assertEquals("3 of 3, 7", Res.format("{0} of {0}, {1}", new String[] { "3", "7" }));
		// An unknown id yields an empty string, not null.
		assertEquals("", Res.getString(99999));
	}

	@Test
	public void recordIsReplacedThenDeleted() {
		Res.saveRecord("restest", new byte[] { 1, 2 }, 1);
		Res.saveRecord("restest", new byte[] { 3 }, 0);
		// After the second save the record holds only { 3 }; no bytes are left over from the first
		// save.
		assertArrayEquals(new byte[] { 3 }, Res.loadRecord("restest"));
		// Saving null removes the record, so loading it gives null.
		Res.saveRecord("restest", null, 1);
		assertNull(Res.loadRecord("restest"));
	}

	@Test
	public void keypadAndArrowsMapToTheGameDigits() {
		MainCanvas canvas = MainCanvas.getInstance();
		// 55, 50, 52 and 53 are the character codes of '7', '2', '4' and '5'. UP, LEFT and FIRE
		// therefore become those digits, and '*' maps to 0.
		assertEquals(55, Res.mapKey('7'));
		assertEquals(50, Res.mapKey(canvas.getKeyCode(Canvas.UP)));
		assertEquals(52, Res.mapKey(canvas.getKeyCode(Canvas.LEFT)));
		assertEquals(53, Res.mapKey(canvas.getKeyCode(Canvas.FIRE)));
		assertEquals(0, Res.mapKey('*'));
	}
}
