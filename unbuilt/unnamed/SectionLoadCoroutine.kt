package unnamed

suspend fun loadSection(rowStates: Map<*, *>, section: Section) {
    // The row state is looked up from the given map on every call, not cached.
    val rowState = findRowState(rowStates, section)
    // Called with its single parameter left at its default.
    rowState.a()
}
