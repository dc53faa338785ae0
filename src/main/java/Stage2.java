/*
 * Drives the menu flow as a state machine read from text flow data, where each "S <id> <kind>
 * key=value..." line opens a state and the lines after it, up to the next S line, are its rows.
 * go() switches states by calling the MinigameScreen handler in a fixed order: leave, end event,
 * act, menu build, state change, then the target's steps. It may also queue the state's load
 * steps. update() runs each frame: it suspends sound while the canvas is hidden, runs one load
 * step per call, passes queued keys to the handler and menu, then turns the handler's tick result
 * into a next, back or on<n> target. The state, rows, menu and steps fields are shared by all
 * methods.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// The menu flow: runs the states listed in the flow data (resource 65536, format in its header) through the MinigameScreen callbacks.
public final class Stage2 {
	private MinigameScreen handler;
	/**
	 * State id to its Vector of token rows; row 0 is the S line itself.
	 */
	private Hashtable states = new Hashtable();
	/**
	 * The id of the first S line read; the first update() starts there.
	 */
	private String first;
	/**
	 * Stays -1 until the first update() calls go(), and paint and soft keys do nothing until then.
	 */
	private int state = -1;
	/**
	 * The rows of the current state; while the constructor runs, the rows of the state being read.
	 */
	private Vector rows;
	private Menu menu;
	/**
	 * The load action ids of the current state, run one per update; null when there are none or
	 * all are done.
	 */
	private int[] steps;
	private int step;
	/**
	 * Stops a result of 7 from counting as leaving the result screen after a pause was asked for.
	 */
	private boolean pauseAsked;
	/**
	 * Whether the canvas was hidden on the last update, so sound is suspended and resumed once per
	 * interruption.
	 */
	private boolean hidden;

	public Stage2(int flowId, MinigameScreen handler) {
		this.handler = handler;
		try {
			DataInputStream in = Res.openStream(flowId);
			StringBuffer line = new StringBuffer();
			int c = 0;
			// End of stream also closes a line, so a last line without a newline is still read.
			while (c != -1) {
				c = in.read();
				if (c != '\n' && c != -1) {
					line.append((char) c);
					continue;
				}
				String text = line.toString();
				line.setLength(0);
				if (text.indexOf('#') >= 0) {
					text = text.substring(0, text.indexOf('#'));
				}
				String[] tokens = split(text.trim(), ' ');
				// An S line starts a new state, and the first one seen becomes the start state.
				if (tokens[0].equals("S")) {
					this.rows = new Vector();
					this.states.put(Integer.valueOf(tokens[1]), this.rows);
					if (this.first == null) {
						this.first = tokens[1];
					}
				}
				// Blank lines split to [""] and are dropped here; the S line itself is stored as
				// row 0.
				if (tokens[0].length() > 0) {
					this.rows.addElement(tokens);
				}
			}
			in.close();
		} catch (IOException e) {
		}
	}

	private static String[] split(String text, char separator) {
		Vector parts = new Vector();
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || text.charAt(i) == separator) {
				// Empty parts from repeated separators are dropped, except a leading one, so the
				// result is never empty: "" gives [""] and "1,,2" gives ["1","2"].
				if (i > start || parts.isEmpty()) {
					parts.addElement(text.substring(start, i));
				}
				start = i + 1;
			}
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	// The value of key=value on the S line of a state, or null.
	private static String get(Vector rows, String key) {
		String[] tokens = (String[]) rows.elementAt(0);
		// Tokens 0 to 2 are S, the id and the kind, so options start at 3.
		for (int i = 3; i < tokens.length; i++) {
			if (tokens[i].startsWith(key + "=")) {
				return tokens[i].substring(key.length() + 1);
			}
		}
		return null;
	}

	private int[] ints(String key) {
		String value = get(this.rows, key);
		if (value == null) {
			return null;
		}
		String[] parts = split(value, ',');
		int[] result = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			result[i] = Integer.parseInt(parts[i]);
		}
		return result;
	}

	private boolean isMenu() {
		return ((String[]) this.rows.elementAt(0))[2].equals("m");
	}

	// Moves to the state of a target and runs its :steps (onMenuEvent for "E<n>", onCommand for a number) once the
	// handler knows of the change (the steps may drop the scene that onStateChanged still reads).
	private void go(String target) {
		String[] parts = split(target, ':');
		// X and L run their steps first, because they leave the flow instead of entering a state.
		if (parts[0].equals("X") || parts[0].equals("L")) {
			runSteps(parts);
		}
		if (parts[0].equals("X")) {
			Engine.getInstance().destroyApp(true);
			return;
		}
		if (parts[0].equals("L")) {
			Engine.getInstance().onCommand(Engine.getLinkMenu().getNextScene());
			return;
		}
		Vector next = (Vector) this.states.get(Integer.valueOf(parts[0]));
		String flag = get(next, "if");
		// A state whose flag is false is skipped for its own next target, recursively.
		if (flag != null && !this.handler.queryFlag(Integer.parseInt(flag))) {
			go(get(next, "next"));
			return;
		}
		int old = this.state;
		if (old != -1) {
			this.handler.onStateLeft(old);
			// ints() reads this.rows, which still holds the old state here, so the end event must
			// be read before rows is replaced.
			int[] end = ints("end");
			if (end != null) {
				this.handler.onMenuEvent(end[0]);
			}
		}
		this.state = Integer.parseInt(parts[0]);
		this.rows = next;
		int[] act = ints("act");
		if (act != null) {
			this.handler.onMenuAction(act[0], act[1]);
		}
		if (isMenu()) {
			if (this.menu != null) {
				this.menu.dispose();
			}
			this.menu = build();
		}
		this.handler.onStateChanged(this.state, old, this.menu);
		runSteps(parts);
		if (MinigameScreen.isPaused(this.state, old)) {
			this.handler.setSoundSuspended(this.state == 1);
		}
		// Load steps are queued only for states where getItemHeight() is positive.
		this.steps = this.handler.getItemHeight(this.state) > 0 ? ints("load") : null;
		this.step = 0;
		this.pauseAsked = false;
		this.handler.skipNextTick();
	}

	private void runSteps(String[] parts) {
		for (int i = 1; i < parts.length; i++) {
			if (parts[i].charAt(0) == 'E') {
				this.handler.onMenuEvent(Integer.parseInt(parts[i].substring(1)));
			} else {
				this.handler.onCommand(Integer.parseInt(parts[i]));
			}
		}
	}

	// Builds the menu of the current state through the handler's builders.
	private Menu build() {
		Menu m = new Menu();
		int[] layout = ints("lay");
		int[] title = ints("title");
		int[] soft = ints("soft");
		// lay holds three values; the first and third are also used by setOrigin.
		MinigameScreen.configureMenu(m, layout[0], layout[1], layout[2]);
		MinigameScreen.setCommand(this.state, m, ints("mode")[0]);
		String text = this.handler.getText(this.state, title[0], -1);
		// title is a text id and a kind: 1 adds a text item, anything else an image item.
		if (title[1] == 1) {
			this.handler.setItem(this.state, m, text, null, 1);
		} else {
			MinigameScreen.setImageItem(this.state, m, text, null, 1);
		}
		this.handler.onSoftKey(this.state, m, 1);
		for (int i = 1; i < this.rows.size(); i++) {
			String[] row = (String[]) this.rows.elementAt(i);
			int id = Integer.parseInt(row[1]);
			int command = Integer.parseInt(row[3]);
			text = this.handler.getText(this.state, Integer.parseInt(row[2]), id);
			if (row[0].equals("I") && row[4].equals("L")) {
				text = Engine.getLinkMenu().getLabel();
			}
			if (text == null) {
				continue;
			}
			if (row[0].equals("I")) {
				// Commands that are not selectable attach as -1.
				this.handler.addItem(this.state, m, id, 1, text, null, null, MinigameScreen.isSelectable(command) ? command : -1);
			} else {
				String[] values = split(row[4], ',');
				for (int j = 0; j < values.length; j++) {
					values[j] = this.handler.getText(this.state, Integer.parseInt(values[j]), id);
				}
				this.handler.addOptionItem(this.state, m, id, text, null, null, values, null, null, command);
			}
		}
		m.addCommand(soft[0], 0);
		m.addCommand(soft[1], 1);
		// Background height is the width scaled by getMaxHeight() as a percentage: a width of 240
		// and 50 give 120.
		m.setBackground(Res.getBackgroundImage(), Res.getBackgroundWidth() * MinigameScreen.getMaxHeight() / 100);
		this.handler.onSoftKey(this.state, m, 2);
		MinigameScreen.setOrigin(m, layout[0], layout[2]);
		MinigameScreen.layoutCenter(m);
		m.open();
		return m;
	}

	public final void update(int dt) {
		if (!MainCanvas.getInstance().isShown()) {
			// An interruption: sound off, and a running game asks for its pause menu when it comes back.
			if (!this.hidden) {
				this.hidden = true;
				this.handler.setSoundSuspended(true);
				if (this.state == 35) {
					this.pauseAsked = true;
					this.handler.markRedraw();
				}
			}
			return;
		}
		if (this.hidden) {
			this.hidden = false;
			this.handler.setSoundSuspended(false);
		}
		if (this.state == -1) {
			go(this.first);
		}
		if (this.steps != null) {
			// Only one step runs per update, so the loading screen can repaint between steps.
			if (this.step < this.steps.length) {
				this.handler.onAction(this.state, this.steps[this.step++]);
				return;
			}
			this.steps = null;
		}
		int[] key;
		while ((key = MainCanvas.nextKey()) != null) {
			this.handler.onInput(this.state, key[0], key[1]);
			if (isMenu()) {
				this.menu.handleKey(key[0], key[1]);
				// Called after every key, so a selection is acted on at once without advancing the
				// menu's time.
				choose(0);
			}
		}
		int result = this.handler.tick(this.state, dt);
		// Menu states ignore the tick result; only their menu choice moves the flow.
		if (isMenu()) {
			choose(dt);
			return;
		}
		if (result == 7 && !this.pauseAsked) {
			// The game's result screen was left.
			result = -2;
		}
		// -2 goes to next, -3 goes back, and a positive n goes to the state's on<n> target.
		if (result == -2) {
			go(get(this.rows, "next"));
		} else if (result == -3) {
			back();
		} else if (result > 0) {
			go(get(this.rows, "on" + result));
		}
	}

	// When the menu returns {id, command}: the right soft key goes back, anything else runs the row's command and target.
	private void choose(int dt) {
		int[] choice = this.menu.update(dt);
		int[] soft = ints("soft");
		if (choice == null) {
			return;
		}
		if (choice[1] == soft[1]) {
			back();
			return;
		}
		String[] row = null;
		for (int i = 1; i < this.rows.size(); i++) {
			String[] r = (String[]) this.rows.elementAt(i);
			// Rows are matched by id, and the last match wins.
			if (Integer.parseInt(r[1]) == choice[0]) {
				row = r;
			}
		}
		// An optional sixth token names a flag; while it is false, the choice is ignored.
		if (row != null && row.length > 5 && !this.handler.queryFlag(Integer.parseInt(row[5]))) {
			return;
		}
		// The left soft key runs the row's own command; any other command from the menu is passed
		// on as it is.
		this.handler.onCommand(row != null && choice[1] == soft[0] ? Integer.parseInt(row[3]) : choice[1]);
		// Only item rows move to a target; option rows stay in the state.
		if (row != null && row[0].equals("I")) {
			go(row[4]);
		}
	}

	private void back() {
		String target = get(this.rows, "back");
		// A state without a back target falls back to its next target.
		go(target != null ? target : get(this.rows, "next"));
	}

	public final void paint(Graphics g) {
		if (this.state == -1) {
			return;
		}
		if (this.steps != null) {
			this.handler.paintLoading(g, getLoadProgress());
		} else if (isMenu()) {
			this.handler.paintScreen(this.state, g, this.menu);
		} else {
			this.handler.paintState(this.state, g);
		}
	}

	public final int getLoadProgress() {
		if (this.steps == null) {
			return -1;
		}
		// Progress is scaled to getLevelLimit(0): 2 of 8 steps done gives a quarter of it.
		return this.step * MinigameScreen.getLevelLimit(0) / this.steps.length;
	}

	public final void pointerPressed(int x, int y) {
		// Pointer presses reach only a built menu, and never while loading.
		if (this.steps == null && this.menu != null && isMenu()) {
			this.menu.pointerPressed(x, y);
		}
	}

	public final void primaryAction() {
		softKey(0);
	}

	public final void secondaryAction() {
		softKey(1);
	}

	// Soft keys: a menu takes them as its commands; a run state gets the command of the flow data as an
	// event of type 3 (9, not a special event, asks a game for its pause menu), or Back leaves it.
	private void softKey(int side) {
		// Soft keys are ignored before the flow starts and while load steps run.
		if (this.state == -1 || this.steps != null) {
			return;
		}
		int[] soft = ints("soft");
		if (isMenu()) {
			this.menu.softKey(side);
		} else if (soft != null) {
			if (!MinigameScreen.isSpecialEvent(soft[side])) {
				this.pauseAsked = true;
			}
			this.handler.onInput(this.state, soft[side], 3);
		} else if (side == 1) {
			back();
		}
	}
}
