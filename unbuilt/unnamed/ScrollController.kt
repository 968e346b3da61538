/*
 * Drives scrolling along one axis by packing per-axis floats into Long vectors, flipping signs
 * when reversed, and running each delta through a pre-scroll, scroll and post-scroll chain. Fling
 * and drag requests enter through flingInternal or readAt, run inside mutateScroll, and reach
 * computeFling through scrollableState, which uses the scrollScope that mutateScroll saves. When a
 * fling behavior is set and the state is dragging or animating, the work goes through that
 * behavior instead. scrollInProgress is true only while readAt runs, and isReady reports it.
 */
package unnamed

import kotlin.math.abs
import kotlin.math.atan2

class ScrollController(
    var state: ScrollState,
    var flingBehavior: FlingBehavior?,
    var dragEngine: DragEngine,
    var orientation: Orientation,
    var reverseDirection: Boolean,
    var flingSpec: FlingSpec,
    var nestedScrollCoordinator: NestedScrollCoordinator,
    val density: Action
) : RangeReader {

    var scrollInProgress: Boolean = false
    var animationType: Int = FlingDefaults.defaultAnimationType()
    /**
     * Uses the current scrollScope and the last source recorded by dragBy, so it only makes sense
     * inside a scroll started by mutateScroll.
     */
    val velocityConverter: Callback1<Velocity, Velocity> = { delta ->
        Velocity(computeFling(scrollScope, delta.packed, animationType))
    }
    var scrollScope: ScrollScope = ScrollDefaults.scrollScope()
    val scrollableState: ScrollableState = object : ScrollableState {

        override fun dragBy(delta: Long, source: Int): Long {
            // Recorded first so that velocityConverter, if the behavior calls it, passes the same
            // source on to computeFling.
            animationType = source
            val behavior = flingBehavior
            if (behavior != null && canScroll) {
                return behavior.performFling(delta, animationType, velocityConverter)
            }
            return computeFling(scrollScope, delta, source)
        }

        override fun flingBy(delta: Long, source: Int): Long {
            return computeFling(scrollScope, delta, source)
        }
    }

    val canScroll: Boolean
        get() = state.isDragging() || state.isAnimating()

    val isVertical: Boolean
        get() = orientation == Orientation.Vertical

    /**
     * True when the state has an active drag or the fling behavior reports that it is scrolling;
     * false when neither holds, including when there is no behavior.
     */
    fun canStartScroll(): Boolean {
        if (!state.hasActiveDrag()) {
            val behavior = flingBehavior
            if (behavior == null || !behavior.isScrolling()) {
                return false
            }
        }
        return true
    }

    fun toVelocityVector(value: Long): Long {
        return if (orientation == Orientation.Horizontal) Velocity.copy(value, 0.0f, 0.0f, 1) else Velocity.copy(value, 0.0f, 0.0f, 2)
    }

    fun toFlingVector(value: Long): Long {
        return if (orientation == Orientation.Horizontal) Offset.copy(value, 0.0f, 0.0f, 1) else Offset.copy(value, 0.0f, 0.0f, 2)
    }

    fun velocityAlongAxis(value: Long): Float {
        return if (orientation == Orientation.Horizontal) value.xOf() else value.yOf()
    }

    fun offsetAlongAxis(value: Long): Float {
        // The horizontal component is the high 32 bits and the vertical component is the low 32
        // bits, each holding raw float bits.
        val packedValue = (if (orientation == Orientation.Horizontal) value shr 32 else value and 4294967295L).toInt()
        return java.lang.Float.intBitsToFloat(packedValue)
    }

    /**
     * Does the reverse of offsetAlongAxis, for example horizontal 2.0f packs to 0x4000000000000000
     * with zero low bits; a zero input returns Velocity.Zero.
     */
    fun axisToOffset(value: Float): Long {
        if (value == 0.0f) {
            return Velocity.Zero
        }
        if (orientation == Orientation.Horizontal) {
            return (java.lang.Float.floatToRawIntBits(value).toLong() shl 32) or
                (java.lang.Float.floatToRawIntBits(0.0f).toLong() and 4294967295L)
        }
        val packed = java.lang.Float.floatToRawIntBits(0.0f).toLong()
        return packed shl 32 or (java.lang.Float.floatToRawIntBits(value).toLong() and 4294967295L)
    }

    /**
     * The low bits give y and the high bits give x. An angle of at least π/4 counts as vertical,
     * so a tie goes vertical. For x=3, y=1 the angle is about 0.32, so a horizontal controller
     * returns 3 and a vertical one returns 0.
     */
    fun dominantComponent(value: Long): Float {
        val f = java.lang.Float.intBitsToFloat((4294967295L and value).toInt())
        val movementAngle = atan2(abs(f), abs(java.lang.Float.intBitsToFloat((value shr 32).toInt())))
        return if (movementAngle >= 0.7853981633974483) {
            if (orientation == Orientation.Vertical) f else 0.0f
        } else {
            if (orientation == Orientation.Horizontal) java.lang.Float.intBitsToFloat((value shr 32).toInt()) else 0.0f
        }
    }

    fun toSizeVector(value: Float): Long {
        if (value == 0.0f) {
            return Offset.Zero
        }
        return if (orientation == Orientation.Horizontal) offsetOf(value, 0.0f) else offsetOf(0.0f, value)
    }

    fun updateParams(
        newState: ScrollState,
        newOrientation: Orientation,
        newFlingBehavior: FlingBehavior?,
        newReverseDirection: Boolean,
        newDragEngine: DragEngine,
        newFlingSpec: FlingSpec
    ): Boolean {
        // Only a change of state, orientation or reverse direction sets the flag; the fling
        // behavior, drag engine and fling spec are replaced without setting it.
        var changed = false
        if (state != newState) {
            state = newState
            changed = true
        }
        flingBehavior = newFlingBehavior
        if (orientation != newOrientation) {
            orientation = newOrientation
            changed = true
        }
        if (reverseDirection != newReverseDirection) {
            reverseDirection = newReverseDirection
            changed = true
        }
        dragEngine = newDragEngine
        flingSpec = newFlingSpec
        return changed
    }

    fun buildFlingOffset(value: Long, axisValue: Float): Long {
        return if (orientation == Orientation.Horizontal) {
            Offset.copy(value, axisValue, 0.0f, 2)
        } else {
            Offset.copy(value, 0.0f, axisValue, 1)
        }
    }

    override fun isReady(): Boolean {
        return scrollInProgress
    }

    override suspend fun readAt(available: Long): Long {
        var result = available
        // Reset in finally, so an exception or cancellation inside the scroll still clears the
        // flag.
        scrollInProgress = true
        try {
            mutateScroll(MutatePriority.Default) {
                val adapter = ScrollDeltaAdapter(this@ScrollController, this)
                // The axis value is sign-flipped before performDrag and flipped back after, so
                // callers see it in their own direction; if the block never runs, available is
                // returned unchanged.
                result = buildFlingOffset(
                    result,
                    negateIfReversed(dragEngine.performDrag(adapter, negateIfReversed(velocityAlongAxis(available))))
                )
            }
        } finally {
            scrollInProgress = false
        }
        return result
    }

    override fun skipBytes(delta: Long): Long {
        // While a drag is active this returns Velocity.Zero and leaves the state untouched.
        if (state.hasActiveDrag()) {
            return Velocity.Zero
        }
        return toScrollOffset(delta)
    }

    fun toScrollOffset(delta: Long): Long {
        return axisToOffset(negateIfReversed(state.scrollBy(negateIfReversed(offsetAlongAxis(delta)))))
    }

    suspend fun mutateScroll(priority: MutatePriority, block: suspend ScrollableState.() -> Unit) {
        state.scroll(priority) {
            // Remember the scope of the current scroll so deltas are dispatched through it.
            scrollScope = this
            block(scrollableState)
        }
    }

    suspend fun flingInternal(initialVelocity: Long, checkFling: Boolean) {
        // With checkFling set, a drag engine that ScrollDefaults.canFling rejects skips the fling.
        if (checkFling && !ScrollDefaults.canFling(dragEngine)) {
            return
        }
        val velocity = toFlingVector(initialVelocity)
        // Returns the total consumed: available 100, pre-fling takes 20, readAt leaves 30,
        // post-fling takes 10, so 100 - (30 - 10) = 80.
        val performFling: suspend (Long) -> Long = { available ->
            val afterPreFling = Offset.minus(available, flingSpec.dispatchPreFling(available))
            val velocityLeft = readAt(afterPreFling)
            val consumedPost = flingSpec.dispatchPostFling(Offset.minus(afterPreFling, velocityLeft), velocityLeft)
            Offset.minus(available, Offset.minus(velocityLeft, consumedPost))
        }
        val behavior = flingBehavior
        if (behavior != null && canScroll) {
            behavior.fling(velocity, performFling)
        } else {
            performFling(velocity)
        }
    }

    /**
     * The sum of pre-fling, scrolled and post-fling parts: delta 50, pre 10, scroll 30, post 5
     * returns 45.
     */
    fun computeFling(scope: ScrollScope, delta: Long, source: Int): Long {
        val preConsumed = flingSpec.preFling(delta, source)
        val available = Velocity.minus(delta, preConsumed)
        val consumed = negateOffsetIfReversed(
            axisToOffset(scope.scrollBy(offsetAlongAxis(negateOffsetIfReversed(toVelocityVector(available)))))
        )
        // Told about the scrolled part only, before the post-fling step sees what is left.
        nestedScrollCoordinator.onFlingConsumed(consumed)
        val left = Velocity.minus(available, consumed)
        return Velocity.plus(Velocity.plus(preConsumed, consumed), flingSpec.postFling(consumed, left, source))
    }

    fun negateIfReversed(value: Float): Float {
        return if (reverseDirection) value * -1.0f else value
    }

    fun negateOffsetIfReversed(value: Long): Long {
        return if (reverseDirection) Velocity.times(value, -1.0f) else value
    }
}
