import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// The MIDlet: shows the canvas, puts LinkMenu's screens before the game and hands the loop to the game's hooks.
public abstract class Engine extends MIDlet {
	private static Engine instance;
	private static LinkMenu linkMenu;
	private boolean linkShown;
	private boolean destroyed;

	public static Engine getInstance() {
		return instance;
	}

	public static LinkMenu getLinkMenu() {
		return linkMenu;
	}

	public final void refresh() {
		MainCanvas.requestRepaint();
	}

	public static Menu createMenu() {
		return new Menu();
	}

	public static void openUrl(String url) {
		try {
			instance.platformRequest(url);
		} catch (ConnectionNotFoundException e) {
		}
	}

	protected void startApp() {
		if (instance != this) {
			instance = this;
			Res.loadAudioMode();
			linkMenu = new LinkMenu();
			Display.getDisplay(this).setCurrent(MainCanvas.getInstance());
			MainCanvas.getInstance().start();
			return;
		}
		Display.getDisplay(this).setCurrent(MainCanvas.getInstance());
	}

	protected void pauseApp() {
		MainCanvas.getInstance().hideNotify();
	}

	public void destroyApp(boolean unconditional) {
		if (!this.destroyed) {
			this.destroyed = true;
			MainCanvas.getInstance().stop();
			Res.stopAll();
			notifyDestroyed();
		}
	}

	// A command LinkMenu may take (2 when the game has loaded, getNextScene() from its menu entry): true shows its screens.
	public final boolean onCommand(int command) {
		if (linkMenu.onCommand(command)) {
			this.linkShown = true;
			return true;
		}
		return false;
	}

	// One frame: LinkMenu's screens while they are up, else the game and LinkMenu's play timer.
	final void update(int delta) {
		if (this.linkShown) {
			this.linkShown = linkMenu.tick(delta) == 0;
			if (!this.linkShown) {
				MainCanvas.getInstance().resume();
			}
			return;
		}
		updateScene(delta);
		boolean timing = linkMenu.timing;
		linkMenu.advanceTimer(delta);
		if (timing && !linkMenu.timing) {
			this.linkShown = true;
		}
	}

	final void paint(Graphics g) {
		if (this.linkShown) {
			linkMenu.draw(g);
			return;
		}
		paintScene(g);
	}

	final void pointer(int x, int y) {
		if (this.linkShown) {
			linkMenu.onPointer(x, y);
			return;
		}
		onPointer(x, y);
	}

	// Soft key 0 left, 1 right: the focused menu of LinkMenu's screens, else the game's onKey(1) / onKey(5).
	final void softKey(int side) {
		if (this.linkShown) {
			Menu.focused.softKey(side);
			return;
		}
		onKey(side == 0 ? 1 : 5);
	}

	public abstract void updateScene(int delta);
	public abstract void paintScene(Graphics g);
	public abstract void onPointer(int x, int y);
	public abstract void onKey(int key);
	public abstract String[][] getStringKeys();
	public abstract String formatTime(int millis);
}
