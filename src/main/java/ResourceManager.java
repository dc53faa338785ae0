// SKELETON: signatures only, bodies to be written.
public final class ResourceManager {
	public static ResourceManager getInstance() { return null; }
	public final Animation getAnimation(int id) { return null; }
	public final Animation getAnimation(int id, boolean loop) { return null; }
	public final void loadAnimation(int id) { }
	public final void loadGroup(int group) { }
	public final void setRequired(int[] ids) { }
	public final void loadRequired() { }
	public final void handleCommand(int command) { }
	public final void release() { }
}
