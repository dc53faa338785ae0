import javax.microedition.lcdui.Graphics;

public interface Stage
{
	// Set the owning screen.
	void setScreen(Screen screen);

	// Return the owning screen.
	Screen getScreen();

	/**
	 * The value GameScene's tick returns when the result menu is left.
	 */
	void setTargetState(int targetState);

	// Release the resources held by this stage.
	void update();

	// Return the current state of the stage.
	int getState();

	// Return the load progress (0-100) of this stage.
	int getProgress();

	// Respond to a command from the engine.
	void onCommand(int command);

	void init(int level, int startY);

	// Set the view rectangle of the stage.
	void setPosition(int x, int y, int width, int height);

	// Render one frame of the stage.
	void render(Graphics graphics);

	// Advance the stage by the elapsed milliseconds; returns a result,
	// or -1 to stay in the current state.
	int tick(int delta);

	// Route a key event to this stage.
	void handleKey(int key, int action);

	void finish();
}
