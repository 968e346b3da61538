package unnamed

import android.app.Application
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.HiltAndroidApp
import dagger.hilt.components.SingletonComponent

// Long form: without the Hilt Gradle plugin there is no bytecode rewrite, so the generated base
// class is named explicitly.
@HiltAndroidApp(Application::class)
class App : Hilt_App()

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
    // Needed by HomeScreenTest (issue 14, Home): installs an addon whose server answers HTTP 500.
    fun addonStore(): AddonStore
}
