package unnamed;

public interface WeightFunction {
   UiModifier applyWeight(UiModifier modifier, float weight, boolean fill);

   // Applies the default for fill when bit 2 of the mask is set; super calls with defaults are rejected.
   public static UiModifier applyWeight$default(
      WeightFunction receiver, UiModifier modifier, float weight, boolean fill, int mask, Object superMarker
   ) {
      // A non-null marker means a super call, which cannot carry default arguments.
      if (superMarker == null) {
         if ((mask & 2) != 0) {
            fill = true;
         }

         // With bit 2 clear, the caller's fill passes through unchanged.
         return receiver.applyWeight(modifier, weight, fill);
      } else {
         Failures.throwUnsupported(
            "Super calls with default arguments not supported in this target, function: weight"
         );
         return null;
      }
   }
}
