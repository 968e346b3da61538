package unnamed

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/** One instance of each addon class for the whole app: they share caches and the stored list. */
@Module
@InstallIn(SingletonComponent::class)
object AddonModule {
    @Provides @Singleton
    fun addonClient() = AddonClient()

    @Provides @Singleton
    fun addonStore(@ApplicationContext context: Context) = AddonStore(context)

    @Provides @Singleton
    fun addonRepository(store: AddonStore, client: AddonClient) = AddonRepository(store, client)

    @Provides @Singleton
    fun addonStreamProfileStore(@ApplicationContext context: Context) = AddonStreamProfileStore(context)
}
