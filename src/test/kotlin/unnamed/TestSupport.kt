package unnamed

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dagger.hilt.android.EntryPointAccessors
import java.nio.file.Paths
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Waits for work on other threads, up to a minute, until [condition] holds. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        Thread.sleep(10)
    }
}

/**
 * Runs the main looper on Robolectric's clock, at least [minimumMs] of it, until [condition]
 * holds: view models work on the main thread and wait with delays.
 */
fun awaitState(minimumMs: Long = 0, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    var waited = 0L
    while (waited < minimumMs || !condition()) {
        check(System.currentTimeMillis() < end) { "state not reached" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        waited += 10
        Thread.sleep(5)
    }
}

/** The ExoPlayer behind the PlayerView on [activity]'s screen, once it is there. */
fun playerOn(activity: Activity): Player? {
    fun find(view: View): PlayerView? = view as? PlayerView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
    return find(activity.window.decorView)?.player
}

/**
 * Runs Compose's test clock beside the looper's until [condition] holds: the screen's effects
 * wait on the first, the player on the second.
 */
fun ComposeTestRule.awaitPlayer(condition: () -> Boolean) = awaitState {
    mainClock.advanceTimeBy(10)
    condition()
}

/**
 * The repository refreshes the built-in addon in the background when it is made; it cannot be
 * reached here, so a test waits for that refresh to record its error before changing the list.
 */
fun AddonRepository.awaitBuiltInRefresh() = apply { waitFor { addons.value.first().error != null } }

/**
 * Screen tests draw one screen in MainActivity: the shell's view is taken out right after
 * onCreate, before it is attached, so the shell never composes and the test's content takes its place.
 */
fun drawScreensAlone(app: android.app.Application) = app.registerActivityLifecycleCallbacks(
    object : android.app.Application.ActivityLifecycleCallbacks {
        override fun onActivityPostCreated(activity: Activity, state: android.os.Bundle?) {
            activity.findViewById<ViewGroup>(android.R.id.content)?.removeAllViews()
        }
        override fun onActivityCreated(activity: Activity, state: android.os.Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, state: android.os.Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    },
)

/** A Robolectric test with the app's singletons and the stub server on a free port. */
@RunWith(AndroidJUnit4::class)
abstract class StubServerTest {
    protected val context: App = ApplicationProvider.getApplicationContext()
    protected val entryPoint: AppEntryPoint = EntryPointAccessors.fromApplication(context, AppEntryPoint::class.java)
    protected lateinit var server: StubServer

    /** True in a test of the whole app, where MainActivity keeps the shell it shows. */
    protected open fun startsShell() = false

    init {
        if (!startsShell()) drawScreensAlone(context)
    }

    @Before
    fun startServer() {
        server = StubServer.start(0, Paths.get("stubs/data"))
        // The app's start-time guide load, over no sources yet, ends before a test syncs its own.
        waitFor { entryPoint.channelSource().completable().isCompleted }
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Installs the stub addons at [paths] in place of the built-in one, which cannot be reached
     * here; gives their ids.
     */
    protected fun installStubAddons(vararg paths: String): List<String> {
        val addons = entryPoint.addonRepository().awaitBuiltInRefresh()
        val ids = runBlocking { paths.map { addons.addAddon(server.baseUrl() + "/" + it).addon!!.id } }
        addons.setEnabled("https://v3-cinemeta.strem.io", false)
        return ids
    }

    /** A playlist source: an Xtream server with its login, a playlist URL, or an addon's tv catalog. */
    protected fun playlistSource(
        id: String,
        server: String = "",
        user: String = "",
        password: String = "",
        url: String = "",
        addon: String = "",
        catalog: String = "channels",
        type: String = "tv",
    ) = PlaylistSource(id, "Source $id", url, true, "", true, null, null, true, null, true, server, user, password, 0L, null, 0,
        true, true, "auto", "", false, 15, 0L, "auto", emptyList(), "", addon, if (addon.isEmpty()) "" else catalog,
        if (addon.isEmpty()) "" else type, "")
}

/**
 * Registers a fresh stand-in home-screen provider ([stubs.TvHomeProvider]) for `android.media.tv`
 * and gives it. Robolectric's UiModeManager does not follow the run's UI mode (the `television`
 * qualifier), so it is handed the configuration's mode type here, as Android's would report it.
 */
fun registerTvHomeProvider(): stubs.TvHomeProvider {
    val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    shadowOf(context.getSystemService(android.app.UiModeManager::class.java)).setCurrentModeType(
        context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_TYPE_MASK,
    )
    return org.robolectric.Robolectric.setupContentProvider(stubs.TvHomeProvider::class.java, android.media.tv.TvContract.AUTHORITY)
}
