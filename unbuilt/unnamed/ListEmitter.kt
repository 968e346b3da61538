package unnamed

class ListEmitter(private val downstream: is1, private val owner: ChannelOverrides) :
    is1 {
    override suspend fun emit(value: Any?) {
        // The value must be an hl5; a missing list entry reaches parseList as null.
        downstream.emit(owner.parseList(((value as hl5).b(ChannelOverrides.Keys.listKey()) as String?)))
    }
}
