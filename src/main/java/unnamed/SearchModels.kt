package unnamed

/** The search results' rows, in their Up/Down order. */
enum class Section { LIVE, PROGRAMS, MOVIES, SERIES }

/** A live search hit: a channel, with the programme it matched or the one on now (null without a guide). */
data class LiveSearchItem(val channel: Channel, val program: EpgItem?)

/** The live half of a search: the matching channels, and the matching programmes on now or later. */
data class LiveSection(val channels: List<LiveSearchItem> = emptyList(), val programs: List<LiveSearchItem> = emptyList())
