// A part of a level layout; it holds the polygon read for it.
public final class Component {
	public Polygon polygon;

	public Component(Polygon polygon) {
		this.polygon = polygon;
	}
}
