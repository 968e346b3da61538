package unnamed

// Hands the repository the ids that were added and the ids that were removed.
private suspend fun syncSelectedIds(
    list: List<PythonItem>,
    provider: CandidateProvider,
    set: Set<String>
) {
    var newSelected = list.map { it.id() }.toSet()
    // Example: old {a,b}, new {b,c} passes added {c}, removed {a}.
    provider.repository.updateSelectedIds((newSelected - set), (set - newSelected))
}
