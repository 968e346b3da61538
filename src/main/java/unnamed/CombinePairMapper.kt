/*
 * Pairs a UI state with the source channel's id, leaving the state unchanged.
 */
package unnamed

internal val combineStateWithKey: (UiState, Channel) -> Pair<UiState, String> = { state, source ->
    state to source.id
}
