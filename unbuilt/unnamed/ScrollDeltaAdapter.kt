/*
 * Changes a scroll of a number of pixels into a packed drag on the controller's scrollable state,
 * flipping the sign when reversed.
 */
package unnamed

import kotlin.math.abs

class ScrollDeltaAdapter(
    private val controller: ScrollController,
    private val scrollable: ScrollableState
) : ScrollScope {

    override fun scrollBy(pixels: Float): Float {
        // Any nonzero move throws once density returns false; zero always passes.
        if (abs(pixels) != 0.0f && !controller.density.invoke()) {
            throw ScrollCancellationException()
        }
        return controller.offsetAlongAxis(
            scrollable.dragBy(
                controller.negateOffsetIfReversed(
                    controller.axisToOffset(pixels)
                ),
                FlingDefaults.dragType()
            )
        ).let { controller.negateIfReversed(it) }
    }
}
