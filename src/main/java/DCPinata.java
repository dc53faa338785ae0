/*
 * Runs the game's startup and then the live scene. updateScene calls advanceLoad once per frame,
 * and each call does one numbered setup step while paintScene shows a progress bar for the first
 * half. When every step is done, the built Stage2 becomes the active scene. Its own load progress
 * fills the second half of the bar, and once it reports -1 the scene paints itself. Pointer and
 * key input are dropped while loading is true. The other methods supply time text, string rows and
 * the shared progress-bar drawing.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCPinata extends Engine {
	/**
	 * Built in load step 3 and copied into nextScene when loading ends.
	 */
	private Stage2 pendingScene;
	private Stage2 activeScene;
	/**
	 * Set when loading ends; updateScene copies it into activeScene at the start of the next
	 * update, before that scene's update runs.
	 */
	private Stage2 nextScene;
	private boolean loaded;
	private boolean loading;
	private int stepCount;
	private int step;
	/**
	 * Last progress read from the active scene. Once it becomes -1 it is never read again, so from
	 * then on the scene paints itself instead of the bar.
	 */
	private int progress;
	private GameContext headerLabel;
	private GameContext bodyLabel;
	private GameContext footerLabel;

	public final void updateScene(int delta) {
		if (!loaded) {
			this.advanceLoad();
			return;
		}
		if (this.nextScene != this.activeScene) {
			this.activeScene = this.nextScene;
		}
		if (this.activeScene != null) {
			this.activeScene.update(delta);
			if (this.progress != -1) {
				this.progress = this.activeScene.getLoadProgress();
			}
		}
	}

	private void advanceLoad() {
		// The first call only arms the sequence, so setup step 0 runs on the next frame.
		if (!this.loading) {
			this.stepCount = 6;
			this.step = 0;
			this.loading = true;
			return;
		}
		// Doing one step per call spreads setup over six frames, so paintScene can redraw the bar
		// between them.
		if (this.step < this.stepCount) {
			switch (this.step) {
			case 0:
				initEngine();
				break;
			case 1:
				this.initLabels();
				break;
			case 2:
				initMenus();
				break;
			case 3:
				this.pendingScene = new Stage2(65536, new MinigameScreen(this.footerLabel, this.bodyLabel));
				break;
			case 4:
				loadCommands();
				break;
			case 5:
				for (int i = 0; i < Sprites.pendingCount(); ++i) {
					Sprites.loadNext();
				}
				break;
			}
			++this.step;
			return;
		}
		// Reached on the call after step 5 has run.
		this.loaded = true;
		this.loading = false;
		this.nextScene = this.pendingScene;
		this.onCommand(2);
		this.refresh();
	}

	private static void initEngine() {
		Sprites.init();
	}

	private void initLabels() {
		// If an IOException is thrown, the labels not yet built stay null and the default fonts
		// are not set.
		try {
			// A font stays null whenever its image loaded, so each GameContext gets either an
			// image or a system font.
			Font headerFont = null;
			Font bodyFont = null;
			Font footerFont = null;
			Image headerImage = Res.loadImage(65541);
			Image bodyImage = Res.loadImage(65539);
			Image footerImage = Res.loadImage(65537);
			// System fonts stand in for missing font images.
			if (headerImage == null) {
				headerFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			}
			if (bodyImage == null) {
				bodyFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
			}
			if (footerImage == null) {
				footerFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			}
			this.headerLabel = new GameContext(headerImage, Res.loadFontData(65542), headerFont, 0, -1);
			this.bodyLabel = new GameContext(bodyImage, Res.loadFontData(65540), bodyFont, 0xFFFFFF, 0);
			this.footerLabel = new GameContext(footerImage, Res.loadFontData(65538), footerFont, 0xFFFF00, 0);
			Menu.setDefaultFonts(this.footerLabel, this.headerLabel, this.bodyLabel);
			Res.setDefaultFont(this.bodyLabel);
			return;
		} catch (IOException e) {
		}
	}

	private static void initMenus() {
		Frame[] firstFrames = Sprites.loadFrames(new int[]{65563, 65565, 65564});
		Frame[] secondFrames = Sprites.loadFrames(new int[]{65566, 65568, 65567});
		Menu.setIndicators(new Animation(firstFrames, true), new Animation(secondFrames, true));
	}

	private static void loadCommands() {
		byte[] data = Res.loadBytes(196763);
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
		// offset counts the bytes consumed so the loop stops at the end of the array; each pass
		// adds 11 for the 1+4+1+4+1 bytes read.
		int offset = 0;
		int length = data.length;
		try {
			// Each 11-byte record: id, text id, image source flag, image id, flags.
			while (offset < length) {
				int commandId = stream.read();
				int textId = stream.readInt();
				boolean fromSprites = stream.read() == 1;
				int imageId = stream.readInt();
				int flags = stream.read();
				offset += 11;
				Image image = null;
				// An image id of -1 leaves the command without an image.
				if (imageId != -1) {
					if (fromSprites) {
						image = Sprites.getImage(imageId);
					} else {
						image = Res.loadImage(imageId);
					}
				}
				Res.defineCommand(commandId, textId, image, flags);
			}
		} catch (IOException e) {
		}
	}

	public final void paintScene(Graphics g) {
		if (this.loading) {
			// Loading fills 0 to 50 percent; for example, step 3 of 6 gives 3 * 50 / 6 = 25.
			drawProgressBar(g, this.step * 50 / this.stepCount);
			return;
		}
		if (this.activeScene != null) {
			if (this.progress != -1) {
				// Scene progress from 0 to 100 is halved into 50 to 100, so 60 gives 80.
				drawProgressBar(g, 50 + (this.progress >> 1));
				return;
			}
			this.activeScene.paint(g);
		}
	}

	public final void onPointer(int x, int y) {
		if (this.loading) {
			return;
		}
		if (this.activeScene != null) {
			this.activeScene.pointerPressed(x, y);
		}
	}

	public final void onKey(int key) {
		if (this.loading) {
			return;
		}
		if (this.activeScene != null) {
			if (key == 1) {
				this.activeScene.primaryAction();
				return;
			}
			// Any key other than 1 and 5 is ignored.
			if (key == 5) {
				this.activeScene.secondaryAction();
			}
		}
	}

	public final String[][] getStringKeys() {
		// Forty-five single-string rows: fifteen each of strings 112, 113 and 114, in that order.
		return new String[][] { { Res.getString(112) }, { Res.getString(112) }, { Res.getString(112) },
				{ Res.getString(112) }, { Res.getString(112) }, { Res.getString(112) }, { Res.getString(112) },
				{ Res.getString(112) }, { Res.getString(112) }, { Res.getString(112) }, { Res.getString(112) },
				{ Res.getString(112) }, { Res.getString(112) }, { Res.getString(112) }, { Res.getString(112) },
				{ Res.getString(113) }, { Res.getString(113) }, { Res.getString(113) }, { Res.getString(113) },
				{ Res.getString(113) }, { Res.getString(113) }, { Res.getString(113) }, { Res.getString(113) },
				{ Res.getString(113) }, { Res.getString(113) }, { Res.getString(113) }, { Res.getString(113) },
				{ Res.getString(113) }, { Res.getString(113) }, { Res.getString(113) }, { Res.getString(114) },
				{ Res.getString(114) }, { Res.getString(114) }, { Res.getString(114) }, { Res.getString(114) },
				{ Res.getString(114) }, { Res.getString(114) }, { Res.getString(114) }, { Res.getString(114) },
				{ Res.getString(114) }, { Res.getString(114) }, { Res.getString(114) }, { Res.getString(114) },
				{ Res.getString(114) }, { Res.getString(114) } };
	}

	public final String formatTime(int millis) {
		// Minutes are split out and then folded back into seconds. For example, 75,432 ms gives 1
		// minute, rest 15,432, 15 seconds and 43 hundredths, printed as "75.43". Hundredths below
		// 10 get a leading zero, as in "3.05".
		int minutes = millis / 60000;
		int rest = millis - minutes * 60000;
		int seconds = rest / 1000;
		int hundredths = (rest - seconds * 1000) / 10;
		return new StringBuffer().append(Integer.toString(seconds + minutes * 60)).append(".")
				.append(hundredths < 10 ? "0" : "").append(hundredths).toString();
	}

	public static void drawProgressBar(Graphics g, int progress) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, Res.getWidth(), Res.getHeight());
		// On a 176 by 208 screen the bar is 88 by 8, at left 44 and top 100; its height never
		// drops below 5.
		int width = Res.getWidth() * 88 / 176;
		int height = Res.getHeight() * 8 / 208;
		if (height < 5) {
			height = 5;
		}
		// Subtraction binds before the shift, so this halves the space left beside the bar and
		// centres it.
		int left = Res.getWidth() - width >> 1;
		int top = Res.getHeight() - height >> 1;
		// The fill sits 2 pixels inside the outline on each side, so at 100 percent it spans width
		// - 4.
		int fill = (width - 4) * progress / 100;
		g.setColor(0);
		g.drawRect(left, top, width - 1, height - 1);
		g.fillRect(left + 2, top + 2, fill, height - 4);
	}
}
