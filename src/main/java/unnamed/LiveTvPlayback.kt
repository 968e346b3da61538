package unnamed

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/** Hands the playback controller to composables, which Hilt does not inject. */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface PlaybackEntryPoint {
    fun playbackController(): LiveTvPlayback
}

/**
 * The app's playback controller: it makes the players and the HTTP data sources they read from,
 * and keeps live TV's one player, which plays the channel the guide tunes.
 */
@Singleton
class LiveTvPlayback @Inject constructor(
    @ApplicationContext private val context: Context,
    private val streamResolver: AddonStreamResolver,
) {
    // One client for every stream, so connections are reused between titles.
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    fun createPlayer(): ExoPlayer = ExoPlayer.Builder(context).build()

    // Set only when pauseForBackground stopped a playing channel, so a user's pause stays paused.
    private var pausedForBackground = false

    /** The app went to the background: live TV stops playing rather than go on unseen. */
    fun pauseForBackground() {
        val live = player ?: return
        if (live.playWhenReady) {
            pausedForBackground = true
            live.pause()
        }
    }

    /** The app is back: the channel that pauseForBackground stopped plays again. */
    fun resumeFromBackground() {
        if (pausedForBackground) {
            pausedForBackground = false
            player?.play()
        }
    }

    /**
     * A title's player takes the screen. Live TV, whose player would stop here, is not in the app
     * yet, so nothing else plays.
     */
    fun attach() {
    }

    /** Requests carry the stream's own headers (user agent, referer, tokens). */
    fun dataSourceFactory(headers: Map<String, String>): DataSource.Factory =
        OkHttpDataSource.Factory(client).setDefaultRequestProperties(headers)

    /** The live channel's player: made on the first tune and kept for the next ones. */
    var player: ExoPlayer? = null

    private val _currentChannel = MutableStateFlow<Channel?>(null)

    /** The channel that plays, live or from its archive; null before the first tune. */
    val currentChannel: StateFlow<Channel?> = _currentChannel

    private val _title = MutableStateFlow<String?>(null)

    /** What the OSD shows as playing: the channel's name, or the archive programme's title. */
    val title: StateFlow<String?> = _title

    // The player is called from the thread it was made on, the main one, so the timer and the
    // addon lookups resume there.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var resolveJob: Job? = null
    private var sleepJob: Job? = null

    /** Plays [channel] live; an addon's channel plays the first stream its addons give for it. */
    fun tuneChannel(channel: Channel) {
        _currentChannel.value = channel
        _title.value = channel.name
        // A lookup still running for the channel tuned before must not start it after this one.
        resolveJob?.cancel()
        if (!channel.url.startsWith("openstrm-addon://")) {
            playUrl(channel.url, channel.headers, null)
            return
        }
        resolveJob = scope.launch {
            val stream = streamResolver.resolveStreams(channel).firstOrNull { !it.url.isNullOrBlank() } ?: return@launch
            playUrl(stream.url!!, channel.headers + stream.headers, null)
        }
    }

    /**
     * Plays [url], the archive of [channel]'s programme [title]. [streamType] names the stream's
     * format ("hls", "dash") where the URL does not show it.
     */
    fun playCatchup(channel: Channel, url: String, title: String, streamType: String?) {
        _currentChannel.value = channel
        _title.value = title
        resolveJob?.cancel()
        playUrl(url, channel.headers, streamType)
    }

    /** The archive moved on to the next programme, whose title the OSD shows now. */
    fun updateTitle(title: String) {
        _title.value = title
    }

    fun pausePlayback() {
        player?.pause()
    }

    /** The surface is back, so the paused channel plays on. */
    fun resumeAfterSurfaceAttach() {
        player?.play()
    }

    /** Stops playback [minutes] from now; a new timer replaces the running one, null only cancels it. */
    fun setSleepTimer(minutes: Int?) {
        sleepJob?.cancel()
        sleepJob = minutes?.let {
            scope.launch {
                delay(it * 60_000L)
                player?.stop()
            }
        }
    }

    private fun playUrl(url: String, headers: Map<String, String>, streamType: String?) {
        val live = player ?: createPlayer().also { player = it }
        live.setMediaSource(liveMediaSource(url, headers, streamType))
        live.prepare()
        live.playWhenReady = true
    }

    /** HLS or DASH as [streamType] or else the URL's path says; any other stream plays progressive. */
    private fun liveMediaSource(url: String, headers: Map<String, String>, streamType: String?): MediaSource {
        val builder = MediaItem.Builder().setUri(Uri.parse(url))
        val kind = (streamType ?: url.substringBefore('?')).lowercase(Locale.ROOT)
        if (kind == "hls" || kind.contains("m3u8")) {
            builder.setMimeType(MimeTypes.APPLICATION_M3U8)
        } else if (kind == "dash" || kind.endsWith("mpd")) {
            builder.setMimeType(MimeTypes.APPLICATION_MPD)
        }
        return DefaultMediaSourceFactory(dataSourceFactory(headers)).createMediaSource(builder.build())
    }

    // For the live player's quality dialog (SelectQualityAction).

    /**
     * Plays the video quality [key] names: [AUTO_QUALITY] lets the player choose again, any other
     * key is a "group:track" place in the player's current tracks (see qualityOptions).
     */
    fun selectQuality(key: String) {
        val live = player ?: return
        val builder = live.trackSelectionParameters.buildUpon()
        if (key == AUTO_QUALITY) {
            builder.clearOverridesOfType(C.TRACK_TYPE_VIDEO)
        } else {
            val (group, track) = key.split(':').map { it.toInt() }
            builder.setOverrideForType(TrackSelectionOverride(live.currentTracks.groups[group].mediaTrackGroup, track))
        }
        live.trackSelectionParameters = builder.build()
    }

    // For the multiview's player pool (PlayerPool.java).

    /**
     * A player for a multiview slot: [preferSoftware] true tries software video decoders first,
     * false hardware ones, null keeps the device's order; [decoderFallback] lets a decoder that
     * fails to start give way to the next.
     */
    fun createPlayer(preferSoftware: Boolean?, decoderFallback: Boolean): ExoPlayer {
        val selector = MediaCodecSelector { mimeType, secure, tunneling ->
            val all = MediaCodecUtil.getDecoderInfos(mimeType, secure, tunneling)
            when (preferSoftware) {
                null -> all
                else -> all.sortedBy { it.softwareOnly != preferSoftware }
            }
        }
        val renderers = DefaultRenderersFactory(context)
            .setMediaCodecSelector(selector)
            .setEnableDecoderFallback(decoderFallback)
        return ExoPlayer.Builder(context, renderers).build()
    }

    /** The live source of [channel], as the live player plays it. */
    fun buildMediaItem(channel: Channel): MediaSource = liveMediaSource(channel.url, channel.headers, null)

    /** [channel] with the URL of the first stream its addons give for it; null when there is none. */
    fun resolveAddonItem(channel: Channel, onResolved: (Channel?) -> Unit) {
        scope.launch {
            val stream = streamResolver.resolveStreams(channel).firstOrNull { !it.url.isNullOrBlank() }
            onResolved(stream?.let { channel.copy(url = it.url!!, headers = channel.headers + it.headers) })
        }
    }

    /**
     * The app-wide decoder choice a slot's Auto mode follows: none is kept here, so Auto leaves
     * the choice to the player.
     */
    val modePreference: Boolean? get() = null
}

/** Reads through [base] and writes [patches] over the bytes at their file positions. */
class PatchingDataSourceFactory(
    private val base: DataSource.Factory,
    private val patches: List<BytePatch>,
) : DataSource.Factory {
    override fun createDataSource(): DataSource = PatchingDataSource(base.createDataSource(), patches)
}

private class PatchingDataSource(
    private val upstream: DataSource,
    private val patches: List<BytePatch>,
) : DataSource by upstream {
    // The file position of the next byte read.
    private var position = 0L

    override fun open(dataSpec: DataSpec): Long {
        position = dataSpec.position
        return upstream.open(dataSpec)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val read = upstream.read(buffer, offset, length)
        if (read == C.RESULT_END_OF_INPUT) return read
        for (patch in patches) {
            val start = maxOf(position, patch.position)
            val end = minOf(position + read, patch.position + patch.bytes.size)
            for (at in start until end) {
                buffer[offset + (at - position).toInt()] = patch.bytes[(at - patch.position).toInt()]
            }
        }
        position += read
        return read
    }
}
