import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// SKELETON: signatures only, bodies to be written.
public final class Menu {
	public int state;
	public int selectedIndex;
	static Menu focused;
	public final void softKey(int side) { }
	public static void setDefaultFonts(GameContext title, GameContext item, GameContext selected) { }
	public static void setIndicators(Animation up, Animation down) { }
	public final void setFonts(GameContext title, GameContext item, GameContext selected) { }
	public final void setTitleFonts(GameContext a, GameContext b, GameContext c) { }
	public final void setLayout(int a, int b, int c) { }
	public final void addItem(int id, int icon, String text, Image[] images, int command) { }
	public final void addAnimatedItem(int id, int icon, String text, Animation anim, int command) { }
	public final void addOption(int id, String text, Image[] images, String[] labels, Image[] valueImages, int command) { }
	public final void addAnimatedOption(int id, String text, Animation anim, String[] labels, Animation valueAnim, int command) { }
	public final int getOptionValue(int id) { return 0; }
	public final void setOptionValue(int id, int value) { }
	public final void setMode(int mode) { }
	public final void addCommand(int command, int side) { }
	public final void setTitle(String text, Animation anim, int icon) { }
	public final void setImageTitle(String text, Image image, int icon) { }
	public final void setItemTimings(int id, int[] timings) { }
	public final void setItemFont(int id, GameContext font) { }
	public final void setAnchor(int x, int y) { }
	public final void setAlignment(int alignment) { }
	public final void setBackground(Image image, int width) { }
	public final void setFocus(int id) { }
	public final int preferredWidth(int available) { return available; }
	public final int preferredHeight(int width, int available) { return available; }
	public final void setBounds(int x, int y, int width, int height) { }
	public final void open() { }
	public final void pointerPressed(int x, int y) { }
	public final void draw(Graphics g) { }
	public final void draw(Graphics g, int x, int y) { }
	public final int[] update(int dt) { return null; }
	public final void handleKey(int key, int type) { }
	public final void dispose() { }
}
