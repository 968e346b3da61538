package unnamed

class StepDown(
    private val count: Int,
    private val rows: List<*>,
    private val scope: CoroutineScope2,
    private val rowStates: Map<*, *>,
    private val rowOffsets: Map<*, *>,
    private val scrollStates: Map<*, *>,
) : Callback0 {

    fun runStep() {
        // Steps back one row: count 5 prefetches 4, and count 0 passes -1.
        prefetchRows(rows, scope, rowStates, rowOffsets, scrollStates, count - 1)
    }

    override fun invoke() {
        runStep()
    }
}
