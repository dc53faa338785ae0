/*
 * Builds Menu instances directly and checks what update hands back: an int pair of a row id and
 * its command when something was chosen, or null otherwise. Keys reach a menu through handleKey,
 * softKey and pointerPressed, or, once it is open, through MainCanvas's queue. The last test also
 * samples pixel colours of a drawn menu and aims the pointer by the default font's line height.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menu widget's choice rules: selection, options, soft keys, pointer, drawing. */
public class MenuTest {
	@BeforeClass
	public static void boot() throws Exception {
		Midp.boot();
	}

	/** Text rows (command -1) around two items: 0 text, 1 item 5, 2 text, 3 item 7. */
	private static Menu menu() {
		// Rows with command -1 are text that selection skips, so the initial selection is index 1,
		// the "five" row.
		Menu menu = new Menu();
		menu.setLayout(1, 2, 0);
		menu.addItem(0, 1, "text", (Image[]) null, -1);
		menu.addItem(5, 1, "five", (Image[]) null, 11);
		menu.addItem(6, 1, "text", (Image[]) null, -1);
		menu.addItem(7, 1, "seven", (Image[]) null, 12);
		return menu;
	}

	/** Keys reach the open menu through the canvas queue: selection skips text rows and wraps, fire chooses. */
	@Test
	public void openMenuTakesQueuedKeys() {
		Menu menu = menu();
		assertEquals(1, menu.selectedIndex);
		menu.open();
		MainCanvas canvas = MainCanvas.getInstance();
		// 8, 8 and 2 move down to row 3, wrap past the text rows to row 1 and wrap up to row 3; 5
		// then fires "seven".
		canvas.keyPressed(56);
		canvas.keyReleased(56);
		canvas.keyPressed(56);
		canvas.keyPressed(50);
		canvas.keyPressed(53);
		// A fresh menu() is a different, unopened Menu and gets null, so the queued keys went only
		// to the opened one.
		assertNull(menu().update(10));
		assertArrayEquals(new int[] { 7, 12 }, menu.update(10));
		// A choice is returned once; the next update gives null.
		assertNull(menu.update(10));
	}

	@Test
	public void optionValuesWrapAndReturnTheCommand() {
		Menu menu = new Menu();
		menu.addOption(1, "Level", null, new String[] { "a", "b", "c" }, null, -257);
		menu.addItem(2, 1, "go", (Image[]) null, -258);
		// 52 turns the option's value back from 0 and wraps to the last of three, 2; the update
		// returns the option's id and command.
		menu.handleKey(52, 0);
		assertArrayEquals(new int[] { 1, -257 }, menu.update(10));
		assertEquals(2, menu.getOptionValue(1));
		menu.setOptionValue(1, 1);
		// 54 turns 1 to 2 without any update in between.
		menu.handleKey(54, 0);
		assertEquals(2, menu.getOptionValue(1));
		// re-adding an option replaces it in its place
		menu.addOption(1, "", null, new String[] { "x", "y" }, null, -257);
		// The replaced option starts again at value 0.
		assertEquals(0, menu.getOptionValue(1));
		menu.update(10);
		menu.handleKey(56, 0);
		assertEquals(1, menu.selectedIndex);
		// 54 on the plain "go" row chooses nothing, so update gives null.
		menu.handleKey(54, 0);
		assertNull(menu.update(10));
	}

	@Test
	public void softKeyReturnsItsSideCommand() {
		Menu menu = menu();
		// Command 24 is bound to side 1 only; side 0 has none and gives null, while side 1 returns
		// the selected row id 5 with 24.
		menu.addCommand(24, 1);
		menu.softKey(0);
		assertNull(menu.update(10));
		menu.softKey(1);
		assertArrayEquals(new int[] { 5, 24 }, menu.update(10));
	}

	@Test
	public void drawsRowsAndPointerChoosesTheRowHit() {
		Menu menu = menu();
		menu.setBounds(0, 0, Res.getWidth(), Res.getHeight());
		Image image = Image.createImage(Res.getWidth(), Res.getHeight());
		menu.draw(image.getGraphics());
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, 3, Res.getHeight() / 2, 1, 1);
		assertEquals(0x183C64, pixel[0] & 0xFFFFFF);
		int line = javax.microedition.lcdui.Font.getDefaultFont().getHeight();
		// Rows start at y 4 and are a font line plus 2 pixels tall, so this samples the middle of
		// row 1, the selected one.
		image.getRGB(pixel, 0, 1, 3, 4 + line + 2 + line / 2, 1, 1);
		assertEquals(0x3C78C8, pixel[0] & 0xFFFFFF);
		// 4 + 3 * (line + 2) + 1 is one pixel inside row 3, so the pointer chooses "seven".
		menu.pointerPressed(10, 4 + 3 * (line + 2) + 1);
		assertArrayEquals(new int[] { 7, 12 }, menu.update(10));
	}
}
