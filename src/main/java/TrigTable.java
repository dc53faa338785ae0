// Sine and cosine from a quarter-wave table: a full turn is 4096, results are scaled by 32768.
public final class TrigTable {
	private static final int[] QUARTER = new int[1025];

	static {
		for (int i = 0; i <= 1024; i++) {
			QUARTER[i] = (int) Math.floor(Math.sin(i * Math.PI / 2048) * 32768 + 0.5);
		}
	}

	public static int sin(int angle) {
		angle &= 4095;
		if (angle < 1024) {
			return QUARTER[angle];
		}
		if (angle < 2048) {
			return QUARTER[2048 - angle];
		}
		if (angle < 3072) {
			return -QUARTER[angle - 2048];
		}
		return -QUARTER[4096 - angle];
	}

	public static int cos(int angle) {
		return sin(angle + 1024);
	}
}
