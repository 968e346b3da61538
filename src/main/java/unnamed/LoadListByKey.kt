/*
 * Sends a list to the repository, picking the update call from the key's form.
 */
package unnamed

internal suspend fun updateListByKey(
    key: String,
    provider: CandidateProvider,
    list: List<String>
) {
    when {
        key == "__fav__" ->
            provider.repository.updateList(key, list)
        // Only keys prefixed "custom:" take the custom-list path.
        key.startsWith("custom:") ->
            provider.repository.updateCustomList(key, list)
        else ->
            provider.repository.updateList(key, list)
    }
}
