// The scrolling view: its position eases toward a target by a fixed-point rate each step.
public final class Camera
{
	/**
	 * Each update closes this fraction of the remaining gap to the target.
	 */
	public static int rateY = FixedMath.divideInts(1, 4);
	private static int rateX = FixedMath.divideInts(1, 4);
	private static int x;			// Position in pixels, 12-bit fixed point
	private static int y;
	private static int targetX;		// Target in pixels
	private static int targetY;
	private static int holdTime;	// Time left for the rates set by setRateFor
	private static int savedRateX;
	private static int savedRateY;

	public static void moveTo(int x, int y)
	{
		Camera.x = FixedMath.fromInt(x);
		Camera.y = FixedMath.fromInt(y);
		setTarget(x, y);
	}

	public static void setRate(int rateX, int rateY)
	{
		Camera.rateX = rateX;
		Camera.rateY = rateY;
	}

	// Use these rates for the given time, then return to the previous ones.
	public static void setRateFor(int rateX, int rateY, int millis)
	{
		// Save only when no hold is running, so a second call during a hold still restores the
		// rates from before the first one.
		if (holdTime <= 0)
		{
			savedRateX = Camera.rateX;
			savedRateY = Camera.rateY;
		}
		holdTime = millis;
		setRate(rateX, rateY);
	}

	public static void setTarget(int x, int y)
	{
		targetX = x;
		targetY = y;
	}

	public static void setTargetY(int y)
	{
		targetY = y;
	}

	public static void update(int dt)
	{
		if (holdTime > 0)
		{
			holdTime -= dt;
			if (holdTime <= 0)
			{
				setRate(savedRateX, savedRateY);
			}
		}
		// Example: rate 1/4 and a gap of 100 px moves 25 px, then 18.75 px, so the target is
		// approached ever more slowly.
		x += FixedMath.multiply(FixedMath.fromInt(targetX) - x, rateX);
		y += FixedMath.multiply(FixedMath.fromInt(targetY) - y, rateY);
	}

	public static int getX()
	{
		return FixedMath.toInt(x);
	}

	public static int getY()
	{
		return FixedMath.toInt(y);
	}
}
