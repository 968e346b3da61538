package unnamed

/**
 * A movie or series of a playlist source. Only the source is read so far (the provider label of
 * [MediaTagParser]); the VOD layer brings the rest of the title.
 */
data class VodItem(val sourceId: String)
