package unnamed

/**
 * Channel logos for the TV home-screen cards. The guide (XMLTV) keeps no channel icons, so the
 * "epg" logo of a channel is the logo that any playlist gives the same guide id (tvg-id).
 */
internal object MergeFunctions {
    /** Logo URL by guide id over every playlist's channels; the first channel with a logo wins. */
    fun merge(channels: List<Channel>): Map<String, String> {
        val logos = LinkedHashMap<String, String>()
        for (channel in channels) {
            val guideId = channel.tvgId ?: continue
            val logo = channel.logo ?: continue
            logos.putIfAbsent(guideId, logo)
        }
        return logos
    }

    /** With [useEpg], the guide id's merged logo first; otherwise, or without one, the channel's own. */
    fun logoUrlFor(channel: Channel, useEpg: Boolean, merged: Map<String, String>): String? {
        val fromGuide = if (useEpg) channel.tvgId?.let { merged[it] } else null
        return fromGuide ?: channel.logo
    }
}
