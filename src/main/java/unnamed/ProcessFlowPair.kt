package unnamed

private suspend fun handleStatePair(
    provider: CandidateProvider,
    pair: Pair<UiState, String>
) {
    // The state comes first and the key second, matching combineStateWithKey's order.
    provider.fetchDetails(pair.first, pair.second)
}
