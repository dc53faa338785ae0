/*
 * Supplies random numbers, two lookup tables that init builds, linear interpolation and clamping,
 * all as static methods over plain ints or FixedMath values.
 */
import java.util.Random;

public final class MathUtil {
   private static final Random random = new Random();
   /**
    * About 0.7071 and 6.2831 as fixed-point values.
    */
   private static final int SQRT_HALF = FixedMath.divide(FixedMath.fromInt(70710), FixedMath.fromInt(100000));
   private static final int TWO_PI = FixedMath.divide(FixedMath.fromInt(62831), FixedMath.fromInt(10000));
   private static int[] asinTable;
   private static short[] sqrtTable;

   public static final void init() {
      buildAsinTable();
      buildSqrtTable();
   }

   public static final int randomBelow(int bound) {
      // nextInt may be negative, so the remainder lies between -bound and bound, and abs folds it
      // into 0 to bound - 1; a bound of zero or less gives 0.
      return bound <= 0 ? 0 : Math.abs(random.nextInt() % bound);
   }

   private static final void buildAsinTable() {
      asinTable = new int[128];

      for(int i = 0; i < 128; ++i) {
         // Entry i uses x = i/128 of sqrt(0.5), so the table rises from 0 toward
         // asin(sqrt(0.5))/(2π), one eighth of a turn, about 512.
         int scaled = FixedMath.multiply(SQRT_HALF, FixedMath.fromInt(i));
         int x = FixedMath.divide(scaled, FixedMath.fromInt(128));
         asinTable[i] = FixedMath.divide(asinSeries(x), TWO_PI);
      }

   }

   // Series x + x^3/6 + 3x^5/40 + 15x^7/336 in fixed point.
   private static final int asinSeries(int x) {
      int x2 = FixedMath.multiply(x, x);
      int x3 = FixedMath.multiply(x2, x);
      int x5 = FixedMath.multiply(x2, x3);
      int x7 = FixedMath.multiply(x2, x5);
      int c3 = FixedMath.divideInts(1, 6);
      int c5 = FixedMath.divideInts(3, 40);
      int c7 = FixedMath.divideInts(15, 336);
      return x + FixedMath.multiply(c3, x3) + FixedMath.multiply(c5, x5) + FixedMath.multiply(c7,
      x7);
   }

   // Integer square roots of i << 8, found bit by bit.
   private static void buildSqrtTable() {
      sqrtTable = new short[256];

      for(int i = 0; i < 256; ++i) {
         int target = i << 8;
         int root = 0;

         // Each bit from 256 down is kept only if the square stays within target. For i = 4,
         // target 1024 gives 32, and the entry for 255 is 255.
         for(int bit = 256; bit != 0; bit >>= 1) {
            root ^= bit;
            if (root * root > target) {
               root ^= bit;
            }
         }

         sqrtTable[i] = (short)root;
      }

   }

   public static final int interpolate(int intensityA, int intensityB, int distance, int minDist, int
   maxDist, boolean fixedPoint) {
      // Distances outside the range return an end value. Between them, going from 10 to 30 over 0
      // to 100 at distance 25, the integer path gives 15.
      if (distance >= maxDist) {
         return intensityB;
      } else if (distance <= minDist) {
         return intensityA;
      } else if (fixedPoint) {
         // With fixedPoint set, all arguments are FixedMath values, and the multiply and divide
         // keep the result in that format.
         return intensityA + FixedMath.divide(FixedMath.multiply(intensityB - intensityA, distance - minDist), maxDist - minDist);
      } else {
         return (intensityB - intensityA) * (distance - minDist) / (maxDist - minDist) + intensityA;
      }
   }

   public static final int clamp(int value, int min, int max) {
      if (value < min) {
         return min;
      } else {
         return value > max ? max : value;
      }
   }
}
