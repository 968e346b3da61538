package unnamed

/**
 * Leaves the state unchanged and pairs it, first, with the source's key.
 */
private val combineStateWithKey: (UiState, PairSource) -> Pair<UiState, String> = { state, source ->
    state to source.key()
}
