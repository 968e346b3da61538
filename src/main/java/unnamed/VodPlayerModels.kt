package unnamed

import android.content.Context
import androidx.compose.ui.input.key.Key
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import java.util.Locale

/**
 * The title the player shows: a movie, or an [episode] of the series [origin], with the stream it
 * plays and where it starts. The routes read [origin]'s id, which starts with "addon:" for titles
 * of the addons.
 */
data class VodInfo(
    val origin: VodItem,
    val episode: EpisodeRecord?,
    /** The episode's place in the player's episode list, or -1 when it is not there. */
    val episodeIndex: Int,
    val streamUrl: String?,
    val headers: Map<String, String>,
    val startPositionMs: Long,
    /** The title's other streams, tried in turn when this one fails. */
    val fallbackStreams: List<StreamInfo> = emptyList(),
) {
    /** The movie's or episode's id: its progress is kept under it. */
    val id: String get() = episode?.id ?: origin.id

    val seriesName: String get() = origin.title

    val yearLabel: String? get() = origin.year?.toString()

    val ratingLabel: String? get() = origin.rating?.takeIf { it.isNotBlank() }

    /** "1h 45m" or "45m", from the episode's or the movie's length, when it is known. */
    val runtimeLabel: String? get() = formatRuntime(episode?.durationMs ?: origin.durationMs)

    val genres: List<String>
        get() = origin.genre?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
}

/** Bytes written over a stream at a file position (the Matroska SeekHead fix of EbmlStreamProbe). */
class BytePatch(val position: Long, val bytes: ByteArray)

enum class TrackKind { AUDIO, SUBTITLES }

/** The player's side sheets; the track sheets name the kind of track they list. */
enum class SheetType(val trackKind: TrackKind?) {
    AUDIO(TrackKind.AUDIO),
    SUBTITLES(TrackKind.SUBTITLES),
    SPEED(null),
}

/** How the picture fills the screen: a PlayerView resize mode, stepped through by its OSD button. */
enum class PictureSize(val label: String, val contentScale: Int) {
    FIT("Fit", AspectRatioFrameLayout.RESIZE_MODE_FIT),
    FILL("Fill", AspectRatioFrameLayout.RESIZE_MODE_FILL),
    ZOOM("Zoom", AspectRatioFrameLayout.RESIZE_MODE_ZOOM);

    fun next(): PictureSize = entries[(ordinal + 1) % entries.size]
}

/** One audio or subtitle track of the title playing, as the track sheets list it. */
data class Track(
    val group: TrackGroup,
    val index: Int,
    val label: String,
    val language: String?,
    val isSelected: Boolean,
)

/** The audio and subtitle languages last picked in the player, applied to every title after. */
object PlayerPreferences {
    private fun prefs(context: Context) = context.getSharedPreferences("player_preferences", Context.MODE_PRIVATE)

    fun preferredAudioLanguage(context: Context): String? = prefs(context).getString("audio_language", null)

    fun preferredSubtitleLanguage(context: Context): String? = prefs(context).getString("subtitle_language", null)

    fun setPreferredAudioLanguage(context: Context, language: String?) =
        prefs(context).edit().putString("audio_language", language).apply()

    fun setPreferredSubtitleLanguage(context: Context, language: String?) =
        prefs(context).edit().putString("subtitle_language", language).apply()
}

/** The supported tracks of media3 track [type] (1 audio, 3 text) that the player offers now. */
internal fun tracksOfType(player: ExoPlayer, type: Int): List<Track> {
    val tracks = ArrayList<Track>()
    for (group in player.currentTracks.groups) {
        if (group.type != type) continue
        for (index in 0 until group.length) {
            if (!group.isTrackSupported(index)) continue
            val format = group.getTrackFormat(index)
            val label = format.label
                ?: format.language?.let { Locale.forLanguageTag(it).displayLanguage.takeIf { name -> name.isNotBlank() } }
                ?: "Track ${tracks.size + 1}"
            tracks += Track(group.mediaTrackGroup, index, label, format.language, group.isTrackSelected(index))
        }
    }
    return tracks
}

/** Plays [track] for its type, or turns the type off when it is null. */
internal fun selectTrack(player: ExoPlayer, type: Int, track: Track?) {
    val builder = player.trackSelectionParameters.buildUpon()
    if (track == null) {
        builder.setTrackTypeDisabled(type, true)
    } else {
        builder.setTrackTypeDisabled(type, false)
            .setOverrideForType(TrackSelectionOverride(track.group, track.index))
    }
    player.trackSelectionParameters = builder.build()
}

/** The remote's OK key and the keyboard's Enter keys. */
internal fun isConfirmKey(key: Key): Boolean =
    key == Key.DirectionCenter || key == Key.Enter || key == Key.NumPadEnter

/** 1.0 gives "1x", 1.25 gives "1.25x". */
internal fun formatSpeed(speed: Float): String =
    if (speed == speed.toInt().toFloat()) "${speed.toInt()}x" else "${speed}x"
