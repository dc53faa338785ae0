import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The full-screen canvas: runs the game loop, queues the keys, hands soft keys and pointer presses to Engine.
public final class MainCanvas extends Canvas implements Runnable {
	private static MainCanvas instance;
	private static Vector keys = new Vector();
	public boolean resumePending;
	private Thread thread;

	private MainCanvas() {
		setFullScreenMode(true);
	}

	public static MainCanvas getInstance() {
		if (instance == null) {
			instance = new MainCanvas();
		}
		return instance;
	}

	public static void requestRepaint() {
		getInstance().repaint();
	}

	// Back from a pause: sound on again and a fresh frame.
	public final void resume() {
		Res.setActive(true);
		repaint();
	}

	final void start() {
		this.thread = new Thread(this);
		this.thread.start();
	}

	final void stop() {
		this.thread = null;
	}

	// The oldest queued key event {rawKeyCode, type (0 pressed, 1 released)}, or null.
	public static int[] nextKey() {
		synchronized (keys) {
			if (keys.isEmpty()) {
				return null;
			}
			int[] event = (int[]) keys.elementAt(0);
			keys.removeElementAt(0);
			return event;
		}
	}

	// About 30 frames a second: tick the game, then paint it.
	public void run() {
		long last = System.currentTimeMillis();
		while (this.thread == Thread.currentThread()) {
			long now = System.currentTimeMillis();
			if (this.resumePending) {
				this.resumePending = false;
				resume();
			}
			synchronized (this) {
				Engine.getInstance().update((int) (now - last));
			}
			repaint();
			last = now;
			long wait = 33 - (System.currentTimeMillis() - now);
			try {
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		synchronized (this) {
			Animation.setGraphics(g);
			Engine.getInstance().paint(g);
		}
	}

	protected void keyPressed(int keyCode) {
		key(keyCode, 0);
	}

	protected void keyRepeated(int keyCode) {
		key(keyCode, 0);
	}

	protected void keyReleased(int keyCode) {
		key(keyCode, 1);
	}

	// Soft keys (-6 left, -7 right) go to Engine when pressed; every other key to the queue.
	private void key(int keyCode, int type) {
		if (keyCode == -6 || keyCode == -7) {
			if (type == 0) {
				synchronized (this) {
					Engine.getInstance().softKey(keyCode == -6 ? 0 : 1);
				}
			}
			return;
		}
		keys.addElement(new int[] { keyCode, type });
	}

	protected void pointerPressed(int x, int y) {
		synchronized (this) {
			Engine.getInstance().pointer(x, y);
		}
	}

	protected void hideNotify() {
		Res.setActive(false);
	}

	protected void showNotify() {
		resume();
	}
}
