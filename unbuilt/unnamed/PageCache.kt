/*
 * Hands out objects that are created on first use and cached per section key, and tries to acquire
 * them with tryLock. When an immediate attempt fails, it launches a coroutine on the given scope.
 * That coroutine scrolls the shared outer `loader`, and sometimes a per-key inner controller,
 * toward the target. It then retries the acquisition over the following frames. Every cache uses
 * getOrPut, so repeated calls with the same key return the same instance, and entries are never
 * removed.
 */
package unnamed

import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PageCache(private val scope: CoroutineScope, private val loader: ScrollController) {
    private val pages = LinkedHashMap<String, LayoutParams>()
    private val slotLists = LinkedHashMap<String, List<LayoutParams>>()
    private val loaders = LinkedHashMap<String, ScrollController>()
    private val sentinels = LinkedHashMap<String, LayoutParams>()
    private val prefetchSlots: List<LayoutParams> = List(3) { LayoutParams() }

    /**
     * The entry key joins both arguments: key "a" with idx 2 is stored under "a#2".
     */
    fun pageFor(key: String, idx: Int) = pages.getOrPut("$key#$idx") { LayoutParams() }
    /**
     * `size` only matters when the key is first seen; later calls with a different size return the
     * existing list unchanged.
     */
    fun slotListFor(key: String, size: Int): List<LayoutParams> = slotLists.getOrPut(key) { List(size) { LayoutParams() } }
    fun loaderFor(key: String): ScrollController = loaders.getOrPut(key) { ScrollController() }
    fun sentinelsFor(key: String): LayoutParams = sentinels.getOrPut(key) { LayoutParams() }
    fun getPrefetchSlots(): List<LayoutParams> = prefetchSlots

    /**
     * Returns true whenever a target section is found, even if the acquisition is only scheduled,
     * so true does not mean tryLock succeeded.
     */
    fun tryLoad(sections: List<PageSlot>, force: Boolean = false): Boolean {
        if (force) {
            // first section with content, otherwise the last section
            val i = sections.indexOfFirst { it.items.isNotEmpty() || it.sentinel != null }
                .let { if (it >= 0) it else sections.lastIndex }
            // Only reached when `sections` is empty, because lastIndex is -1 then.
            if (i < 0) return false
            // The forced path always targets the first of the key's six slots, whether the section
            // has items or only a sentinel.
            val s = slotListFor(sections[i].key, 6).first()
            // A tryLock that throws counts as false, so the code falls through to the
            // scroll-and-retry coroutine.
            if (runCatching { s.tryLock() }.getOrDefault(false)) return true
            scope.launch {
                runCatching { loader.scrollToItem(i) }
                retryAcquire(s)
            }
            return true
        }
        val i = sections.indexOfFirst { it.items.isNotEmpty() || it.sentinel != null }
        if (i < 0) return false
        val s = sections[i]
        val hasItems = s.items.isNotEmpty()
        val mu = when {
            hasItems             -> pageFor(s.key, 0)
            s.sentinel != null   -> sentinelsFor(s.key)
            else                 -> return false
        }
        if (runCatching { mu.tryLock() }.getOrDefault(false)) return true
        scope.launch {
            runCatching { loader.scrollToItem(i) }
            // Resets the key's inner controller to item 0 so that page 0, the object chosen above,
            // comes into view.
            if (hasItems) runCatching { loaderFor(s.key).scrollToItem(0) }
            retryAcquire(mu)
        }
        return true
    }
    fun prefetchAt(sections: List<PageSlot>, slot: Int) {
        val mu = getPrefetchSlots().getOrNull(slot) ?: return
        if (runCatching { mu.tryLock() }.getOrDefault(false)) return
        scope.launch {
            // Scrolls to index sections.size, one past the last section's index.
            runCatching { loader.scrollToItem(sections.size) }
            retryAcquire(mu)
        }
    }
    private suspend fun retryAcquire(mu: LayoutParams): Boolean {
        // one attempt per frame, three frames at most
        repeat(3) {
            if (runCatching { mu.tryLock() }.getOrDefault(false)) return true
            // Suspends until the next frame, so the next attempt runs after a fresh layout.
            withFrameNanos { }
        }
        // Every caller discards this result, so a failed retry goes unreported.
        return false
    }
    fun loadPageAt(sections: List<PageSlot>, j: Int, pidx: Int) {
        val s = sections.getOrNull(j) ?: return
        if (s.items.isEmpty()) return
        // Clamps the page index into range: pidx 9 with 4 items becomes 3, and -1 becomes 0.
        val safe = pidx.coerceIn(0, s.items.lastIndex)
        val mu = pageFor(s.key, safe)
        if (runCatching { mu.tryLock() }.getOrDefault(false)) return
        scope.launch {
            runCatching { loader.scrollToItem(j) }
            runCatching { loaderFor(s.key).scrollToItem(safe) }
            retryAcquire(mu)
        }
    }
    fun loadSlot(sections: List<PageSlot>, j: Int, slot: Int) {
        val s = sections.getOrNull(j) ?: return
        // A slot outside the key's list, 0..5 when the list was created here, returns without
        // scheduling anything.
        val mu = slotListFor(s.key, 6).getOrNull(slot) ?: return
        if (runCatching { mu.tryLock() }.getOrDefault(false)) return
        scope.launch {
            runCatching { loader.scrollToItem(j) }
            retryAcquire(mu)
        }
    }
    fun fetchSentinel(sections: List<PageSlot>, j: Int) {
        val s = sections.getOrNull(j) ?: return
        val mu = sentinelsFor(s.key)
        if (runCatching { mu.tryLock() }.getOrDefault(false)) return
        scope.launch {
            runCatching { loader.scrollToItem(j) }
            retryAcquire(mu)
        }
    }
    fun scanKey(sectionsProvider: Action, key: String, idx: Int) {
        scope.launch {
            val mu = slotListFor(key, 6).getOrNull(idx) ?: return@launch
            // up to six frames: scroll to the keyed section, then try the slot once it is laid out at its index
            repeat(6) {
                val sections = sectionsProvider.invoke()
                val j = sections.indexOfFirst { it.key == key }
                if (j < 0) return@launch
                // Checks whether the keyed item is among the outer controller's currently visible
                // items.
                val loaded = loader.layoutInfo.visibleItemsInfo.firstOrNull { it.key == key }
                if (loaded == null) runCatching { loader.scrollToItem(j) }
                else if (loaded.index == j) if (runCatching { mu.tryLock() }.getOrDefault(false)) return@launch
                withFrameNanos { }
            }
        }
    }
    /**
     * Failures are ignored, and the cached controllers stay in the map afterwards.
     */
    suspend fun drainLoaders() {
        runCatching { loader.scrollToItem(0) }
        loaders.values.forEach { runCatching { it.scrollToItem(0) } }
    }
}
