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
		TimeDisplay.menu = null;
		scene.setPosition(0, 0, 176, 208);
		scene.setTargetState(1);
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
		int result = scene.tick(33);
		scene.render(g);
		return result;
	}

	// Press and release a key, a frame each; returns what the first tick returned.
	private static int press(Stage scene, int key)
	{
		scene.handleKey(key, 0);
		int result = frame(scene);
		scene.handleKey(key, 1);
		frame(scene);
		return result;
	}

	// Run frames until the scene is in the given state.
	private static void runTo(Stage scene, int state, int maxFrames)
	{
		for (int i = 0; i < maxFrames && scene.getState() != state; i++)
		{
			frame(scene);
		}
		assertEquals(state, scene.getState());
	}

	@Test
	public void classicPinataBreaksAndReturnsTheTime()
	{
		Stage scene = start(new ClassicScene(font), 0, 0, 0);
		runTo(scene, 100, 10);
		press(scene, 53);
		assertEquals(1, scene.getState());
		for (int i = 0; i < 5; i++)
		{
			press(scene, 53);
		}
		assertEquals(2, scene.getState());
		runTo(scene, 101, 100);
		assertTrue(scene.getScreen().score > 0);
		assertEquals(1, press(scene, 53));
	}

	@Test
	public void classicHitsGrowWithTheLevel()
	{
		Stage scene = start(new ClassicScene(font), 0, 2, 0);
		runTo(scene, 100, 10);
		press(scene, 53);
		for (int i = 0; i < 14; i++)
		{
			press(scene, 53);
		}
		assertEquals(1, scene.getState());
		press(scene, 53);
		assertEquals(2, scene.getState());
	}
}
