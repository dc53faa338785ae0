// Fixed-point arithmetic with 12 fractional bits.
public final class FixedMath {
   /**
    * 1.0 in this format, which is 4096.
    */
   public static final int ONE = fromInt(1);

   public static final int divide(int value, int divisor) {
      // The value is widened before the shift so the extra 12 bits cannot overflow.
      return (int)(((long)value << 12) / divisor);
   }

   public static final int multiply(int a, int b) {
      return (int)((long)a * b >> 12);
   }

   public static final int toInt(int value) {
      // The arithmetic shift rounds toward negative infinity, so -1.5 becomes -2.
      return value >> 12;
   }

   public static final int fromInt(int value) {
      return value << 12;
   }

   public static final int divideInts(int numerator, int denominator) {
      return divide(fromInt(numerator), fromInt(denominator));
   }
}
