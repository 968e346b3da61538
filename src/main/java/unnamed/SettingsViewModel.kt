/*
 * Backs a settings screen by passing user actions on to injected repositories, mostly as
 * coroutines in viewModelScope, so pending work is cancelled when the ViewModel is cleared.
 * Playlist edits go to dataStore and playlistRepository, and several then call a change
 * notification on preferenceStore once the write has returned. Backup and restore share busy and
 * message: each returns early while busy is true, holds it true while running, and puts a result
 * text into message. Read state is exposed as StateFlows built with stateIn, which hold a default
 * value until the first upstream value arrives.
 */
package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * dataStore, channelRepository and preferenceStore all have the type ChannelSource, and each
 * method calls the parameter it names, so moving a call to another of these parameters changes
 * which injected instance receives it.
 */
@HiltViewModel
class SettingsViewModel @Inject constructor(private val dataStore: ChannelSource, private val playlistRepository: ChannelOverrides, private val themeRepository: ThemeSettingsRepository, private val channelRepository: ChannelSource, private val preferenceStore: ChannelSource, private val addonClient: AddonRepository, private val backupManager: BackupManager) : ViewModel() {

    /**
     * Each launch returns its Job, and the repository call runs in viewModelScope, not on the
     * caller's stack, so callers cannot assume the write has finished when this returns.
     */
    fun addPlaylist(source: PlaylistSource) = viewModelScope.launch { dataStore.addPlaylist(source) }
    fun updateSourceUrl(id: String, url: String) = viewModelScope.launch { dataStore.setUrl(id, url) }
    fun updateChannelSource(source: PlaylistSource) = viewModelScope.launch { dataStore.updateSource(source) }
    fun removeChannelSource(source: PlaylistSource) = viewModelScope.launch { dataStore.removeSource(source.id) }
    /**
     * Listeners are notified only after removeSource has returned.
     */
    fun deletePlaylist(id: String) = viewModelScope.launch { dataStore.removeSource(id); preferenceStore.notifyPlaylistsChanged() }
    fun removeSource(id: String) = viewModelScope.launch { dataStore.removeSource(id) }
    fun refreshSource(id: String) = viewModelScope.launch { dataStore.refreshSource(id) }
    fun removeAllSources() = viewModelScope.launch { dataStore.removeAll() }
    fun importPlaylistFile(name: String, data: ByteArray) = viewModelScope.launch { dataStore.importFile(name, data) }
    fun setTagFilter(tag: String) = viewModelScope.launch { playlistRepository.setTagFilter(tag) }
    fun setSourceName(id: String, name: String?) = viewModelScope.launch { playlistRepository.setSourceName(id, name) }
    fun setPlaylistIndex(id: String, index: Int) = viewModelScope.launch { dataStore.setIndex(id, index) }
    fun setPlaylistCount(id: String, count: Int) = viewModelScope.launch { dataStore.setCount(id, count) }
    fun setGuideEnabled(id: String, status: Boolean) = viewModelScope.launch { playlistRepository.setStatus(id, status); preferenceStore.notifyEpgChanged() }
    fun disablePlaylist(id: String) = viewModelScope.launch { playlistRepository.setStatus(id, false) }
    fun resumeSync() { dataStore.refreshAll() }
    fun pauseSync() { dataStore.setSyncPaused(true) }
    fun refreshChannels() { channelRepository.reload() }
    fun setSortFlag(id: String, enabled: Boolean) = viewModelScope.launch { playlistRepository.setSortFlag(id, enabled) }
    fun setSourceTimeout(id: String, timeout: Long) = viewModelScope.launch { playlistRepository.setTimeout(id, timeout) }
    fun removeFavorite(streamId: String) = viewModelScope.launch { playlistRepository.setFavorite(streamId, false) }
    fun addPlaylistEntry(entry: PlaylistSource) = viewModelScope.launch { dataStore.addPlaylist(entry); preferenceStore.notifyPlaylistsChanged() }
    /**
     * Awaits the lookup, the update and the notification in order inside one coroutine.
     */
    fun updatePlaylistEntry(entry: PlaylistSource) = viewModelScope.launch {
        // Read before updateSource so the check below compares against the stored values. It is
        // null when no playlist has this id.
        val previous = playlistRepository.loadSources().firstOrNull { it.id == entry.id }
        dataStore.updateSource(entry)
        // Notify only for a new entry or when one of the compared fields changed
        if (previous?.hasXtreamServer != entry.hasXtreamServer || previous?.enabled != entry.enabled || previous?.url != entry.url ||
            previous?.refreshHours != entry.refreshHours || previous?.xtreamUsername != entry.xtreamUsername ||
            previous?.xtreamPassword != entry.xtreamPassword || previous?.epgSourceId != entry.epgSourceId
        ) {
            preferenceStore.notifyPlaylistsChanged()
        }
    }
    fun restoreBackup(file: File) {
        // Checked before launching while busy is set inside the coroutine, so a second call is
        // refused only once the first coroutine has set the flag.
        if (busy.value) return
        viewModelScope.launch {
            busy.value = true
            message.value = backupManager.readBackupFile(file)
                .fold(
                    onSuccess = { count ->
                        val date = if (count.createdAt > 0L) SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()).format(Date(count.createdAt)) else "an earlier version"
                        "Restored ${count.playlists} playlists and ${count.epgSources} EPG sources (backup from $date). Restart OpenStrm to refresh every screen."
                    },
                    onFailure = { e -> "Restore failed: ${e.message ?: "unknown error"}" },
                )
            busy.value = false
        }
    }
    /**
     * applyUpdate is awaited first, so refreshAll starts only after the settings write has
     * returned.
     */
    fun updateThenRefresh(update: (LiveTvSettings) -> LiveTvSettings) { viewModelScope.launch { playlistRepository.applyUpdate(update); dataStore.refreshAll() } }
    fun updateSettings(update: (LiveTvSettings) -> LiveTvSettings) { viewModelScope.launch { playlistRepository.applyUpdate(update) } }
    fun setPlaylistSource(id: String, url: String, epg: String, headers: String, rows: Boolean, refresh: Boolean) = viewModelScope.launch { dataStore.setSource(id, url, epg, headers, rows, refresh) }
    fun setThemeAccent(accent: AccentColor) = viewModelScope.launch { themeRepository.saveAccent(accent) }
    fun setThemeBackground(background: BackgroundStyle) = viewModelScope.launch { themeRepository.saveBackground(background) }
    fun setFontScale(scale: FontSize) = viewModelScope.launch { themeRepository.saveFontScale(scale) }
    fun setSelectionMode(mode: SelectionMode) = viewModelScope.launch { themeRepository.saveSelectionMode(mode) }
    fun setUiTransparency(value: Int) = viewModelScope.launch { themeRepository.saveUiTransparency(value) }
    fun clearTags() = viewModelScope.launch { playlistRepository.clearTags() }
    fun removeDefaults() = viewModelScope.launch { playlistRepository.removeDefaults() }
    /**
     * clearAll finishes before resetSync runs, since both are called in sequence in one coroutine.
     */
    fun clearAllData() = viewModelScope.launch { playlistRepository.clearAll(); dataStore.resetSync() }
    fun clearFavorites() = viewModelScope.launch { playlistRepository.clearFavorites() }
    fun clearRecents() = viewModelScope.launch { playlistRepository.clearRecents() }
    fun clearHistory() = viewModelScope.launch { playlistRepository.clearHistory() }
    fun clearWatchProgress() = viewModelScope.launch { playlistRepository.clearWatchProgress() }
    fun clearReminders() = viewModelScope.launch { playlistRepository.clearReminders() }
    fun clearSearchHistory() = viewModelScope.launch { playlistRepository.clearSearchHistory() }
    fun clearEpgCache() = viewModelScope.launch { dataStore.clearEpgCache() }
    fun setLogoSource(key: String, source: String?) = viewModelScope.launch { dataStore.setLogo(key, source) }
    fun setSourceEnabled(id: String, enabled: Boolean) = viewModelScope.launch { playlistRepository.setStatus(id, enabled); preferenceStore.notifyPlaylistsChanged() }
    fun setSourceLabel(id: String, label: String, provider: String) = viewModelScope.launch { playlistRepository.setLabel(id, label, provider) }

    /**
     * Each emission of addons reruns collectStreams("tv"); with WhileSubscribed(5000) the upstream
     * stays collected for five seconds after the last subscriber leaves and restarts on the next
     * one.
     */
    val tvLists: StateFlow<List<AddonCatalogSource>> = addonClient.addons.map { addonClient.collectStreams("tv") }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * Lazily starts collecting on the first subscriber and keeps collecting while viewModelScope
     * is active; the default theme is shown until then.
     */
    val themeFlow: StateFlow<ThemeSettings> = themeRepository.themeFlow.stateIn(viewModelScope, SharingStarted.Lazily, ThemeDefaults.defaultSettings())
    val playlists: StateFlow<List<PlaylistSource>> = playlistRepository.playlistsFlow().stateIn(viewModelScope, SharingStarted.Lazily, emptyList())
    val epgSources: StateFlow<List<EpgSource>> = playlistRepository.epgSourcesFlow().stateIn(viewModelScope, SharingStarted.Lazily, emptyList())
    val liveTvSettings: StateFlow<LiveTvSettings> = playlistRepository.liveTvSettingsFlow.stateIn(viewModelScope, SharingStarted.Lazily, LiveTvSettings())
    // Turns true once the first live TV settings value has arrived
    val adultFilter: StateFlow<Boolean> = playlistRepository.liveTvSettingsFlow.map { true }.distinctUntilChanged().stateIn(viewModelScope, SharingStarted.Lazily, false)
    val channelFilter: StateFlow<ChannelFilter> = playlistRepository.channelFilterFlow.stateIn(viewModelScope, SharingStarted.Lazily, ChannelFilter())
    private val backups: StateFlow<List<File>> = MutableStateFlow(backupManager.listBackupFiles()).asStateFlow()

    /**
     * Properties are initialized in declaration order, so the stateIn flows above already exist
     * here. Message, busy and the properties below are set up after reload runs.
     */
    init {
        dataStore.reload()
    }

    /**
     * Not converted with stateIn, so each collector collects rowsFlow directly and there is no
     * initial value.
     */
    val rows: Flow<List<PlaylistSource>> = playlistRepository.rowsFlow
    /**
     * Written by restoreBackup, backupNow and importSettings to hold the last result text; null
     * until one of them sets it.
     */
    val message = MutableStateFlow<String?>(null)
    val busy = MutableStateFlow(false)
    /**
     * Raised by one after every backupNow attempt, whether it succeeded or failed.
     */
    val refreshCount = MutableStateFlow(0)
    /**
     * Passed straight through from dataStore, so its initial value and its updates come from
     * there.
     */
    val status: StateFlow<SyncStatus?> = dataStore.statusFlow

    fun backupNow() {
        if (busy.value) return
        viewModelScope.launch {
            busy.value = true
            // The directory and the file name both come from backupManager, so the target path is
            // fixed before the write starts.
            val file = File(backupManager.getBackupDirectory(), backupManager.formatBackupFileName())
            val result = backupManager.writeBackupFile(file)
            message.value = result.fold(
                onSuccess = { "Backup saved: ${file.name} (${formatBytes(it.toLong())})" },
                onFailure = { "Backup failed: ${it.message ?: "unknown error"}" },
            )
            refreshCount.value = refreshCount.value + 1
            busy.value = false
        }
    }

    suspend fun backupState(): ByteArray? = backupManager.buildBackupBytes()
    /**
     * Calls listBackupFiles on every call, so the list reflects the backup files present at that
     * moment.
     */
    fun playlistsSnapshot(): List<File> = backupManager.listBackupFiles()
    /**
     * Uses 1024 steps with Locale.US so the decimal separator is always a dot: 1023 gives "1023
     * B", 1536 gives "1.5 KB", 1048576 gives "1.0 MB".
     */
    fun formatBytes(size: Long): String = if (size < 1024) "$size B" else if (size < 1024 * 1024) "%.1f KB".format(Locale.US, size / 1024f) else "%.1f MB".format(Locale.US, size / (1024f * 1024f))

    suspend fun exportSettings() = backupManager.buildBackupBytes()
    /**
     * Reads only the first file in the list from listBackupFiles; with no files nothing happens,
     * and a successful read leaves message and busy unchanged.
     */
    suspend fun importSettings() { backupManager.listBackupFiles().firstOrNull()?.let { backupManager.readBackupFile(it) }?.onFailure { e -> message.value = "Restore failed: ${e.message ?: "unknown error"}" } }

    /**
     * Suspends until dataStore.pauseAll returns, so the caller chooses the coroutine and can
     * sequence later work after it.
     */
    suspend fun pauseAll() { dataStore.pauseAll() }
    suspend fun resumeAll() { dataStore.resumeAll() }
}
