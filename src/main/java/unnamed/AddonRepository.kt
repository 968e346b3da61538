package unnamed

import android.util.Log
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Coordinates installed addons (manifests, catalogs, metadata and streams) and keeps in-memory caches
// of their responses.
class AddonRepository(
    /** Persistence layer for installed addons (and related local prefs). */
    private val store: AddonStore,
    /** Network layer for manifest/catalog/meta/stream fetches. */
    private val remote: AddonClient
) {
    /**
     * The currently installed addons, as held by the store.
     */
    val addons: StateFlow<List<Addon>> = store.addons

    /** Background scope for work started by the repository itself. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** Caches for catalog/meta/stream requests. Keys are composed with addon id and params. */
    private val metaCache = ConcurrentHashMap<String, CacheEntry>()
    private val detailCache = ConcurrentHashMap<String, CacheEntry>()
    private val streamCache = ConcurrentHashMap<String, CacheEntry>()
    /** Guard set ensuring we don't refresh the same addon concurrently. */
    private val refreshingIds = Collections.synchronizedSet(HashSet<String>())

    /**
     * This runs once per repository instance, right after the fields above are initialized.
     */
    init {
        // Refresh stale manifests in the background; failures are ignored here.
        scope.launch { runCatching { refreshStale(force = false) } }
    }

    /**
     * Fetch stream links for a movie/series from every stream-capable addon.
     *
     * After each addon answers or fails, [callback] receives a snapshot of everything collected so far.
     */
    suspend fun fetchStreams(type: String, id: String, force: Boolean = false, callback: ((StreamsResult) -> Unit)? = null): StreamsResult =
        withContext(Dispatchers.IO) {
            // Find only addons that can actually answer stream requests for this type.
            val streamAddons = addons.value.filter { addon ->
                val m = addon.manifest ?: return@filter false
                addon.enabled && m.resources.contains("stream") && m.types.contains(type)
            }
            // With no eligible addon the callback is never invoked.
            if (streamAddons.isEmpty()) return@withContext StreamsResult()

            // Track timing to decide whether to use cache, and gather results/warnings thread-safely.
            val startTime = System.currentTimeMillis()
            // Several async blocks append at once, so both lists are synchronized.
            val results = Collections.synchronizedList(ArrayList<StreamInfo>())
            val errors = Collections.synchronizedList(ArrayList<String>())

            // Copies the rows and joined error lines gathered so far.
            fun snapshot(): StreamsResult {
                // A synchronized list must be locked by hand while it is iterated; toList
                // iterates, and other coroutines may be appending at the same time.
                val rows = synchronized(results) { results.toList() }
                // The error text is null when every addon answered, not an empty string.
                val failures = synchronized(errors) { errors.toList() }.takeIf { it.isNotEmpty() }
                return StreamsResult(rows, failures?.joinToString("\n"))
            }

            // Fetch all enabled stream-capable addons concurrently so slow hosts do not block fast ones.
            coroutineScope {
                streamAddons.map { addon ->
                    async {
                        // This has the same shape as the metadata key, but it lives in its own
                        // map, so the two never collide.
                        val key = "${addon.id}|$type|$id"
                        // Use cached stream responses if they are still fresh enough.
                        val cached = if (!force) streamCache[key]?.takeIf { startTime - it.timestamp < streamTtlMs } else null
                        val result: Result<Any?> = if (cached != null) {
                            Log.d("AddonRepository", "streams cache hit $key -> ${(cached.value as StreamResponse).streams.size}")
                            Result.success(cached.value)
                        } else {
                            runCatching { remote.fetchStreams(addon.id, type, id) }
                                .onSuccess { putCache(streamCache, key, it) }
                        }
                        val name = addon.manifest?.displayName ?: addon.id
                        val error = result.exceptionOrNull()
                        if (error == null) {
                            val fetched = result.getOrNull() as StreamResponse
                            val source = addon.manifest?.name ?: addon.id
                            // Drop rows that are marked hidden or lack anything actionable.
                            results += fetched.streams
                                .filterNot { it.isHidden }
                                .filter { !it.title.isNullOrBlank() || !it.url.isNullOrBlank() }
                                .map { it.copy(addonName = source, addonDisplayName = name, addonManifestId = addon.manifest?.id) }
                            // The callback runs on an IO thread, from whichever coroutine
                            // finished, and two addons finishing together can invoke it
                            // concurrently.
                            callback?.invoke(snapshot())
                        } else {
                            Log.w("AddonRepository", "Streams failed for ${addon.id}", error)
                            // A blank exception message is replaced so every error line names its
                            // addon and a reason.
                            errors += "$name: ${error.message?.takeIf(String::isNotBlank) ?: "could not answer"}"
                            callback?.invoke(snapshot())
                        }
                    }
                }.awaitAll()
            }

            // All coroutines have finished here, so this snapshot holds every row and error.
            snapshot().also { Log.d("AddonRepository", "streams rows=${it.streams.size} type=$type id=$id") }
        }

    /**
     * Fetch a catalog page from one addon for a given [CatalogDef].
     *
     * Supports a genre [selection], paging [skip], and a search [query].
     */
    suspend fun fetchCatalog(
        addon: Addon,
        catalog: CatalogDef,
        selection: String?,
        skip: Int,
        query: String? = null,
        force: Boolean = false
    ): CatalogPage {
        // Include all request params in the cache key so each page/variant is stored separately.
        val extra = query?.trim().orEmpty()
        // Example: selection null, query "  ", skip 0 gives "addon|top|movie|||0". A trimmed query
        // lets whitespace variants share an entry, and a blank one is sent as null.
        val key = "${addon.id}|${catalog.id}|${catalog.type}|${selection.orEmpty()}|$extra|$skip"
        val now = System.currentTimeMillis()
        if (!force) metaCache[key]?.takeIf { now - it.timestamp < metaTtlMs }?.let { return it.value as CatalogPage }
        return remote.fetchCatalog(addon.id, catalog, selection, skip, extra.ifBlank { null }).also { putCache(metaCache, key, it) }
    }

    /**
     * Fetch metadata details for a single movie/series from one addon.
     *
     * Cached for [detailTtlMs] (7 days) to reduce repeated network calls.
     */
    suspend fun fetchMetadata(addon: Addon, type: String, id: String, force: Boolean = false): MetaDetails {
        val key = "${addon.id}|$type|$id"
        val now = System.currentTimeMillis()
        if (!force) detailCache[key]?.takeIf { now - it.timestamp < detailTtlMs }?.let { return it.value as MetaDetails }
        return remote.fetchDetails(addon.id, type, id).also { putCache(detailCache, key, it) }
    }

    /**
     * Collect catalogs across enabled addons as a one-shot list.
     *
     * [type] is passed to each manifest's catalog lookup.
     */
    fun collectStreams(type: String): List<AddonCatalogSource> =
        addons.value.asSequence()
            .filter { it.enabled }
            .flatMap { addon ->
                val manifest = addon.manifest ?: return@flatMap emptySequence()
                // cacheKey yields "addonId|catalogId|type", the leading part of the catalog page
                // keys built in fetchCatalog.
                manifest.catalogsFor(type).asSequence().map { catalog ->
                    AddonCatalogSource(
                        cacheKey(addon.id, catalog),
                        addon.id,
                        manifest.displayName,
                        catalog,
                        manifest.name
                    )
                }
            }
            .toList()

    /**
     * Add an addon by URL.
     *
     * Validates the manifest immediately and stores it locally.
     */
    suspend fun addAddon(raw: String): AddonResult = withContext(Dispatchers.IO) {
        val url = AddonClient.normalizeAddonUrl(raw)
            ?: return@withContext AddonResult(null, "Enter a valid addon URL")
        // The normalized URL is the addon id; duplicates are matched ignoring case.
        if (addons.value.any { it.id.equals(url, true) }) return@withContext AddonResult(null, "This addon is already installed")
        // Fetch the addon's manifest first so it can be stored with its display name and capabilities.
        val manifest = try {
            remote.fetchManifest(url)
        } catch (e: Exception) {
            // Report the manifest error to the caller.
            Log.w("AddonRepository", "Addon rejected: $url", e)
            return@withContext AddonResult(null, e.message ?: "Could not load the addon's manifest")
        }
        // lastUpdated is set to now so the next stale check skips this addon.
        val addon = Addon(url, enabled = true, preinstalled = false, manifest = manifest, lastUpdated = System.currentTimeMillis())
        store.addAddon(addon)
        // Only one warning is returned; the HTTP warning takes precedence over the empty-catalog
        // one.
        AddonResult(addon, warning = if (url.startsWith("http://", true)) "Added over HTTP: this addon is not encrypted" else if (manifest.catalogs.isEmpty()) "This addon lists no catalogs" else null)
    }

    /** Remove an addon by id. */
    fun isInstalled(id: String): Boolean = store.removeAddon(id)
    /** Enable or disable an addon without removing it. */
    fun setEnabled(id: String, enabled: Boolean) = store.setAddonEnabled(id, enabled)

    /**
     * Change an existing addon's identifier (its URL).
     *
     * The new manifest is loaded first; cached responses for the old id are dropped and discover
     * prefs are moved to the new id.
     */
    suspend fun updateAddon(
        oldId: String,
        raw: String
    ): AddonResult =
        withContext(Dispatchers.IO) {
            val oldAddon = findAddon(oldId)
                ?: return@withContext AddonResult(null, "This addon is no longer installed")

            // Enforce preinstalled immutability to prevent overriding built-in addon identity.
            if (oldAddon.preinstalled) {
                return@withContext AddonResult(null, "${oldAddon.name} is preinstalled and cannot be changed")
            }

            val newId = AddonClient.normalizeAddonUrl(raw)
                ?: return@withContext AddonResult(null, "Enter a valid addon URL")
            // A URL differing only in case returns the existing addon without refetching.
            if (newId.equals(oldAddon.id, ignoreCase = true)) {
                return@withContext AddonResult(oldAddon)
            }
            // Another installed addon already uses the new URL.
            if (addons.value.any { !it.id.equals(oldId, true) && it.id.equals(newId, true) }) {
                return@withContext AddonResult(null, "This addon is already installed")
            }

            // Fetch manifest before mutating anything; invalid URLs must not delete source data.
            val manifest = try {
                remote.fetchManifest(newId, strict = oldAddon.preinstalled)
            } catch (e: Exception) {
                Log.w("AddonRepository", "Addon update rejected: $newId", e)
                return@withContext AddonResult(null, e.message ?: "Could not load the addon's manifest")
            }

            val updatedAt = System.currentTimeMillis()
            // The addon may have been removed while the manifest was loading.
            when (findAddon(oldId)) {
                // The fetch above suspends, so the addon is looked up again before anything is
                // changed.
                null -> return@withContext AddonResult(null, "This addon is no longer installed")
                else -> Unit
            }
            if (!store.renameAddon(oldId, newId, manifest, updatedAt)) {
                return@withContext AddonResult(null, "Could not update this addon")
            }
            // Caches are cleared only after the store accepted the replacement, so a failed
            // replace leaves the old entries usable.
            removeCacheEntries(oldId)
            // Prefs move only after the replace succeeded, so a failed update keeps them under the
            // old id.
            store.migrateDiscoverPrefs(oldId, newId)
            // This falls back to a local copy when the store's flow does not yet hold the new id.
            val updated = findAddon(newId) ?: oldAddon.copy(id = newId, manifest = manifest, lastUpdated = updatedAt, error = null)
            AddonResult(
                updated,
                warning = if (newId.startsWith("http://", true)) "Updated over HTTP: this addon is not encrypted" else null
            )
        }

    /**
     * Refresh manifests for all addons.
     *
     * When [force] is true, refresh every addon; otherwise only refresh stale ones.
     */
    suspend fun refreshStale(force: Boolean = false) = withContext(Dispatchers.IO) {
        val current = System.currentTimeMillis()
        // Addons are refreshed one after another, not in parallel.
        addons.value.forEach { addon ->
            if (force || addon.lastUpdated <= 0L || current - addon.lastUpdated > manifestTtlMs) refreshManifest(addon)
        }
    }

    /** Refresh a single addon's manifest and update local state (success or error). */
    private suspend fun refreshManifest(addon: Addon) {
        // Prevent overlapping refreshes for the same addon.
        if (!refreshingIds.add(addon.id)) return
        try {
            val manifest = remote.fetchManifest(addon.id, addon.preinstalled)
            store.updateManifest(addon.id, manifest, System.currentTimeMillis(), null)
        } catch (e: Exception) {
            // Refresh failures should not delete data; we just record the error.
            Log.w("AddonRepository", "Manifest refresh failed for ${addon.id}", e)
            // A zero timestamp makes refreshStale treat this addon as stale, so a failed manifest
            // is retried on the next pass instead of waiting 24 hours.
            store.updateManifest(addon.id, null, 0L, e.message ?: "Could not load manifest")
        } finally {
            // The guard is released in finally, so an exception does not block later refreshes of
            // this id.
            refreshingIds.remove(addon.id)
        }
    }

    /**
     * This match is exact and case-sensitive, unlike the duplicate checks.
     */
    fun findAddon(id: String) = addons.value.firstOrNull { it.id == id }

    private fun removeCacheEntries(id: String) {
        val prefix = "$id|"
        // The trailing separator keeps an id from matching another id that merely starts with it:
        // "a|" does not match "ab|...".
        metaCache.keys.filter { it.startsWith(prefix) }.forEach(metaCache::remove)
        detailCache.keys.filter { it.startsWith(prefix) }.forEach(detailCache::remove)
        streamCache.keys.filter { it.startsWith(prefix) }.forEach(streamCache::remove)
    }

    /**
     * Once a map holds 128 entries it is emptied before the insert, so each cache stays at or
     * below 128 entries and every earlier hit is lost at that point.
     */
    private fun putCache(map: ConcurrentHashMap<String, CacheEntry>, key: String, value: Any?) {
        // Keep memory bounded: once too many entries accumulate, drop them all.
        if (map.size >= 128) map.clear(); map[key] = CacheEntry(value)
    }

    /** Simple in-memory cache entry with a timestamp for TTL-based validity checks. */
    private class CacheEntry(val value: Any?, val timestamp: Long = System.currentTimeMillis())

    companion object {
        /** Cache validity windows to control freshness vs. re-fetching. */
        private const val metaTtlMs = 6 * 60 * 60 * 1000L
        /**
         * 7 days = 604,800,000 ms; catalog pages last 6 h (21,600,000 ms).
         */
        private const val detailTtlMs = 7 * 24 * 60 * 60 * 1000L
        /**
         * 5 minutes = 300,000 ms; stream links are kept for the shortest time.
         */
        private const val streamTtlMs = 5 * 60 * 1000L
        /** Manifest refresh TTL (24h) used by [refreshStale]. */
        private const val manifestTtlMs = 24 * 60 * 60 * 1000L

        /** Key identifying one catalog of one addon. */
        fun cacheKey(id: String, c: CatalogDef) = "$id|${c.id}|${c.type}"
    }
}
