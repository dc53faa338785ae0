/*
 * Starts DCPinata under different descriptor properties and checks when Engine shows its link
 * menu, reading the private linkShown flag by reflection. descriptor puts the properties into
 * MicroEmulator's Common before each start. start then stops the canvas loop and runs the loading
 * frames on the test thread. Soft keys go straight to the game, each followed by one update, and
 * the record "pc" is seeded and read back to count plays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.JadProperties;

/** LinkMenu as Engine joins it: descriptor properties 10 (link), 11 (seconds), 12 (plays) and the record "pc". */
public class LinkMenuTest {
	// Sets the descriptor's DCP-10..12 (null: absent) for the next start.
	private static void descriptor(String link, String seconds, String plays) throws Exception {
		// Boots first so MIDletBridge has an emulator whose descriptor can be replaced.
		Midp.boot();
		JadProperties jad = new JadProperties();
		String[] values = { link, seconds, plays };
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null) {
				// Only non-null values become attributes, so null leaves a key absent rather than
				// empty.
				jad.getMainAttributes().putValue("DCP-" + (10 + i), values[i]);
			}
		}
		Field field = Common.class.getDeclaredField("jad");
		field.setAccessible(true);
		field.set(MIDletBridge.getMicroEmulator(), jad);
	}

	// Starts the game, stops the canvas loop and runs the frames of the loading bar here.
	private static DCPinata start() throws Exception {
		DCPinata game = Midp.startGame();
		// With the loop stopped, only the test's own update calls advance the game; ten of 30 ms
		// run its loading bar.
		MainCanvas.getInstance().stop();
		Thread.sleep(100);
		for (int i = 0; i < 10; i++) {
			game.update(30);
		}
		return game;
	}

	private static boolean shown(Engine game) throws Exception {
		Field field = Engine.class.getDeclaredField("linkShown");
		field.setAccessible(true);
		return field.getBoolean(game);
	}

	private static void press(Engine game, int side) {
		game.softKey(side);
		game.update(30);
	}

	/**
	 * Runs after every test so later starts see no properties.
	 */
	@After
	public void plainDescriptor() throws Exception {
		descriptor(null, null, null);
	}

	@Test
	public void startWithoutPropertiesRunsTheGame() throws Exception {
		descriptor(null, null, null);
		DCPinata game = start();
		assertFalse(shown(game));
		assertFalse(game.onCommand(Engine.getLinkMenu().getNextScene()));
		assertEquals("OK", Res.getCommandLabel(1));
	}

	@Test
	public void playsAreCountedAndSpentPlaysOfferOnlyLinkAndExit() throws Exception {
		descriptor("http://example.com/full", "0", "1");
		Res.saveRecord("pc", null, 1);
		DCPinata game = start();
		// Later asserts show one more play per start: two more starts take the record from 1 to 3.
		assertEquals(1, Res.loadRecord("pc")[0]);
		assertTrue(shown(game));
		press(game, 0);
		assertFalse(shown(game));
		Field active = Res.class.getDeclaredField("active");
		active.setAccessible(true);
		assertTrue(active.getBoolean(null));	// sound plays again
		for (int side = 0; side < 2; side++) {
			game = start();
			assertTrue(shown(game));
			press(game, side);
			// Pressing either soft key and then the other leaves the menu shown, since spent plays
			// leave only link and exit.
			press(game, 1 - side);
			assertTrue(shown(game));
		}
		assertEquals(3, Res.loadRecord("pc")[0]);
	}

	@Test
	public void timerCutsInAndLeavesOnlyExit() throws Exception {
		descriptor("nolink", "1", null);
		DCPinata game = start();
		press(game, 0);
		game.update(600);
		assertFalse(shown(game));
		// The first 600 ms leave the one-second timer running; the second 600 ms crosses it and
		// the menu appears.
		game.update(600);
		assertTrue(shown(game));
		press(game, 0);
		// Once the timer has shown the menu, neither soft key hides it.
		press(game, 1);
		assertTrue(shown(game));
	}
}
