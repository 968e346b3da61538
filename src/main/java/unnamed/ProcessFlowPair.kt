/*
 * Forwards a state and channel id pair to the provider's zap window update.
 */
package unnamed

internal suspend fun handleStatePair(
    provider: CandidateProvider,
    pair: Pair<UiState, String>
) {
    provider.updateZapWindow(pair.first, pair.second)
}
