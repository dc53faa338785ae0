/**
 * Static getters return fixed constants: -1 as an int, and an empty string.
 */
public final class NullValues {
	public static int getNone() {
		return -1;
	}
	public static String getEmpty() {
		return "";
	}
}
