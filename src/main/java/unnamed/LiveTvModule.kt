/*
 * Provides the live-TV and VOD singletons to Hilt's application-wide graph. Each one is built once
 * per process and shared by every place that injects it. The one Preferences DataStore feeds both
 * PlaylistRepository and ChannelOverrides. Those two, with ChannelSource, are passed on to the
 * channel store, the VOD repository and the home-screen row publishers, so all of them work from
 * one set of playlists and overrides. Hilt builds each provider's arguments first, matching them
 * by type, so the order of the functions here does not matter.
 */
package unnamed

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * The live-TV and VOD data singletons: one settings store, one database each, one channel source,
 * and the TV home-screen rows that publish from them.
 */
@Module
@InstallIn(SingletonComponent::class)
object LiveTvModule {
    // DataStore allows one active store per file in a process.
    @Provides @Singleton
    fun liveTvSettingsStore(@ApplicationContext context: Context): DataStore<Preferences> =
        PreferenceDataStoreFactory.create(produceFile = { context.preferencesDataStoreFile("livetv_settings") })

    /**
     * Takes the same DataStore instance as channelOverrides, so both read and write the one
     * livetv_settings file.
     */
    @Provides @Singleton
    fun playlistRepository(store: DataStore<Preferences>) = PlaylistRepository(store)

    @Provides @Singleton
    fun pageDatabase(@ApplicationContext context: Context) = PageDatabase(context)

    /**
     * Needs addonTvFetcher, declared further down; Hilt matches it by type and builds it before
     * calling this.
     */
    @Provides @Singleton
    fun channelSource(
        @ApplicationContext context: Context,
        database: PageDatabase,
        playlists: PlaylistRepository,
        addonTvFetcher: AddonTvFetcher,
    ) = ChannelSource(context, database, playlists, addonTvFetcher)

    @Provides @Singleton
    fun addonTvFetcher(addons: AddonRepository) = AddonTvFetcher(addons)

    @Provides @Singleton
    fun addonStreamResolver(addons: AddonRepository, playlists: PlaylistRepository) = AddonStreamResolver(addons, playlists)

    @Provides @Singleton
    fun channelOverrides(store: DataStore<Preferences>, playlists: PlaylistRepository) = ChannelOverrides(store, playlists)

    /**
     * Joins ChannelSource with ChannelOverrides, using the same two instances that the row
     * publishers below receive.
     */
    @Provides @Singleton
    fun liveTvChannelStore(source: ChannelSource, overrides: ChannelOverrides) = LiveTvChannelStore(source, overrides)

    @Provides @Singleton
    fun vodDatabase(@ApplicationContext context: Context) = VodDatabase(context)

    @Provides @Singleton
    fun vodRepository(overrides: ChannelOverrides, database: VodDatabase) = VodRepository(overrides, database)

    @Provides @Singleton
    fun themeSettingsRepository(@ApplicationContext context: Context) = ThemeSettingsRepository(context)

    @Provides @Singleton
    fun layoutSettingsRepository(@ApplicationContext context: Context) = LayoutSettingsRepository(context)

    @Provides @Singleton
    fun continueWatchingStore(@ApplicationContext context: Context) = ContinueWatchingStore(context)

    @Provides @Singleton
    fun catchupResumeStore(@ApplicationContext context: Context) = CatchupResumeStore(context)

    /**
     * The row publishers and watchNextUpdater get the very overrides and source singletons that
     * the channel store holds, so they all see one channel state.
     */
    @Provides @Singleton
    fun favoritesRowSync(@ApplicationContext context: Context, overrides: ChannelOverrides, source: ChannelSource) =
        FavoritesRowSync(context, overrides, source)

    @Provides @Singleton
    fun playlistRowSync(@ApplicationContext context: Context, overrides: ChannelOverrides, source: ChannelSource) =
        PlaylistRowSync(context, overrides, source)

    /**
     * Also takes CatchupResumeStore, the singleton provided above.
     */
    @Provides @Singleton
    fun watchNextUpdater(
        @ApplicationContext context: Context,
        overrides: ChannelOverrides,
        source: ChannelSource,
        resumeStore: CatchupResumeStore,
    ) = WatchNextUpdater(context, overrides, source, resumeStore)
}
