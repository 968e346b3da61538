package unnamed

class StepAhead(
    private val count: Int,
    private val rows: List<*>,
    private val scope: CoroutineScope2,
    private val rowStates: Map<*, *>,
    private val rowOffsets: Map<*, *>,
    private val scrollStates: Map<*, *>,
) : Callback0 {

    fun runStep() {
        // Steps forward one row: count 5 prefetches 6, with no upper bound applied.
        prefetchRows(rows, scope, rowStates, rowOffsets, scrollStates, count + 1)
    }

    override fun invoke() {
        runStep()
    }
}
