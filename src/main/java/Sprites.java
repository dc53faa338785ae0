import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The animation data of /res/anims.txt, read at boot, and the frames built from it with blank placeholder images.
public final class Sprites {
	private static Vector lines = new Vector();			// the data lines init() queued
	private static int next;
	private static Hashtable index = new Hashtable();	// id -> its data line
	private static Hashtable built = new Hashtable();	// id -> its frames, built by loadNext()

	public static void init() {
		lines = new Vector();
		next = 0;
		try {
			InputStream in = Sprites.class.getResourceAsStream("/res/anims.txt");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				out.write(b);
			}
			in.close();
			String text = new String(out.toByteArray());
			int from = 0;
			while (from < text.length()) {
				int to = text.indexOf('\n', from);
				if (to < 0) {
					to = text.length();
				}
				String line = text.substring(from, to).trim();
				if (line.length() > 0 && line.charAt(0) != '#') {
					String[] t = split(line);
					lines.addElement(t);
					index.put(new Integer(Integer.parseInt(t[0])), t);
				}
				from = to + 1;
			}
		} catch (IOException e) {
		}
	}

	// The number of data lines init() queued; loadNext() builds their frames one by one.
	public static int pendingCount() {
		return lines.size();
	}

	public static void loadNext() {
		Integer id = new Integer(Integer.parseInt(((String[]) lines.elementAt(next++))[0]));
		built.put(id, load(id.intValue()));
	}

	// One frame for each id: the first frame of its animation.
	public static Frame[] loadFrames(int[] ids) {
		Frame[] frames = new Frame[ids.length];
		for (int i = 0; i < ids.length; i++) {
			frames[i] = load(ids[i])[0];
		}
		return frames;
	}

	public static Image getImage(int id) {
		return load(id)[0].image.image;
	}

	// The frames of an animation; none for an id without data.
	public static Frame[] load(int id) {
		if (built.get(new Integer(id)) != null) {
			return (Frame[]) built.get(new Integer(id));
		}
		String[] t = (String[]) index.get(new Integer(id));
		if (t == null) {
			return new Frame[0];
		}
		int color = Integer.parseInt(t[1], 16);
		Vector frames = new Vector();
		Vector boxes = new Vector();
		int gap = 0;
		for (int i = 2; i < t.length; i++) {
			if (t[i].equals("f")) {
				Frame f = new Frame();
				f.x = Integer.parseInt(t[++i]);
				f.y = Integer.parseInt(t[++i]);
				f.width = Integer.parseInt(t[++i]);
				f.height = Integer.parseInt(t[++i]);
				f.duration = Integer.parseInt(t[++i]);
				f.image = new ImageBuffer(blank(f.width, f.height, color));
				frames.addElement(f);
			} else if (t[i].equals("b")) {
				Hitbox box = new Hitbox();
				box.x = Integer.parseInt(t[++i]);
				box.y = Integer.parseInt(t[++i]);
				box.width = Integer.parseInt(t[++i]);
				box.height = Integer.parseInt(t[++i]);
				boxes.addElement(box);
			} else if (t[i].equals("g")) {
				gap = Integer.parseInt(t[++i]);
			}
		}
		Hitbox[] boxArray = new Hitbox[boxes.size()];
		boxes.copyInto(boxArray);
		Frame[] result = new Frame[frames.size()];
		frames.copyInto(result);
		for (int i = 0; i < result.length; i++) {
			result[i].offsetY = gap;
			result[i].boxes = boxArray;
		}
		return result;
	}

	// The frames of a localized animation; skipOptional keeps only its first frame.
	public static Frame[] loadVariant(int id, boolean skipOptional) {
		Frame[] frames = load(id);
		if (skipOptional && frames.length > 1) {
			return new Frame[] { frames[0] };
		}
		return frames;
	}

	// A blank placeholder image of one flat colour.
	private static Image blank(int width, int height, int color) {
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		return image;
	}

	private static String[] split(String line) {
		Vector words = new Vector();
		int from = 0;
		while (from < line.length()) {
			int to = line.indexOf(' ', from);
			if (to < 0) {
				to = line.length();
			}
			if (to > from) {
				words.addElement(line.substring(from, to));
			}
			from = to + 1;
		}
		String[] result = new String[words.size()];
		words.copyInto(result);
		return result;
	}
}
