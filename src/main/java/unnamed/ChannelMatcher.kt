package unnamed

/**
 * The user's filter rules (the store's tag filter), the guide's name search, and the adult-content
 * lock: while it is on, it catches the groups and the user's lists whose name or id looks adult, and
 * the guide lists those without their channels.
 */
object ChannelMatcher {
    /**
     * True when a rule names [key] (a group id or stream URL) or appears in [text] (its shown
     * name); case is ignored, and blank rules match nothing.
     */
    @Suppress("UNUSED_PARAMETER")
    fun isExcluded(key: String, text: String, settings: LiveTvSettings, rules: Set<String>): Boolean {
        return rules.any { rule ->
            val trimmed = rule.trim()
            trimmed.isNotEmpty() && (key.equals(trimmed, ignoreCase = true) || text.contains(trimmed, ignoreCase = true))
        }
    }

    /** A blank query matches nothing; otherwise [name] matches when it contains it, ignoring case. */
    @Suppress("UNUSED_PARAMETER")
    fun matchesQuery(name: String, query: String, settings: LiveTvSettings): Boolean {
        val trimmed = query.trim()
        return trimmed.isNotEmpty() && name.contains(trimmed, ignoreCase = true)
    }

    private val ADULT = Regex("(?i)\\b(adults?|xxx|porn\\w*|erotic\\w*)\\b|18\\+")

    fun matches(id: String, name: String, settings: LiveTvSettings): Boolean =
        settings.lockAdultContent && (ADULT.containsMatchIn(name) || ADULT.containsMatchIn(id))
}
