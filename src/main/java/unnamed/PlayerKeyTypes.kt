package unnamed

import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * A D-pad key or OK over the full-screen player when nothing is open; [CandidateProvider.resolveNavigation]
 * gives its action, [default] unless the user chose another under "playback:[key]".
 */
enum class NavDirection(val key: String, val default: ValueOverride) {
    LEFT("left", ValueOverride.OPEN_CHANNEL_LIST),
    RIGHT("right", ValueOverride.NONE),
    UP("up", ValueOverride.CHANNEL_UP),
    DOWN("down", ValueOverride.CHANNEL_DOWN),
    OK("ok", ValueOverride.SHOW_INFO),
    LONG_OK("long_ok", ValueOverride.ADD_TO_MULTIVIEW),
}

/** The stream dialog over the player; while one shows, its own keys handle the remote. */
enum class StreamInfoKind { NONE, QUALITY, TRACKS }

/** Where the live player stands: the channel playing, the archive programme (by start) and a stream tried again. */
data class LivePlaybackStatus(
    val currentId: String?,
    val currentKey: Long?,
    val pendingKey: String? = null,
    val retryCount: Int = 0,
)

/**
 * The full-screen live player's layers, one at a time: the OSD header, its details, the list of
 * recent channels, the transport bar, a channel's streams, or the zapper. The host hides them
 * [timeoutMs] after the last key, counted again at each [revision].
 */
class PlayerState(private val playback: LiveTvPlayback) {
    enum class Mode { CLEAN, HEADER, DETAILS, LIST, STREAM, CHANNEL, ZAPPER }

    var mode by mutableStateOf(Mode.CLEAN)

    /** How the zapper moves while [Mode.ZAPPER] shows. */
    var zapperMode by mutableStateOf(ZapperMode.BrowseOnly)

    var revision by mutableIntStateOf(0)
        private set

    var timeoutMs = 0L
        private set

    fun isBusy() = mode != Mode.CLEAN
    fun isHeaderMode() = mode == Mode.HEADER
    fun isListMode() = mode == Mode.LIST
    fun isStreamMode() = mode == Mode.STREAM
    fun isChannelMode() = mode == Mode.CHANNEL
    fun isZapping() = mode == Mode.ZAPPER

    /** The state [PlayerPanelRegistry] looks panels up for. */
    fun sheetSource(): OsdState = when (mode) {
        Mode.CLEAN -> OsdState.CLEAN
        Mode.HEADER -> OsdState.ICON_STRIP
        Mode.DETAILS -> OsdState.DETAILS
        else -> OsdState.ANY
    }

    fun resetTimeoutAndBump(timeMs: Long) {
        timeoutMs = timeMs
        revision++
    }

    /** Shows the OSD header for [timeMs]. */
    fun showOverlay(timeMs: Long) {
        mode = Mode.HEADER
        resetTimeoutAndBump(timeMs)
    }

    fun showInfo() {
        mode = Mode.DETAILS
    }

    fun togglePlay() {
        val player = playback.player ?: return
        if (player.isPlaying) player.pause() else player.play()
    }
}

/**
 * Tells a short press of OK from a held one: the long action runs once when the key repeats as a
 * long press, the short one on release when no long one ran. Every event of the key is consumed.
 */
class KeyDispatcher {
    private var longFired = false

    fun dispatch(event: KeyEvent, onShort: () -> Unit, onLong: () -> Unit): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (event.repeatCount == 0) {
                longFired = false
            } else if (event.isLongPress && !longFired) {
                longFired = true
                onLong()
            }
        } else if (event.action == KeyEvent.ACTION_UP) {
            if (!longFired) onShort()
            longFired = false
        }
        return true
    }
}

/** When the user last pressed a key, for the pop-ups that wait for the remote to rest. */
object ScreenController {
    @Volatile
    var lastInputMs = 0L
        private set

    /** Marks a key press now. */
    fun launchSafely() {
        lastInputMs = SystemClock.uptimeMillis()
    }

    // Needed by the guide's keys and its "now playing" pop-up.
    private var expiredAt = 0L

    /**
     * True when no key was pressed for [ms], once per such rest: the wait starts again from when
     * it passed, so a pop-up waiting on it comes back after another [ms], not at each check.
     */
    fun isExpired(ms: Long): Boolean {
        val now = SystemClock.uptimeMillis()
        if (now - maxOf(lastInputMs, expiredAt) < ms) return false
        expiredAt = now
        return true
    }

    /** Set by the guide's Clear key just before the cache is cleared. */
    @Volatile
    var resetRequested = false
}

/**
 * The transport bar's buttons, by index: back 10 s, play/pause, forward 10 s, the stream's tracks.
 * Live, with no archive to seek in, the seek buttons are off.
 */
object TransportKeys {
    private val keys = listOf("seekBack", "playPause", "seekForward", "tracks")

    fun list(): List<Any?> = keys

    /** The next button from [index] by [step] that is on; [index] itself when there is none. */
    fun findEnabledKeyIndex(index: Int, step: Int, live: Boolean): Int {
        var next = index + step
        while (next in keys.indices) {
            if (!live || !keys[next].startsWith("seek")) return next
            next += step
        }
        return index
    }
}
