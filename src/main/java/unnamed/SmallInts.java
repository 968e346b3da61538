/*
 * Holds five int constants, zero through four, each set by passing the literal through wrap, which
 * returns its argument unchanged, so every constant equals its own number. Static getters and the
 * matching companion getters return the same fields, and isEqual compares two values with plain
 * int equality.
 */
package unnamed;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Integer-backed constants, also reachable through the companion.
 */
public abstract class SmallInts {
   /**
    * Single shared companion instance; each of its getters delegates to the static getter of the
    * same name.
    */
   public static final SmallInts.Companion Companion = new SmallInts.Companion((DefaultConstructorMarker)null);

   public static final int valueZero = wrap((int)0);

   public static final int valueOne = wrap((int)1);

   public static final int valueFour = wrap((int)4);

   public static final int valueTwo = wrap((int)2);

   public static final int valueThree = wrap((int)3);

   /**
    * Identity function; the constant fields depend on it returning the input untouched.
    */
   public static int wrap(int value) {
      return value;
   }

   public static final boolean isEqual(int first, int second) {
      return first == second;
   }

   public static final int getZero() {
      return SmallInts.valueZero;
   }

   public static final int getOne() {
      return SmallInts.valueOne;
   }

   public static final int getFour() {
      return SmallInts.valueFour;
   }

   public static final int getTwo() {
      return SmallInts.valueTwo;
   }

   public static final class Companion {
      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      public Companion() {
      }

      public final int getZero() {
         return SmallInts.getZero();
      }

      public final int getOne() {
         return SmallInts.getOne();
      }

      public final int getFour() {
         return SmallInts.getFour();
      }

      public final int getTwo() {
         return SmallInts.getTwo();
      }
   }
}
