/*
 * The menu is a list of Items kept in a Vector, with add replacing any row of the same id in
 * place. open makes a menu the focused one; each update then drains MainCanvas's key queue through
 * handleKey and act, which, like softKey and pointerPressed, store a pending choice that update
 * returns once and then clears. draw lays out the title, scrolls the rows around the selection,
 * draws the scroll indicators and the soft-key bar, and records each row's screen position in
 * rowY. pointerPressed hit-tests against those positions, so it needs a draw to have run first. A
 * menu's own fonts fall back to the shared defaults, and a null font falls back to the system
 * default font.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The menu widget: a title, rows of items and options, soft-key commands, keys, pointer and drawing.
public final class Menu {
	/**
	 * In mode 2 the selected row is also neither highlighted nor drawn in the selected font.
	 */
	public int state;					// mode: 2 a caption (no box), 4/5 a box sized to its content, others a full-screen list
	public int selectedIndex = -1;		// the selected row, -1 while no row is selectable
	/**
	 * Set by open and cleared by dispose; update reads keys only while its menu is this one, and
	 * Engine sends soft keys to it.
	 */
	static Menu focused;				// the open menu that update() feeds with the queued keys

	private static final int PAD = 4;
	private static final int[] ANCHORS = { Graphics.LEFT, Graphics.HCENTER, Graphics.RIGHT };
	/**
	 * Used for a slot wherever the menu's own font in that slot is null.
	 */
	private static GameContext[] defaultFonts = new GameContext[3];
	private static Animation upIndicator;
	private static Animation downIndicator;

	private GameContext[] fonts = new GameContext[3];	// title, item, selected item
	private Vector items = new Vector();
	private Item title;
	private int[] commands = { -1, -1 };	// left and right soft-key commands, -1 for none
	/**
	 * Set by softKey, act or a pointer press; update hands it out once and clears it, so each
	 * choice is reported once.
	 */
	private int[] choice;					// what the next update returns
	private int anchorX = 1;				// 0 left, 1 centre, 2 right
	private int gap = 2;					// pixels between rows
	private int anchorY = 1;				// 0 top, 1 centre, 2 bottom
	private Image background;
	private int backgroundWidth;
	private int x;
	private int y;
	private int width = Res.getWidth();
	private int height = Res.getHeight();
	private int first;						// first row drawn
	private int last = -1;					// last row drawn
	/**
	 * Holds n + 1 entries after a draw; only entries first..last + 1 hold positions from that
	 * draw.
	 */
	private int[] rowY = new int[1];		// screen top of each drawn row, and the end of the last

	private static final class Item {
		int id;
		int command;					// -1: a text row, not selectable
		String text;
		Image image;
		Animation anim;
		String[] labels;
		Image[] valueImages;
		Animation valueAnim;
		int count;						// number of values of an option, 0 for a plain item
		int value;
		int[] timings;
		int time;
		GameContext font;
	}

	public final void softKey(int side) {
		if (commands[side] != -1) {
			// For example, with the row of id 7 selected and command 3 on the left, softKey(0)
			// yields {7, 3}; with no selectable row the id is -1.
			choice = new int[] { selectedIndex >= 0 ? ((Item) items.elementAt(selectedIndex)).id : -1, commands[side] };
		}
	}

	public static void setDefaultFonts(GameContext title, GameContext item, GameContext selected) {
		defaultFonts = new GameContext[] { title, item, selected };
	}

	public static void setIndicators(Animation up, Animation down) {
		upIndicator = up;
		downIndicator = down;
	}

	public final void setFonts(GameContext title, GameContext item, GameContext selected) {
		fonts = new GameContext[] { title, item, selected };
	}

	public final void setTitleFonts(GameContext a, GameContext b, GameContext c) {
		setFonts(a, b, c);
	}

	// a: horizontal anchor of the rows (0 left, 1 centre, 2 right), b: pixels between rows,
	// c: vertical anchor of the rows in the box (0 top, 1 centre, 2 or more bottom).
	public final void setLayout(int a, int b, int c) {
		gap = b;
		setAnchor(a, c);
	}

	/**
	 * The icon argument is ignored, and only the first of the images is kept.
	 */
	public final void addItem(int id, int icon, String text, Image[] images, int command) {
		add(id, text, images, null, command);
	}

	public final void addAnimatedItem(int id, int icon, String text, Animation anim, int command) {
		add(id, text, null, anim, command);
	}

	public final void addOption(int id, String text, Image[] images, String[] labels, Image[] valueImages, int command) {
		Item item = add(id, text, images, null, command);
		item.labels = labels;
		item.valueImages = valueImages;
		// The labels decide the count when both are given; the value then cycles modulo this
		// count.
		item.count = labels != null ? labels.length : valueImages.length;
	}

	public final void addAnimatedOption(int id, String text, Animation anim, String[] labels, Animation valueAnim, int command) {
		Item item = add(id, text, null, anim, command);
		item.labels = labels;
		item.valueAnim = valueAnim;
		// getFrameCount is a total in milliseconds, so for a strip of 1 ms frames it equals the
		// number of frames, and iconOf passes the value back as a time.
		item.count = labels != null ? labels.length : valueAnim.getFrameCount();
	}

	// Adds a row, or replaces the row of the same id in its place.
	private Item add(int id, String text, Image[] images, Animation anim, int command) {
		// A replacing row is a new Item, so its value, timings, font and blink time start over.
		// The first selectable row added becomes the selection when none is set.
		Item item = new Item();
		item.id = id;
		item.text = text;
		item.image = images != null ? images[0] : null;
		item.anim = anim;
		item.command = command;
		int i = indexOf(id);
		if (i < 0) {
			i = items.size();
			items.addElement(item);
		} else {
			items.setElementAt(item, i);
		}
		if (selectedIndex < 0 && command != -1) {
			selectedIndex = i;
		}
		return item;
	}

	private int indexOf(int id) {
		for (int i = 0; i < items.size(); i++) {
			if (((Item) items.elementAt(i)).id == id) {
				return i;
			}
		}
		return -1;
	}

	public final int getOptionValue(int id) {
		int i = indexOf(id);
		// An unknown id reads as 0.
		return i < 0 ? 0 : ((Item) items.elementAt(i)).value;
	}

	public final void setOptionValue(int id, int value) {
		int i = indexOf(id);
		if (i >= 0) {
			((Item) items.elementAt(i)).value = value;
		}
	}

	public final void setMode(int mode) {
		state = mode;
	}

	public final void addCommand(int command, int side) {
		commands[side] = command;
	}

	public final void setTitle(String text, Animation anim, int icon) {
		title = new Item();
		title.text = text;
		title.anim = anim;
	}

	public final void setImageTitle(String text, Image image, int icon) {
		title = new Item();
		title.text = text;
		title.image = image;
	}

	// The row blinks between its own font (even phases) and the menu's font (odd phases).
	public final void setItemTimings(int id, int[] timings) {
		int i = indexOf(id);
		if (i >= 0) {
			((Item) items.elementAt(i)).timings = timings;
		}
	}

	public final void setItemFont(int id, GameContext font) {
		int i = indexOf(id);
		if (i >= 0) {
			((Item) items.elementAt(i)).font = font;
		}
	}

	public final void setAnchor(int x, int y) {
		// Values above 2 act as 2, that is, right or bottom.
		anchorX = Math.min(x, 2);
		anchorY = Math.min(y, 2);
	}

	// Horizontal alignment of the rows in Graphics anchor bits (LEFT, HCENTER, RIGHT).
	public final void setAlignment(int alignment) {
		// LEFT wins when both LEFT and RIGHT are set; neither gives centre.
		anchorX = (alignment & Graphics.LEFT) != 0 ? 0 : (alignment & Graphics.RIGHT) != 0 ? 2 : 1;
	}

	// The box is drawn width pixels wide (when > 0), centred in the bounds, the image centred in it.
	public final void setBackground(Image image, int width) {
		background = image;
		backgroundWidth = width;
	}

	public final void setFocus(int id) {
		int i = indexOf(id);
		if (i >= 0) {
			selectedIndex = i;
		}
	}

	public final int preferredWidth(int available) {
		// Each item is measured in the font it would be drawn in now, so the selected row is
		// measured in the selected font.
		int w = title != null ? rowWidth(title, font(0)) : 0;
		for (int i = 0; i < items.size(); i++) {
			w = Math.max(w, rowWidth((Item) items.elementAt(i), fontOf(i)));
		}
		// Padding is 4 * PAD = 16 pixels across.
		return Math.min(available, w + 4 * PAD);
	}

	public final int preferredHeight(int width, int available) {
		// Every row adds its gap, so starting at -gap cancels the one after the last row. Two
		// 10-pixel rows with gap 2 give 8 - 2 + 12 + 12 = 30.
		int h = 2 * PAD - gap + (title != null ? rowHeight(title, font(0)) + gap : 0);
		for (int i = 0; i < items.size(); i++) {
			h += rowHeight((Item) items.elementAt(i), fontOf(i)) + gap;
		}
		return Math.min(available, h);
	}

	public final void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public final void open() {
		focused = this;
		// Dropping any pending choice keeps a stale one from being returned after reopening.
		choice = null;
	}

	// A press on the soft-key bar acts as that soft key; on a selectable row, selects and fires it.
	public final void pointerPressed(int x, int y) {
		// The bar only counts when a label exists, as in draw; the left half of the screen is soft
		// key 0.
		if ((label(0) != null || label(1) != null) && y >= Res.getHeight() - Res.softKeyHeight()) {
			softKey(x < Res.getWidth() / 2 ? 0 : 1);
			return;
		}
		for (int i = first; i <= last; i++) {
			// Positions come from the last draw; firing an option through act also advances its
			// value.
			if (y >= rowY[i] && y < rowY[i + 1] && ((Item) items.elementAt(i)).command != -1) {
				selectedIndex = i;
				act(53);
			}
		}
	}

	public final void draw(Graphics g) {
		draw(g, 0, 0);
	}

	public final void draw(Graphics g, int ox, int oy) {
		int bx = x + ox;
		int by = y + oy;
		int bw = width;
		// A narrower background width centres the box: bounds 240 wide with width 200 move the box
		// 20 pixels right.
		if (backgroundWidth > 0 && backgroundWidth < bw) {
			bx += (bw - backgroundWidth) >> 1;
			bw = backgroundWidth;
		}
		boolean bar = label(0) != null || label(1) != null;
		// Rows end PAD above the lower of the box bottom and the screen top of the soft-key bar.
		int bottom = Math.min(by + height, oy + Res.getHeight() - (bar ? Res.softKeyHeight() : 0)) - PAD;
		if (state != 2) {
			g.setColor(0x183C64);
			g.fillRect(bx, by, bw, bottom + PAD - by);
			g.setColor(0xFFFFFF);
			g.drawRect(bx, by, bw - 1, bottom + PAD - by - 1);
		}
		if (background != null) {
			// The image is centred between the box top and the box bottom that was actually drawn.
			g.drawImage(background, bx + bw / 2, (by + bottom + PAD) / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
		int left = bx + PAD;
		int area = bw - 2 * PAD;
		int top = by + PAD;
		if (title != null) {
			GameContext font = font(0);
			// The title is always centred, whatever the horizontal anchor.
			drawRow(g, title, font, left + (area - rowWidth(title, font)) / 2, top, 1);
			top += rowHeight(title, font) + gap;
		}

		// Scroll so that the selected row shows; place the rows by the vertical anchor when all fit.
		int n = items.size();
		if (rowY.length != n + 1) {
			rowY = new int[n + 1];
		}
		// With rows 20 high, gap 2 and 64 pixels free, rows 0 to 2 span 64 and fit. Selecting row
		// 3 makes the span 86, so first moves to 1, where rows 1 to 3 span 64.
		if (span(0, n - 1) <= bottom - top) {
			first = 0;
		} else if (selectedIndex >= 0 && selectedIndex < first) {
			first = selectedIndex;
		}
		while (selectedIndex > first && span(first, selectedIndex) > bottom - top) {
			first++;
		}
		int ry = top;
		if (first == 0 && span(0, n - 1) <= bottom - top) {
			// The anchor hands out the spare height: 0 none, 1 half, 2 all. With 30 spare and
			// anchor 1 the rows move down 15.
			ry += (bottom - top - span(0, n - 1)) * anchorY / 2;
		}
		// This leaves last below first when no row gets drawn.
		last = first - 1;
		for (int i = first; i < n; i++) {
			Item item = (Item) items.elementAt(i);
			GameContext font = fontOf(i);
			int h = rowHeight(item, font);
			// The first visible row is always drawn, even when it is taller than the space.
			if (i > first && ry + h > bottom) {
				break;
			}
			if (i == selectedIndex && state != 2) {
				g.setColor(0x3C78C8);
				g.fillRect(bx + 2, ry - 1, bw - 4, h + 2);
			}
			// The row's left edge moves by anchorX / 2 of the free width: 0, half or all of it.
			drawRow(g, item, font, left + (area - rowWidth(item, font)) * anchorX / 2, ry, anchorX);
			rowY[i] = ry;
			ry += h + gap;
			rowY[i + 1] = ry;
			last = i;
		}
		// The up indicator shows only when rows are hidden above, and the down indicator only when
		// rows are cut off below.
		if (first > 0 && upIndicator != null) {
			upIndicator.draw(g, bx + bw - PAD - upIndicator.getWidth(), top);
		}
		if (last < n - 1 && downIndicator != null) {
			downIndicator.draw(g, bx + bw - PAD - downIndicator.getWidth(), bottom - downIndicator.getHeight());
		}

		if (bar) {
			int sh = Res.softKeyHeight();
			int sy = oy + Res.getHeight() - sh;
			GameContext font = font(0);
			g.setColor(0);
			g.fillRect(ox, sy, Res.getWidth(), sh);
			// The labels use the title font and are centred vertically in the bar.
			sy += (sh - lineHeight(font)) / 2;
			if (label(0) != null) {
				drawText(g, font, label(0), ox + 2, sy, Graphics.LEFT);
			}
			if (label(1) != null) {
				drawText(g, font, label(1), ox + Res.getWidth() - 2, sy, Graphics.RIGHT);
			}
		}
	}

	// The height of rows from..to with the gaps between them.
	private int span(int from, int to) {
		// Starting at -gap counts gaps only between rows; an empty range gives -gap, which fits
		// any space.
		int h = -gap;
		for (int i = from; i <= to; i++) {
			h += rowHeight((Item) items.elementAt(i), fontOf(i)) + gap;
		}
		return h;
	}

	private String label(int side) {
		String text = commands[side] == -1 ? null : Res.getCommandLabel(commands[side]);
		// A missing or empty label counts as none, which also hides the bar.
		return text == null || text.length() == 0 ? null : text;
	}

	public final int[] update(int dt) {
		int[] event;
		// Keys after a choice stay queued for the next update, and an unfocused menu leaves the
		// queue alone.
		while (focused == this && choice == null && (event = MainCanvas.nextKey()) != null) {
			handleKey(event[0], event[1]);
		}
		if (title != null && title.anim != null) {
			title.anim.update(dt);
		}
		for (int i = 0; i < items.size(); i++) {
			Item item = (Item) items.elementAt(i);
			// This time drives the blinking in lit.
			item.time += dt;
			if (item.anim != null) {
				item.anim.update(dt);
			}
		}
		int[] result = choice;
		choice = null;
		return result;
	}

	public final void handleKey(int key, int type) {
		// Only type 0 acts, which MainCanvas also sends for key repeats; releases are ignored.
		if (type == 0) {
			act(Res.mapKey(key));
		}
	}

	// Up/down move among the selectable rows (they scroll a menu that has none), left/right change
	// an option's value, fire chooses: the next update returns {id, command}.
	private void act(int key) {
		int n = items.size();
		if (key == 50 || key == 56) {
			int step = key == 50 ? -1 : 1;
			if (selectedIndex < 0) {
				// With no selectable row, up and down only shift the first drawn row, kept within
				// 0..n - 1.
				first = Math.max(0, Math.min(n - 1, first + step));
			}
			for (int i = 1; selectedIndex >= 0 && i <= n; i++) {
				// The search wraps: with 4 rows and row 0 selected, up tries (-1 % 4 + 4) % 4 = 3
				// first. After n steps it comes back to the current row.
				int j = ((selectedIndex + step * i) % n + n) % n;
				if (((Item) items.elementAt(j)).command != -1) {
					selectedIndex = j;
					break;
				}
			}
		} else if ((key == 52 || key == 53 || key == 54) && selectedIndex >= 0) {
			Item item = (Item) items.elementAt(selectedIndex);
			if (item.count > 0) {
				// Left adds count - 1, which steps back with wrap-around: a count of 3 and a value
				// of 0 give 2.
				item.value = (item.value + (key == 52 ? item.count - 1 : 1)) % item.count;
			}
			// Left and right do nothing on a plain row; fire chooses any row.
			if (item.count > 0 || key == 53) {
				choice = new int[] { item.id, item.command };
			}
		}
	}

	/**
	 * Title, commands and fonts are kept; only the rows and selection go.
	 */
	public final void dispose() {
		items.removeAllElements();
		selectedIndex = -1;
		if (focused == this) {
			focused = null;
		}
	}

	private GameContext font(int i) {
		// Slot 0 is the title, 1 an item and 2 the selected item; the result may still be null.
		return fonts[i] != null ? fonts[i] : defaultFonts[i];
	}

	private GameContext fontOf(int i) {
		Item item = (Item) items.elementAt(i);
		// A row's own font shows only in its lit phases; otherwise it takes the item or selected
		// font.
		if (item.font != null && lit(item)) {
			return item.font;
		}
		return font(i == selectedIndex && state != 2 ? 2 : 1);
	}

	private static boolean lit(Item item) {
		if (item.timings == null) {
			return true;
		}
		int total = 0;
		for (int k = 0; k < item.timings.length; k++) {
			total += item.timings[k];
		}
		// With timings {500, 250} and time 600: t = 600 goes past 500, leaving 100 in phase 1,
		// which is odd, so the row is not lit.
		int t = item.time % total;
		int k = 0;
		while (t >= item.timings[k]) {
			t -= item.timings[k++];
		}
		return (k & 1) == 0;
	}

	private static String textOf(Item item) {
		String text = item.text == null ? "" : item.text;
		if (item.labels == null) {
			return text;
		}
		// An option shows its current label between angle brackets after the text.
		String value = "< " + item.labels[item.value] + " >";
		return text.length() == 0 ? value : text + " " + value;
	}

	// The picture of a row: an Image, an Animation or null.
	private static Object iconOf(Item item) {
		if (item.valueImages != null) {
			return item.valueImages[item.value];
		}
		if (item.valueAnim != null) {
			// The value is used as a time, which picks frame number value in a strip of 1 ms
			// frames.
			item.valueAnim.setFrame(item.value);
			return item.valueAnim;
		}
		// An Image takes precedence over the row's animation.
		return item.image != null ? (Object) item.image : item.anim;
	}

	private static int iconSize(Object icon, boolean vertical) {
		if (icon instanceof Image) {
			return vertical ? ((Image) icon).getHeight() : ((Image) icon).getWidth();
		}
		if (icon instanceof Animation) {
			return vertical ? ((Animation) icon).getHeight() : ((Animation) icon).getWidth();
		}
		return 0;
	}

	private static int rowWidth(Item item, GameContext font) {
		int w = iconSize(iconOf(item), false);
		String text = textOf(item);
		if (text.length() > 0) {
			w += (w > 0 ? PAD : 0) + textWidth(font, text);
		}
		return w;
	}

	private static int rowHeight(Item item, GameContext font) {
		return Math.max(iconSize(iconOf(item), true), textHeight(font, textOf(item)));
	}

	private static void drawRow(Graphics g, Item item, GameContext font, int x, int y, int anchor) {
		Object icon = iconOf(item);
		int w = iconSize(icon, false);
		if (icon instanceof Image) {
			g.drawImage((Image) icon, x, y, Graphics.TOP | Graphics.LEFT);
		} else if (icon != null) {
			((Animation) icon).draw(g, x, y);
		}
		String text = textOf(item);
		if (text.length() > 0) {
			x += w > 0 ? w + PAD : 0;
			// Shifting by anchor / 2 of the text width and anchoring the text the same way keeps
			// its left edge at x.
			drawText(g, font, text, x + textWidth(font, text) * anchor / 2, y, ANCHORS[anchor]);
		}
	}

	private static int lineHeight(GameContext font) {
		return font != null ? font.getHeight() : Font.getDefaultFont().getHeight();
	}

	private static int textWidth(GameContext font, String text) {
		return font != null ? font.stringWidth(text) : Font.getDefaultFont().stringWidth(text);
	}

	private static int textHeight(GameContext font, String text) {
		int lines = 1;
		// The break counted is the two characters backslash and n, as in GameContext.
		for (int i = text.indexOf("\\n"); i >= 0; i = text.indexOf("\\n", i + 2)) {
			lines++;
		}
		return lines * lineHeight(font);
	}

	private static void drawText(Graphics g, GameContext font, String text, int x, int y, int anchor) {
		if (font != null) {
			font.drawString(g, text, x, y, Graphics.TOP | anchor);
			return;
		}
		// The system font fallback is drawn in white.
		g.setColor(0xFFFFFF);
		g.setFont(Font.getDefaultFont());
		g.drawString(text, x, y, Graphics.TOP | anchor);
	}
}
