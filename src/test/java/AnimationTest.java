import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// Animations from the shipped /res/anims.txt, loaded as DCPinata boots them, timed and drawn as the games use them.
public class AnimationTest {
	@BeforeClass
	public static void boot() throws Exception {
		// Every pending sprite sheet is loaded up front, so the tests below draw from sheets
		// already in memory.
		Midp.boot();
		Sprites.init();
		for (int i = 0; i < Sprites.pendingCount(); ++i) {
			Sprites.loadNext();
		}
	}

	private static String repeat(char c, int n) {
		StringBuffer s = new StringBuffer();
		while (n-- > 0) {
			s.append(c);
		}
		return s.toString();
	}

	// One pixel row of the image: '.' white, '#' digits, 'g' item counter, 'n' time panel.
	private static String row(Image image, int y) {
		int[] pixels = new int[image.getWidth()];
		image.getRGB(pixels, 0, pixels.length, 0, y, pixels.length, 1);
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < pixels.length; i++) {
			// Alpha is masked off, so only the RGB value picks the character; any other colour
			// shows as '?' and fails the row match.
			int c = pixels[i] & 0xFFFFFF;
			s.append(c == 0xFFFFFF ? '.' : c == 0xFFFF00 ? '#' : c == 0x208020 ? 'g' : c == 0x202080 ? 'n' : '?');
		}
		return s.toString();
	}

	@Test
	public void hudShowsTimeInItsPanelTopRightAndItemCountTopLeft() {
		Image screen = Image.createImage(176, 14);
		Graphics g = screen.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 176, 14);
		Animation.setGraphics(g);
		GameState host = new GameState();
		host.viewWidth = 176;
		TimeDisplay.attachHost(host);
		TimeDisplay.drawTime(g, 12340);		// 12.34: five 8-pixel cells ending 2 pixels from the right edge
		TimeDisplay.drawBest(g, 7);			// one digit at the counter's left
		// Item counter: 2 white pixels, 8 for the digit 7, panel to x 31, then white up to the
		// time panel at x 116.
		String left = ".." + repeat('#', 8) + repeat('g', 22) + repeat('.', 84);
		// The time panel starts at x 116, with 18 pixels of panel before the first digit at 134
		// (176 - 2 - 5 * 8); the dot cell has no ink on this row.
		assertEquals(left + repeat('n', 18) + repeat('#', 16) + repeat('n', 8) + repeat('#', 16) + "..", row(screen, 5));
		// Row 10 crosses the dot, two pixels wide in the middle of its cell.
		assertEquals(left + repeat('n', 18) + repeat('#', 16) + "nnn##nnn" + repeat('#', 16) + "..", row(screen, 10));
	}

	// The width of the frame that GameState.drawSprite draws for the animation at that time (in ms).
	private static int drawnWidth(int id, int time) {
		Image image = Image.createImage(64, 64);
		Graphics g = image.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 64, 64);
		GameState.drawSprite(g, id, 32, 32, time);
		// Counts the non-white pixels on the row through the anchor, so frames are told apart by
		// their widths.
		return row(image, 32).replace(".", "").length();
	}

	@Test
	public void framesArePickedByTheTimesTheGamesHandIn() {
		ResourceManager manager = ResourceManager.getInstance();
		manager.getAnimation(65591, true);		// a coin: 2 frames of 200 ms, looping
		assertEquals(20, drawnWidth(65591, 199));
		assertEquals(12, drawnWidth(65591, 200));
		// 400 ms wraps past 2 * 200 back to the first frame.
		assertEquals(20, drawnWidth(65591, 400));
		manager.getAnimation(65615, false);		// the pickup burst: 3 frames of 80 ms, once
		assertEquals(16, drawnWidth(65615, 79));
		assertEquals(24, drawnWidth(65615, 80));
		assertEquals(32, drawnWidth(65615, 160));
		// An animation that plays once holds its last frame after its end.
		assertEquals(32, drawnWidth(65615, 5000));
		Animation intro = manager.getAnimation(65638, false);	// 4 frames of 400 ms
		// getFrameCount gives the length in ms: 4 * 400.
		assertEquals(1600, intro.getFrameCount());
		intro.setTime(1598);
		assertFalse(TimeDisplay.isAtEnd(intro));
		// The end is the last millisecond, length - 1.
		intro.setTime(1599);
		assertTrue(TimeDisplay.isAtEnd(intro));
	}

	@Test
	public void updatePlaysOnceUntilFinishedAndPlayToMinusTwoReachesTheEnd() {
		Animation splash = new Animation(Sprites.load(65558), false);	// 2 frames of 1000 ms
		splash.update(1999);
		assertFalse(splash.isFinished());
		// Finished only once the full 2 * 1000 ms has passed.
		splash.update(1);
		assertTrue(splash.isFinished());
		Animation title = new Animation(Sprites.load(65560), true);	// 3 frames of 300 ms
		// With -2 as the end and false, an animation built as looping still finishes.
		title.play(0, -2, false);
		title.update(5000);
		assertTrue(title.isFinished());
	}

	@Test
	public void releaseEmptiesTheAnimationsHeldAndTheCacheLoadsThemAgain() {
		ResourceManager manager = ResourceManager.getInstance();
		Animation title = manager.getAnimation(65560);
		manager.release();
		assertEquals(0, title.getFrameCount());
		// A second release must not fail on what the first one emptied; the next get loads the
		// title again, 3 * 300 ms.
		manager.release();
		assertEquals(900, manager.getAnimation(65560).getFrameCount());
	}

	@Test
	public void cacheClearSkipsARemovedEntryAndRemoveAfterAClearFindsNothing() {
		IntHashMap cache = new IntHashMap(4);
		Animation kept = new Animation(Sprites.load(65560), true);
		cache.put(1, new Animation(Sprites.load(65558), false));
		cache.put(2, kept);
		// clear must not visit the removed entry, and it empties the rest.
		cache.remove(1, true);
		cache.clear(true);
		assertEquals(0, kept.getFrameCount());
		cache.remove(2, true);
		assertEquals(null, cache.get(2));
	}
}
