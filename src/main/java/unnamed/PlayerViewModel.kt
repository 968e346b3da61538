package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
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
        TODO("the player part of this view model")
    }
}
