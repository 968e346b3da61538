package unnamed

import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import java.util.Locale

// Types and helpers of the live player's panels that the key listener and the panels need: the
// quality dialog's options, the picture zoom modes and the OSD styles.

/** The quality option that hands the choice back to the player's adaptive selection. */
const val AUTO_QUALITY = "auto"

/**
 * One row of the quality dialog: [key] is [AUTO_QUALITY] or a "group:track" place in the
 * player's current tracks, which LiveTvPlayback.selectQuality plays.
 */
data class QualityOption(val key: String, val label: String, val detail: String)

/**
 * The qualities the live player offers now: "Auto" (with the picture size playing), then every
 * supported video track, "720p" over "1280×720 · 2.5 Mbps".
 */
internal fun qualityOptions(player: ExoPlayer): List<QualityOption> {
    val playing = player.videoSize
    val options = arrayListOf(
        QualityOption(AUTO_QUALITY, "Auto", if (playing.height > 0) "${playing.width}×${playing.height}" else ""),
    )
    player.currentTracks.groups.forEachIndexed { groupIndex, group ->
        if (group.type != C.TRACK_TYPE_VIDEO) return@forEachIndexed
        for (index in 0 until group.length) {
            if (!group.isTrackSupported(index)) continue
            val format = group.getTrackFormat(index)
            val label = if (format.height > 0) "${format.height}p" else format.label ?: "Video ${options.size}"
            val detail = listOfNotNull(
                if (format.width > 0 && format.height > 0) "${format.width}×${format.height}" else null,
                if (format.bitrate > 0) String.format(Locale.US, "%.1f Mbps", format.bitrate / 1_000_000f) else null,
            ).joinToString(" · ")
            options += QualityOption("$groupIndex:$index", label, detail)
        }
    }
    return options
}

/** The key of the quality chosen in the player's track selection: a video override, else Auto. */
internal fun selectedQualityKey(player: ExoPlayer): String {
    val groups = player.currentTracks.groups
    for ((mediaGroup, override) in player.trackSelectionParameters.overrides) {
        if (override.type != C.TRACK_TYPE_VIDEO) continue
        val groupIndex = groups.indexOfFirst { it.mediaTrackGroup == mediaGroup }
        val track = override.trackIndices.firstOrNull()
        if (groupIndex >= 0 && track != null) return "$groupIndex:$track"
    }
    return AUTO_QUALITY
}

/**
 * How the live picture fills the screen; VideoScaling scales the player view for each. The
 * setting `aspectMode` keeps the name, ORIGINAL by default.
 */
enum class AspectMode {
    FULL_SCREEN, STRETCH, VERTICAL_STRETCH, HORIZONTAL_STRETCH, ORIGINAL, SLIGHT_ZOOM, CINEMA_ZOOM;

    /** The mode the zoom key steps to, back to the first after the last. */
    fun next(): AspectMode = entries[(ordinal + 1) % entries.size]
}

/** The horizontal and vertical scale VideoScaling gives the video's view. */
data class ScaleFactors(val scaleX: Float, val scaleY: Float)

/** The panels' look: plain, or the modern one, blurred behind where the device can. */
enum class DisplayStyle { CLASSIC, MODERN, MODERN_BLUR }
