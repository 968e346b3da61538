package unnamed

/** Emits the stored map with its values parsed as numbers; entries that don't parse are left out. */
class MapEmitter(private val downstream: is1, private val owner: ChannelOverrides) :
    is1 {
    override suspend fun emit(value: Any?) {
        // The value must be an hl5; a missing stored string reaches parseStringMap as null.
        downstream.emit(owner.parseStringMap(((value as hl5).b(ChannelOverrides.Keys.numbersKey()) as String?)).mapNotNull {
            NumberParser.parseOrNull(it.value as String)
                ?.let { number -> ChannelMapper.pair(it.key as String, number.toLong()) }
        }.toPairMap())
    }
}
