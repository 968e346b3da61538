package unnamed

/**
 * The adult-content lock of the guide: while it is on, it catches the groups and the user's lists
 * whose name or id looks adult, and the guide lists those without their channels.
 */
object ChannelMatcher {
    private val ADULT = Regex("(?i)\\b(adults?|xxx|porn\\w*|erotic\\w*)\\b|18\\+")

    fun matches(id: String, name: String, settings: LiveTvSettings): Boolean =
        settings.lockAdultContent && (ADULT.containsMatchIn(name) || ADULT.containsMatchIn(id))
}
