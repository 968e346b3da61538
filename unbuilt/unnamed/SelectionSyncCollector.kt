package unnamed

class SelectionSyncCollector(
    private val channelsState: StateReader,
    private val selectedState: er4<Any?>
) : is1<Int> {
    override suspend fun emit(value: Int) {
        syncSelection(value)
    }

    /**
     * Out-of-range indexes are ignored. The state is written only when the id differs from the
     * current value.
     */
    suspend fun syncSelection(index: Int) {
        val channel = getChannelList(channelsState).getOrNull(index)
        if (channel != null) {
            if (channel.id() != getCurrentProgramTitle(selectedState)) {
                setSelectedProgram(selectedState, channel.id())
            }
        }
    }
}
