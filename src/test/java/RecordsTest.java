/*
 * Checks MinigameScreen's record keeping: best times stored when a run finishes, the settings mode
 * kept across a fresh Settings object, and a key sequence that raises the unlocked level.
 * Midp.boot runs once before every test in the class. Private MinigameScreen fields are read and
 * set by reflection, so a finished GameScene can be installed as the current screen before
 * onCommand(17). Results are read back through TimeDisplay.loadRecord and a new HighScores, so the
 * checks depend on the values being stored outside the screen object.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** Results, high scores, settings and saved progress, through MinigameScreen as the flow drives it. */
public class RecordsTest {
	@BeforeClass
	public static void boot() throws Exception {
		Midp.boot();
	}

	/**
	 * getDeclaredField also finds private fields, and setAccessible lets the test read and write
	 * them.
	 */
	private static Field field(String name) throws Exception {
		Field f = MinigameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static int unlockedLevel() throws Exception {
		// getInt(null) works only because unlockedLevel is static; for an instance field it would
		// throw NullPointerException.
		return field("unlockedLevel").getInt(null);
	}

	/** A finished GameScene run (game 2, level 1, difficulty class 1) handed to onCommand(17) as the flow does. */
	private static void finishRun(MinigameScreen screen, int time) throws Exception {
		GameScene scene = new GameScene(null);
		// The stored record for game 2, level 1, difficulty class 1 carries the run's time, so the
		// result lands in exactly that slot.
		Screen run = TimeDisplay.loadRecord(2, 1, 1);
		run.score = time;
		scene.setScreen(run);
		field("currentScreen").set(screen, scene);
		screen.onCommand(17);
	}

	@Test
	public void bestTimeIsKeptAndOnlyImproved() throws Exception {
		MinigameScreen screen = new MinigameScreen(null, null);
		finishRun(screen, 5000);
		// 7000 is slower than the stored 5000 and -1 is not a valid time, so neither may replace
		// the record.
		finishRun(screen, 7000);
		finishRun(screen, -1);
		assertEquals(5000, TimeDisplay.loadRecord(2, 1, 1).score);
		// HighScores.times at TimeDisplay.indexOf must agree with loadRecord for the same slot.
		assertEquals(5000, new HighScores().times[TimeDisplay.indexOf(2, 1, 1)]);
		finishRun(screen, 4000);
		assertEquals(4000, TimeDisplay.loadRecord(2, 1, 1).score);
		assertEquals(4000, new HighScores().times[TimeDisplay.indexOf(2, 1, 1)]);
	}

	@Test
	public void settingsModeSurvivesRestart() {
		Settings settings = new Settings();
		settings.open();
		settings.keyPressed('8', 0);
		settings.keyPressed('5', 0);
		assertEquals(4, settings.update(1));
		// With no new keys, the next update returns 0.
		assertEquals(0, settings.update(1));
		// A new Settings still reports mode 4, so the choice is stored and not just held in the
		// instance.
		assertEquals(4, new Settings().getMode());
		settings.open();
		settings.keyPressed('2', 0);
		settings.keyPressed('5', 0);
		assertEquals(1, settings.update(1));
		assertEquals(1, new Settings().getMode());
	}

	@Test
	public void secretCodeOpensEveryLevel() throws Exception {
		MinigameScreen screen = new MinigameScreen(null, null);
		int[] keys = { '1', '7', '3', '6', '4', '8', '4', '6' };
		for (int i = 0; i < keys.length - 1; i++) {
			screen.onInput(0, keys[i], 0);
		}
		// Seven of the eight keys leave the level unchanged.
		assertEquals(1, unlockedLevel());
		screen.onInput(0, keys[keys.length - 1], 0);
		assertEquals(10, unlockedLevel());
		assertNotNull(field("cheatMessage").get(screen));
	}
}
