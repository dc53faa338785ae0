public final class GameConstants {
   public static final int GRAVITY = FixedMath.fromInt(15);
   public static final int JUMP_HEIGHT = FixedMath.fromInt(5);
   public static final int WIDTH = FixedMath.fromInt(10);
   public static final int HEIGHT_GAP = FixedMath.fromInt(2);
   public static final int SPAWN_X = FixedMath.fromInt(11);
   public static final int MAX_HEIGHT = FixedMath.fromInt(18);
   public static final int MIN_Y = -FixedMath.fromInt(13);
   public static final int STEP = FixedMath.fromInt(2);
   public static final int BOUNCE = FixedMath.divideInts(14, 5);
   public static final int FRICTION = FixedMath.divideInts(44, 5);
   public static final int DRAG = FixedMath.divideInts(14, 5);
   public static final int SPIN = FixedMath.divideInts(19, 5);
   public static final int LIMIT = FixedMath.fromInt(175);
   public static final int MAX_SPEED = FixedMath.divideInts(20, 10);
   public static final int OFFSET = FixedMath.fromInt(35);
   public static final int START_Y = FixedMath.fromInt(-30);
}
