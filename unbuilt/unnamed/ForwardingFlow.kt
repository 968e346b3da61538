package unnamed

class ForwardingFlow(private val upstream: Flow2, private val owner: ChannelOverrides) : Flow2 {
    override suspend fun collect(collector: is1) {
        // Each collection wraps the collector, so every upstream value passes through
        // ListKeyEmitterAlt first.
        upstream.collect(ListKeyEmitterAlt(collector, owner))
    }
}
