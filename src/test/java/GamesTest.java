/*
 * Drives ClassicScene, GameScene and RunnerScene without the menu flow: start sets a scene up with
 * a loaded record, and frame calls tick(33) then render on one shared 176x208 off-screen Graphics.
 * Tests follow a scene's state codes from 100 (before play) to 101 (after the run), then read its
 * Screen's score, which is -1 for a failed run and positive for a finished one. Keys go in through
 * handleKey with action 0 for press, 1 for release and 3 for the soft key.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

// The three minigames driven as MinigameScreen drives them, to the end of a run.
public class GamesTest
{
	/**
	 * Shared by every test; Animation draws into it too once setGraphics has been called.
	 */
	private static Graphics g;
	private static GameContext font;

	@BeforeClass
	public static void boot() throws Exception
	{
		Midp.boot();
		g = Image.createImage(176, 208).getGraphics();
		font = new GameContext(null, null, Font.getDefaultFont(), 0, -1);
		Animation.setGraphics(g);
		Sprites.init();
		for (int i = 0; i < Sprites.pendingCount(); i++)
		{
			Sprites.loadNext();
		}
	}

	// Set a scene up as MinigameScreen.switchScreen and the loading state do.
	private static Stage start(Stage scene, int game, int level, int mode)
	{
		// Static state shared across tests, reset here before each scene is set up.
		TimeDisplay.menu = null;
		scene.setPosition(0, 0, 176, 208);
		scene.setTargetState(1);
		// The record is keyed by game, level and the level's difficulty class; variant carries the
		// play mode, such as mode 1 in the glider test.
		Screen screen = TimeDisplay.loadRecord(game, level, TimeDisplay.difficultyClass(level));
		screen.variant = mode;
		scene.setScreen(screen);
		scene.init(level, 17);
		scene.onCommand(2);
		scene.onCommand(1);
		return scene;
	}

	// One frame of state 35: tick then paint; returns what tick returned.
	private static int frame(Stage scene)
	{
		// 33 per frame matches milliseconds: the glider test counts 42 frames, 1386 ms, as still
		// inside its 1.6 s start animation.
		int result = scene.tick(33);
		scene.render(g);
		return result;
	}

	// Press a key for two frames, release it for one; returns what the ticks of the press returned.
	private static int press(Stage scene, int key)
	{
		scene.handleKey(key, 0);
		int result = frame(scene);
		// The larger of the two pressed ticks is reported, so a result from either frame is kept.
		result = Math.max(result, frame(scene));
		scene.handleKey(key, 1);
		frame(scene);
		return result;
	}

	// Run frames until the scene is in the given state.
	private static void runTo(Stage scene, int state, int maxFrames)
	{
		// Stops after maxFrames and lets the assert fail, so a scene stuck in a state cannot hang
		// the test.
		for (int i = 0; i < maxFrames && scene.getState() != state; i++)
		{
			frame(scene);
		}
		assertEquals(state, scene.getState());
	}

	// The left soft key: the flow hands the game its command 53.
	private static int softKey(Stage scene)
	{
		scene.handleKey(53, 3);
		return frame(scene);
	}

	@Test
	public void classicPinataBreaksAndReturnsTheTime()
	{
		Stage scene = start(new ClassicScene(font), 0, 2, 0);
		runTo(scene, 100, 10);
		softKey(scene);
		assertEquals(1, scene.getState());
		// Fourteen presses leave the pinata in play; the soft key that follows is the fifteenth
		// hit and moves it to state 2.
		for (int i = 0; i < 14; i++)
		{
			press(scene, 53);
		}
		assertEquals("level 2 takes 15 hits", 1, scene.getState());
		softKey(scene);
		assertEquals(2, scene.getState());
		runTo(scene, 101, 100);
		assertTrue(scene.getScreen().score > 0);
		// In state 101 the soft key makes tick return 1.
		assertEquals(1, softKey(scene));
	}

	@Test
	public void titleScreenDrawnBeforeItsMenuIsBuilt()
	{
		ClassicScene scene = new ClassicScene(font);
		scene.setState(100);
		// Passes if drawing state 100 throws nothing on a scene that never went through start or
		// init.
		scene.render(g);
	}

	@Test
	public void classicPinataNotBrokenInTimeFails()
	{
		Stage scene = start(new ClassicScene(font), 0, 0, 0);
		runTo(scene, 100, 10);
		press(scene, 53);
		press(scene, 53);
		// Only two hits on level 0, so the run times out within 1000 frames (33 s of game time)
		// and the score stays -1.
		runTo(scene, 101, 1000);
		assertEquals(-1, scene.getScreen().score);
	}

	// The private field of a scene.
	private static Object field(Object scene, String name) throws Exception
	{
		// getClass gives the concrete scene class; getDeclaredField does not find fields declared
		// in a superclass.
		Field f = scene.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(scene);
	}

	// Plays Sky Jump: steers toward the lowest unused platform above the last used one, boosts when it is far.
	private static void climb(Stage scene) throws Exception
	{
		// The direction key now held; a change releases the old one before pressing the new, and 0
		// means none.
		int held = 0;
		for (int i = 0; i < 3000 && scene.getState() == 1; i++)
		{
			Sprite player = (Sprite) field(scene, "player");
			Sprite[] platforms = (Sprite[]) field(scene, "platforms");
			int used = 0;
			Sprite next = null;
			for (int k = 0; k < platforms.length; k++)
			{
				// used becomes the largest y of any platform with a nonzero state; larger y is
				// higher here, as next is picked above it.
				if (platforms[k].state != 0 && platforms[k].y > used)
				{
					used = platforms[k].y;
				}
			}
			for (int k = 0; k < platforms.length; k++)
			{
				if (platforms[k].state == 0 && platforms[k].y > used && (next == null || platforms[k].y < next.y))
				{
					next = platforms[k];
				}
			}
			// Leads the player by a third of its horizontal speed: with next.x - player.x = 3000
			// and vx = 1500, d = 2500, past the 2000 dead zone, so 54 is held.
			int d = next == null ? 0 : next.x - player.x - player.vx / 3;
			int key = d > 2000 ? 54 : d < -2000 ? 52 : 0;
			if (key != held)
			{
				scene.handleKey(held, 1);
				scene.handleKey(key, 0);
				held = key;
			}
			int top = TimeDisplay.slotTop(player.y);
			assertTrue("the camera keeps the player on screen", top > 0 && top < 208);
			// Boosts only when the target is more than 20000 above and vy is negative, pressing 53
			// on even frames and releasing it on odd ones.
			boolean far = next == null || next.y - player.y > 20000 && player.vy < 0;
			scene.handleKey(53, far && i % 2 == 0 ? 0 : 1);
			frame(scene);
		}
		// Releases the last direction so no key stays down after the climb.
		scene.handleKey(held, 1);
	}

	@Test
	public void skyJumpReachesTheGoalHeight() throws Exception
	{
		Stage scene = start(new GameScene(font), 2, 0, 0);
		runTo(scene, 100, 10);
		press(scene, 53);
		runTo(scene, 1, 100);
		climb(scene);
		runTo(scene, 101, 200);
		assertTrue(scene.getScreen().score > 0);
		assertEquals(1, press(scene, 53));
	}

	@Test
	public void skyJumpFallingBackToTheGroundFails()
	{
		Stage scene = start(new GameScene(font), 2, 0, 0);
		runTo(scene, 100, 10);
		press(scene, 53);
		// With no key in play the run ends within 1000 frames with a score of -1.
		runTo(scene, 101, 1000);
		assertEquals(-1, scene.getScreen().score);
	}

	@Test
	public void gliderReachesTheFinishAndModeOneTakesOffPerCoin()
	{
		Stage scene = start(new RunnerScene(font), 1, 0, 1);
		runTo(scene, 100, 10);
		press(scene, 53);
		for (int i = 0; i < 42; i++)
		{
			frame(scene);
		}
		assertEquals("the start animation plays 1.6 s", 1, scene.getState());
		// At most 8 more frames, 1650 ms in all, pass the 1600 ms start animation and reach state
		// 2.
		runTo(scene, 2, 8);
		for (int i = 0; i < 3000 && scene.getState() != 5; i++)
		{
			// Holds 53 for 10 frames of every 30 and releases it for 20, until the scene reaches
			// state 5.
			scene.handleKey(53, i % 30 < 10 ? 0 : 1);
			frame(scene);
		}
		scene.handleKey(53, 1);
		runTo(scene, 101, 100);
		Screen screen = scene.getScreen();
		assertTrue(screen.items > 0);
		// In mode 1 each coin takes 100 off the elapsed time: 20000 ms with 12 items gives 18800.
		assertEquals(TimeDisplay.elapsedMillis - 100 * screen.items, screen.score);
		frame(scene);
		assertEquals(1, press(scene, 53));
	}
}
