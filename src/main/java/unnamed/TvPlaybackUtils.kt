/*
 * Tells whether the device runs in TV mode and carries "open this channel" requests from a launch
 * intent into the running UI. An OpenRequest is encoded as a string key that travels in an intent
 * extra. publishOpenRequest parses that extra and stores it in PendingRequestHolder, where a
 * consumer reads it with take(), which clears it. The file also builds a channel-to-logo-URL
 * function from settings read once, and a "Now:" line for the program airing at the current time.
 */
package unnamed

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import dev.iamdeepak.openstrm.MainActivity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object TvPlaybackUtils {

    fun isTelevision(context: android.content.Context): Boolean {
        // A missing service, or one that is not a UiModeManager, counts as not a television.
        val mgr = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager ?: return false
        return mgr.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    /**
     * A null programStartMs means live TV; otherwise it is a catch-up request starting at that
     * time in milliseconds.
     */
    data class OpenRequest(
        val channelKey: String,
        val programStartMs: Long? = null,
    ) {
        /**
         * For example, channel "abc" gives "live|abc", or "catchup|1000|abc" with start 1000; the
         * channel key comes last, so it may itself contain '|'.
         */
        fun toKey(): String =
            if (programStartMs == null) "live|$channelKey" else "catchup|$programStartMs|$channelKey"
        companion object {
            fun parse(key: String): OpenRequest? {
                return if (key.startsWith("live|")) {
                    val ck = key.removePrefix("live|")
                    OpenRequest(ck, null)
                } else if (key.startsWith("catchup|")) {
                    val rest = key.removePrefix("catchup|")
                    // Only the first '|' splits the rest, so "1000|a|b" gives start "1000" and
                    // channel "a|b"; p1 <= 0 rejects a missing separator or an empty start.
                    val p1 = rest.indexOf('|')
                    if (p1 <= 0) return null
                    val start = rest.substring(0, p1).toLongOrNull()
                    val ck = rest.substring(p1 + 1)
                    OpenRequest(ck, start)
                } else null
            }
        }
    }

    /**
     * A single slot: a second publish before take() replaces the earlier request.
     */
    object PendingRequestHolder {
        private val pendingRequest =
            MutableStateFlow<OpenRequest?>(null)
        val pendingRequestFlow: StateFlow<OpenRequest?> =
            pendingRequest

        fun publish(request: OpenRequest) {
            pendingRequest.value = request
        }

        /**
         * Clearing after the read means a later take() returns null until the next publish.
         */
        fun take(): OpenRequest? {
            val cur = pendingRequest.value
            pendingRequest.value = null
            return cur
        }
    }

    /**
     * Publishes the open request that a home-screen card's intent carries (the extra of
     * [buildOpenIntentUri]); an intent without one, or with a key that does not parse, opens the
     * app as usual.
     */
    fun publishOpenRequest(intent: Intent?) {
        intent?.getStringExtra("dev.example.openstrm.extra.TV_OPEN")
            ?.let { OpenRequest.parse(it) }
            ?.let { PendingRequestHolder.publish(it) }
    }

    /**
     * Two lowercase hex digits per byte, so the SHA-1 digest becomes 40 characters.
     */
    fun sha1Hex(value: String): String {
        val md = MessageDigest.getInstance("SHA-1")
        val bytes = md.digest(value.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * NEW_TASK allows the launch from outside an activity, and CLEAR_TOP brings back an existing
     * MainActivity instead of stacking another; the intent-scheme URI keeps the action, extra and
     * flags.
     */
    fun buildOpenIntentUri(context: android.content.Context, token: String): String {
        val intent = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            putExtra("dev.example.openstrm.extra.TV_OPEN", token)
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )
        }
        return intent.toUri(Intent.URI_INTENT_SCHEME)
    }

    suspend fun buildEpgLookup(
        application: android.content.Context,
        overrides: ChannelOverrides,
        source: ChannelSource,
    ): (Channel) -> String {
        // first() takes one snapshot of settings and playlists, so later changes do not reach the
        // returned function.
        val settings = overrides.liveTvSettingsFlow.first()
        val showLogos = settings.showChannelLogos
        val defaultSource = settings.logoSource

        val playlists = overrides.playlistsFlow().first()
        // Per-playlist logo source keyed by sourceId; playlists without one fall back to the
        // default.
        val playlistLogoSources = playlists
            .mapNotNull { p -> p.logoSource?.let { ls -> p.sourceId to ls } }
            .toMap()

        val defaultLogoUrl = "android.resource://${application.packageName}/${ChannelLogoDefaults.resId}"

        // EPG data is only loaded when some source actually asks for EPG logos
        val merged = if (showLogos && (defaultSource == "epg" ||
                playlistLogoSources.values.contains("epg"))
        ) {
            // Reads the current channel state once rather than collecting it.
            val playlistState = source.observeChannels().value
            MergeFunctions.merge(playlistState)
        } else emptyMap()

        // Example: a channel whose playlist says "epg" passes true; if logoUrlFor returns null,
        // the bundled default logo is used.
        return { ch ->
            if (showLogos)
                MergeFunctions.logoUrlFor(
                    ch,
                    (playlistLogoSources[ch.sourceId] ?: defaultSource) == "epg",
                    merged,
                ) ?: defaultLogoUrl
            else
                defaultLogoUrl
        }
    }

    fun nowPlayingText(
        source: ChannelSource,
        ch: Channel,
        timeFormat24Hour: Boolean,
    ): String? {
        // A channel with no programs gives an empty list and so a null result.
        val programs = source.programs.value[ch.id].orEmpty()
        val now = System.currentTimeMillis()
        // The range excludes endMs, so at a boundary the program that is starting wins over the
        // one ending.
        return programs.firstOrNull { now in it.startMs..<it.endMs }?.let {
            // The patterns of the guide's clock (formatClock in LiveTvComponents.kt).
            val until = SimpleDateFormat(if (timeFormat24Hour) "HH:mm" else "h:mm a", Locale.getDefault()).format(Date(it.endMs))
            "Now: ${it.title} · until $until"
        }
    }
}
