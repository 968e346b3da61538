package unnamed

import android.app.Application
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.HiltAndroidApp
import dagger.hilt.components.SingletonComponent
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// Long form: without the Hilt Gradle plugin there is no bytecode rewrite, so the generated base
// class is named explicitly.
@HiltAndroidApp(Application::class)
class App : Hilt_App() {
    @Inject
    lateinit var channelSource: ChannelSource

    @Inject
    lateinit var playlistRowSync: PlaylistRowSync

    override fun onCreate() {
        super.onCreate()
        // Once per process, as the app starts: the sources marked to update on start are synced
        // and the guide is loaded, then the home screen's playlist rows are brought up to date.
        // Like the guide load, it swallows its failures: the next refresh mends what it missed.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            runCatching {
                channelSource.syncOnStart()
                playlistRowSync.scheduleSync()
            }
        }
    }
}

/** The app's singletons for code that Hilt does not inject. */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface AppEntryPoint {
    fun addonRepository(): AddonRepository
    fun addonStreamProfileStore(): AddonStreamProfileStore
    fun channelSource(): ChannelSource
    fun addonStreamResolver(): AddonStreamResolver
    fun channelOverrides(): ChannelOverrides
    fun liveTvSettingsStore(): androidx.datastore.core.DataStore<androidx.datastore.preferences.core.Preferences>
    fun liveTvChannelStore(): LiveTvChannelStore
    fun pageDatabase(): PageDatabase
    fun vodDatabase(): VodDatabase
    fun vodRepository(): VodRepository
    fun continueWatchingStore(): ContinueWatchingStore
    fun catchupResumeStore(): CatchupResumeStore
    fun watchNextUpdater(): WatchNextUpdater
    fun favoritesRowSync(): FavoritesRowSync
    fun playlistRowSync(): PlaylistRowSync
    fun themeSettingsRepository(): ThemeSettingsRepository
    fun backupManager(): BackupManager
    // For the tests of Home: installs an addon whose server answers HTTP 500.
    fun addonStore(): AddonStore
}
