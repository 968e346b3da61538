package unnamed

import android.content.Context
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.OkHttpClient

/** Hands the playback controller to composables, which Hilt does not inject. */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface PlaybackEntryPoint {
    fun playbackController(): LiveTvPlayback
}

/**
 * The app's playback controller: it makes the players and the HTTP data sources they read from.
 * The live-TV screens, which keep their own player here, come later; a title's player uses it now.
 */
@Singleton
class LiveTvPlayback @Inject constructor(@ApplicationContext private val context: Context) {
    // One client for every stream, so connections are reused between titles.
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    fun createPlayer(): ExoPlayer = ExoPlayer.Builder(context).build()

    /** The live channel's player while live TV shows one; the screen that plays it sets it. */
    var player: ExoPlayer? = null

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
