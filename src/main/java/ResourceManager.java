// The cache of animations by id, loaded on first use, and the table of ids a scene needs.
public final class ResourceManager {
	private static ResourceManager instance;
	private final IntHashMap cache = new IntHashMap(64);
	private int[] required;

	public static ResourceManager getInstance() {
		if (instance == null) {
			instance = new ResourceManager();
		}
		return instance;
	}

	// The cached animation of an id; one not loaded yet is loaded now.
	public final Animation getAnimation(int id) {
		Animation animation = (Animation) cache.get(id);
		if (animation == null) {
			loadAnimation(id);
			animation = (Animation) cache.get(id);
		}
		return animation;
	}

	public final Animation getAnimation(int id, boolean loop) {
		Animation animation = getAnimation(id);
		animation.loop = loop;
		return animation;
	}

	public final void loadAnimation(int id) {
		cache.put(id, new Animation(Sprites.load(id), true));
	}

	// A group is the animation of that id.
	public final void loadGroup(int group) {
		loadAnimation(group);
	}

	// The ids a scene needs; -1 marks an unused slot.
	public final void setRequired(int[] ids) {
		required = ids;
	}

	public final void loadRequired() {
		for (int i = 0; i < required.length; i++) {
			if (required[i] != -1) {
				getAnimation(required[i]);
			}
		}
		required = null;
	}

	// A load step the scene does not handle itself finishes the required load.
	public final void handleCommand(int command) {
		if (required != null) {
			loadRequired();
		}
	}

	public final void release() {
		cache.clear(true);
	}
}
