// SKELETON: signatures only, bodies to be written.
public final class Component {
	public Component(Polygon polygon) { }
}
