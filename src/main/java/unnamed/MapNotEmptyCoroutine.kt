package unnamed

/**
 * Suspend wrapper that returns true only when the map has an entry.
 */
suspend fun invokeForMap(map: Map<*, *>): Boolean {
    return map.isNotEmpty()
}
