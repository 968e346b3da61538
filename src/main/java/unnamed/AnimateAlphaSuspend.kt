/*
 * Drives one float animation from shared Compose state, one step per call. A call either sets the
 * readiness flag, jumps the value with no animation, or tweens it linearly over 220 ms. The end
 * value comes from the alpha flag: true gives 0, false gives 1.
 */
package unnamed

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

public class AnimateAlphaSuspend(
    private val animatable: Animatable<Float, AnimationVector1D>,
    private val flag: MutableState<Boolean>,
    private val target: MutableState<Long?>,
    private val alpha: MutableState<Boolean>,
) {
    public suspend fun invokeSuspend() {
        // The first run only marks the animation as ready.
        if (!flag.value) {
            flag.value = true
        } else {
            // With no target the value is snapped rather than tweened, so no animation time passes
            // before it settles.
            if (target.value == null) {
                val alphaValue = if (alpha.value) 0.0f else 1.0f
                animatable.snapTo(alphaValue)
            } else {
                val targetVal = if (alpha.value) 0.0f else 1.0f
                val spec = tween<Float>(durationMillis = 220, easing = LinearEasing)
                animatable.animateTo(targetVal, spec)
            }
        }
    }
}
