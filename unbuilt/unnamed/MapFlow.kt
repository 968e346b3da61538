package unnamed

class MapFlow(private val upstream: Flow2, private val owner: ChannelOverrides) : Flow2 {
    override suspend fun collect(collector: is1) {
        // Each collection wraps the collector, so upstream values reach it as number maps.
        upstream.collect(MapEmitter(collector, owner))
    }
}
