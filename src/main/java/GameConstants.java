/**
 * Movement and level-spacing values stored in FixedMath's 12-fractional-bit format, so whole
 * numbers are multiples of 4096 and fractions come from divideInts. For example, MIN_GAP_X is 14/5
 * = 2.8, stored as 11468. GRAVITY and DROP_SPEED are negative, while JUMP_SPEED, SPRING_SPEED and
 * BOOST_SPEED are positive.
 */
public final class GameConstants {
   public static final int STEER_ACCEL = FixedMath.fromInt(15);
   public static final int MAX_SPEED_X = FixedMath.fromInt(5);
   public static final int GROUND_DAMPING = FixedMath.fromInt(10);
   public static final int AIR_DAMPING = FixedMath.fromInt(2);
   public static final int JUMP_SPEED = FixedMath.fromInt(11);
   public static final int SPRING_SPEED = FixedMath.fromInt(18);
   public static final int GRAVITY = -FixedMath.fromInt(13);
   public static final int STEP = FixedMath.fromInt(2);
   public static final int MIN_GAP_X = FixedMath.divideInts(14, 5);
   public static final int MAX_GAP_X = FixedMath.divideInts(44, 5);
   public static final int MIN_GAP_Y = FixedMath.divideInts(14, 5);
   public static final int GAP_Y_RANGE = FixedMath.divideInts(19, 5);
   public static final int LIMIT = FixedMath.fromInt(175);
   public static final int ITEM_OFFSET_Y = FixedMath.divideInts(20, 10);
   public static final int BOOST_SPEED = FixedMath.fromInt(35);
   public static final int DROP_SPEED = FixedMath.fromInt(-30);
}
