import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menu flow (Stage2 over resource 65536) as the running game drives it, fed with keys through its canvas. */
public class FlowTest {
	private static DCPinata game;

	@BeforeClass
	public static void start() throws Exception {
		// Walks through the boot states to the menu's state 0, pressing 5 (key code 53) where a
		// state waits for it.
		game = Midp.startGame();
		waitFor(27);
		press(53);
		waitFor(28);
		press(53);
		waitFor(32);
		MainCanvas.getInstance().keyPressed(-7);
		waitFor(0);
	}

	private static Object field(Class type, Object owner, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static Stage2 flow() throws Exception {
		return (Stage2) field(DCPinata.class, game, "activeScene");
	}

	// The state, once loaded (-1 before); read between two frames of the game's loop.
	private static int state() throws Exception {
		// Holding the canvas lock keeps the game's loop from changing the scene while its fields
		// are read.
		synchronized (MainCanvas.getInstance()) {
			return flow() == null || flow().getLoadProgress() != -1 ? -1 : ((Integer) field(Stage2.class, flow(), "state")).intValue();
		}
	}

	private static void waitFor(int state) throws Exception {
		// Polls up to 800 times 25 ms, 20 s, and then the assert names the state reached.
		for (int i = 0; i < 800 && state() != state; i++) {
			Thread.sleep(25);
		}
		assertEquals(state, state());
	}

	private static void press(int key) {
		MainCanvas.getInstance().keyPressed(key);
		MainCanvas.getInstance().keyReleased(key);
	}

	/** Selects the row with this id in the current menu (as the arrow keys would) and fires it. */
	private static void choose(int id) throws Exception {
		// Focus is set under the canvas lock, so no frame runs halfway through the change.
		synchronized (MainCanvas.getInstance()) {
			((Menu) field(Stage2.class, flow(), "menu")).setFocus(id);
		}
		press(53);
	}

	@Test
	public void playPauseAndQuit() throws Exception {
		choose(2);
		waitFor(65536);
		press(54);
		press(56);
		press(56);
		press(53);
		waitFor(35);
		// Reaching state 35 must have put a RunnerScene in the handler, at progress 0.
		Stage scene = (Stage) field(MinigameScreen.class, field(Stage2.class, flow(), "handler"), "currentScreen");
		assertTrue(scene instanceof RunnerScene);
		assertEquals(0, scene.getProgress());
		MainCanvas.getInstance().keyPressed(-7);
		waitFor(10);
		choose(5);
		waitFor(65536);
		// Leaving the game drops the handler's screen.
		assertEquals(null, field(MinigameScreen.class, field(Stage2.class, flow(), "handler"), "currentScreen"));
		MainCanvas.getInstance().keyPressed(-7);
		waitFor(0);
	}

	// Turns an option row of the current menu to a value with the right key.
	private static void option(int id, int value) throws Exception {
		Menu menu = (Menu) field(Stage2.class, flow(), "menu");
		synchronized (MainCanvas.getInstance()) {
			menu.setFocus(id);
		}
		// Up to ten presses, 100 ms apart so the loop sees each one, before the value must match.
		for (int i = 0; i < 10 && menu.getOptionValue(id) != value; i++) {
			press(54);
			Thread.sleep(100);
		}
		assertEquals(value, menu.getOptionValue(id));
	}

	// The game being played.
	private static Stage scene() throws Exception {
		return (Stage) field(MinigameScreen.class, field(Stage2.class, flow(), "handler"), "currentScreen");
	}

	// Presses the key until the game leaves its state, holding it for a few of the game's frames each time.
	private static void pressUntilLeft(int state) throws Exception {
		// The 120 ms hold spans several frames, so a tick sees the key down; at most 40 tries,
		// about 10 s.
		for (int i = 0; i < 40 && scene() != null && scene().getState() == state; i++) {
			MainCanvas.getInstance().keyPressed(53);
			Thread.sleep(120);
			MainCanvas.getInstance().keyReleased(53);
			Thread.sleep(120);
		}
	}

	@Test
	public void finishedRunSavesItsTimeAndOpensTheNextLevel() throws Exception {
		Field unlocked = MinigameScreen.class.getDeclaredField("unlockedLevel");
		unlocked.setAccessible(true);
		// Only level 1 is open, so reaching level 2 after the run shows that the run unlocked it.
		unlocked.setInt(null, 1);
		choose(2);
		waitFor(65536);
		option(0, 0);		// Pinata
		option(1, 0);		// level 1
		choose(2);
		waitFor(35);
		for (int i = 0; i < 200 && scene().getState() != 100; i++) {
			Thread.sleep(25);
		}
		pressUntilLeft(100);
		pressUntilLeft(1);
		for (int i = 0; i < 200 && scene().getState() != 101; i++) {
			Thread.sleep(25);
		}
		int time = scene().getScreen().score;
		assertTrue(time > 0);
		pressUntilLeft(101);
		waitFor(65536);
		// The run's time must be in the table slot for game 0, level 0.
		assertEquals(time, new HighScores().times[TimeDisplay.indexOf(0, 0, TimeDisplay.difficultyClass(0))]);
		option(1, 1);		// level 2
		choose(2);
		waitFor(35);
		MainCanvas.getInstance().keyPressed(-7);
		waitFor(10);
		choose(5);
		waitFor(65536);
		MainCanvas.getInstance().keyPressed(-7);
		waitFor(0);
	}

	// Opens Options and reads its sound row (1 On, 0 Off); toggled, it waits until the row shows the other value.
	private static int soundRow(boolean toggle) throws Exception {
		choose(6);
		waitFor(4);
		Menu options = (Menu) field(Stage2.class, flow(), "menu");
		int value = options.getOptionValue(0);
		if (toggle) {
			choose(0);
			for (int i = 0; i < 800 && options.getOptionValue(0) == value; i++) {
				Thread.sleep(25);
			}
			value = options.getOptionValue(0);
		}
		MainCanvas.getInstance().keyPressed(-7);
		waitFor(0);
		return value;
	}

	@Test
	public void soundOptionIsKeptAcrossStarts() throws Exception {
		assertEquals(1, soundRow(false));
		start();
		// After each restart the row must show the value set before it: 1, then 0, then 1 again.
		assertEquals(0, soundRow(true));
		start();
		assertEquals(1, soundRow(true));
		start();
		assertEquals(1, soundRow(false));
	}

	@Test
	public void helpAndBack() throws Exception {
		choose(9);
		waitFor(30);
		MainCanvas.getInstance().keyPressed(-7);
		waitFor(0);
	}

	@Test
	public void resetDrivesItsSteps() throws Exception {
		Field unlocked = MinigameScreen.class.getDeclaredField("unlockedLevel");
		unlocked.setAccessible(true);
		unlocked.setInt(null, 10);
		// Gives game 2, level 1 a saved run and a best time, so reset has something to clear.
		Screen run = TimeDisplay.loadRecord(2, 1, 1);
		run.score = 3000;
		TimeDisplay.saveRecord(run);
		Res.getHighScores().setScores(TimeDisplay.indexOf(2, 1, 1), new int[] { 3000 });
		choose(6);
		waitFor(4);
		choose(5);
		// unlockedLevel changes on the game's thread; poll until it is back to 1.
		for (int i = 0; i < 800 && unlocked.getInt(null) != 1; i++) {
			Thread.sleep(25);
		}
		assertEquals(1, unlocked.getInt(null));
		waitFor(4);
		// A score of -1 marks that no run is saved.
		assertEquals(-1, TimeDisplay.loadRecord(2, 1, 1).score);
		assertEquals(0, new HighScores().times[TimeDisplay.indexOf(2, 1, 1)]);
		MainCanvas.getInstance().keyPressed(-7);
		waitFor(0);
	}
}
