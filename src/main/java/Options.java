/**
 * Answers a static lock query that always returns false, with no state.
 */
public final class Options
{
	public static boolean isLocked()
	{
		return false;
	}
}
