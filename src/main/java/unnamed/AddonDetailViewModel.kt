package unnamed

import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * What the addon title's detail takes from earlier viewing, by the title's id alone: the
 * provider's copy of the title and the season the detail starts on. Both come from the
 * continue-watching entries, the one store that keeps a title's name and season under its id.
 */
@HiltViewModel
class AddonDetailViewModel @Inject constructor(
    private val repository: VodRepository,
    private val progressTracker: ContinueWatchingStore,
) : ViewModel() {

    /** Ids whose lookup has started; a plain set, as the route asks on every recomposition. */
    private val lookups = HashSet<String>()

    /** Compose state, so the route recomposes with the copy once its lookup ends. */
    private val items = mutableStateMapOf<String, VodItem>()

    /**
     * The provider's copy of the title [metaId]: the playlist title matching the name, type and
     * year its latest continue-watching entry keeps. The provider keys titles by name, so a title
     * never watched has nothing to match by; it and a title the provider lacks give null, as does
     * any title until its lookup (one per title) ends.
     */
    fun findItem(metaId: String): VodItem? {
        if (lookups.add(metaId)) {
            val entry = progressTracker.findLatestEntry(metaId)
            if (entry != null) {
                viewModelScope.launch {
                    // "series" and "tv" are series, as PlaybackViewModel matches them.
                    val kind = if (entry.type.equals("series", true) || entry.type.equals("tv", true)) {
                        VodKind.SERIES
                    } else {
                        VodKind.MOVIE
                    }
                    val year = entry.releaseInfo?.take(4)?.toIntOrNull()
                    runCatching { repository.findMatch(kind, entry.name, year) }.getOrNull()?.let { items[metaId] = it }
                }
            }
        }
        return items[metaId]
    }

    /**
     * The season the detail starts on, as an index into its seasons, which it lists 1, 2, … with
     * specials last: the season of the episode watched last, else the first.
     */
    fun selectedIndexFor(metaId: String): Int = (progressTracker.getLatestSeason(metaId) ?: 1) - 1
}
