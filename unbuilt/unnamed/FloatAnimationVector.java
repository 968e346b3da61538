/*
 * Wraps one mutable float as a single-element vector: b reports size 1, a and e read and write
 * index 0 only, d resets the value to 0, and c returns a new zeroed instance.
 */
package unnamed;

public final class FloatAnimationVector extends ri {
   public float value;
   public final int size = 1;

   public FloatAnimationVector(float value) {
      super(null);
      this.value = value;
   }

   public final float getValue() {
      return this.value;
   }

   @Override
   public int b() {
      return this.size;
   }

   @Override
   public float a(int index) {
      // Indices other than 0 read as 0 and writes to them are dropped, rather than throwing.
      return index == 0 ? this.value : 0.0F;
   }

   @Override
   public void e(int index, float value) {
      if (index == 0) {
         this.value = value;
      }

   }

   @Override
   public void d() {
      this.value = 0.0F;
   }

   @Override
   public FloatAnimationVector c() {
      return new FloatAnimationVector(0.0F);
   }

   @Override
   public String toString() {
      return "AnimationVector1D: value = " + this.value;
   }

   @Override
   public int hashCode() {
      return Float.hashCode(this.value);
   }

   @Override
   public boolean equals(Object other) {
      return !(other instanceof FloatAnimationVector) ? false : ((FloatAnimationVector)other).value == this.value;
   }
}
