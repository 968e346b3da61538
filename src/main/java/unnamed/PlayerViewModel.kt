package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The Movies and Shows catalogue (categories and pages of the provider's titles) and the title
 * player that the VOD routes open over it.
 */
@HiltViewModel
class PlayerViewModel @Inject constructor(
    private val repository: VodRepository,
) : ViewModel() {
    /** True while the provider's movies and series are imported. */
    val isLoading: StateFlow<Boolean> = repository.loading

    /** Moves on every import, so the catalogue reloads its categories and pages. */
    val catalogVersion: StateFlow<Int> = repository.importVersion

    /** Where each movie or episode was left, by id. */
    val playbackState: Flow<Map<String, Long>> = repository.cache

    /** Imports the provider's titles when they are missing or stale. */
    fun refresh() {
        viewModelScope.launch { runCatching { repository.syncVod() } }
    }

    /** The category names of [kind]. */
    suspend fun fetchList(kind: VodKind): List<String> = repository.getCategories(kind)

    suspend fun countItems(kind: VodKind, category: String?): Int = repository.countItems(kind, category)

    suspend fun loadPage(kind: VodKind, category: String?, offset: Int, limit: Int): List<VodItem> =
        repository.getItems(kind, category, limit, offset)

    suspend fun loadEpisodes(item: VodItem): List<EpisodeRecord> = repository.loadEpisodes(item)

    /**
     * Opens the player on [item], or on its [episode], from [positionMs]; [streams] are the title's
     * other streams, for falling back when this one fails.
     */
    fun play(item: VodItem, episode: EpisodeRecord?, streams: List<StreamInfo>, positionMs: Long = 0L) {
        playJob?.cancel()
        playJob = viewModelScope.launch {
            // An episode brings its series' episodes, for the Next episode button.
            val list = if (episode != null) runCatching { repository.loadEpisodes(item) }.getOrDefault(emptyList()) else emptyList()
            episodeList.value = list
            val id = episode?.id ?: item.id
            // A caller's position wins; otherwise the title resumes where it was left.
            val start = if (positionMs > 0L) positionMs else repository.cache.first()[id] ?: 0L
            currentItem.value = VodInfo(
                item,
                episode,
                if (episode == null) -1 else list.indexOfFirst { it.id == episode.id },
                episode?.streamUrl ?: item.streamUrl,
                episode?.headers ?: item.headers,
                start,
                streams,
            )
        }
    }

    private var playJob: Job? = null

    private val currentItem = MutableStateFlow<VodInfo?>(null)

    /** The title playing, or null while the player is closed. */
    val currentItemState: StateFlow<VodInfo?> = currentItem.asStateFlow()

    private val episodeList = MutableStateFlow<List<EpisodeRecord>>(emptyList())

    /** The episodes of the series playing; empty for a movie. */
    val episodes: StateFlow<List<EpisodeRecord>> = episodeList.asStateFlow()

    fun closePlayer() {
        playJob?.cancel()
        currentItem.value = null
    }

    /** Plays the episode after the current one of [episodes]; false when there is none. */
    fun playNextEpisode(): Boolean {
        val current = currentItem.value ?: return false
        if (current.episode == null || current.episodeIndex < 0) return false
        val next = episodes.value.getOrNull(current.episodeIndex + 1) ?: return false
        play(current.origin, next, emptyList())
        return true
    }

    /** The player's Next button, when the route has no handler of its own: the next episode. */
    fun restartPlayback() {
        playNextEpisode()
    }

    /** Keeps where [id] was left; 0 marks it watched, so it starts from the beginning again. */
    fun updateProgress(id: String, positionMs: Long) {
        viewModelScope.launch { repository.purgeStaleStreams(id, positionMs) }
    }

    /**
     * Plays the title's next stream from [positionMs] after the current one failed; false when
     * none is left.
     */
    internal fun playNextStream(positionMs: Long): Boolean {
        val current = currentItem.value ?: return false
        val index = current.fallbackStreams.indexOfFirst { !it.url.isNullOrBlank() }
        if (index < 0) return false
        val stream = current.fallbackStreams[index]
        currentItem.value = current.copy(
            streamUrl = stream.url,
            headers = stream.headers,
            startPositionMs = positionMs,
            fallbackStreams = current.fallbackStreams.drop(index + 1),
        )
        return true
    }
}
