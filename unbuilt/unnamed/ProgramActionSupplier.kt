package unnamed

class ProgramActionSupplier(
    private val index: Int,
    private val item: GroupItem,
    private val indexState: IndexState,
    private val kindState: er4<Any?>,
    private val mapStateReader: StateReader,
    private val longState: mq4,
    private val durationReader: StateReader
) : Callback0 {
    /**
     * This returns null unless this supplier's index is the current one. The long value comes from
     * longState for PROGRAM and from durationReader otherwise.
     */
    override fun invoke(): Action? {
        if (readIntValue(indexState) != index) {
            return null
        }
        return if (readSegmentState(kindState) == ProgramKind.PROGRAM)
            loadCachedMap(getMapState(mapStateReader), item, unwrapLongState(longState))
        else
            loadCachedMap(getMapState(mapStateReader), item, readLongState(durationReader))
    }
}
