package unnamed

// Hands the repository the keys that were added and the keys that were removed.
private suspend fun syncSelectedKeys(
    list: List<GroupItem>,
    provider: CandidateProvider,
    set: Set<String>
) {
    val newSelected = list.map { it.key() }.toSet()
    // Keys present in both sets appear in neither argument; duplicate keys collapse.
    provider.repository.updateSelectedKeys(newSelected - set, set - newSelected)
}
