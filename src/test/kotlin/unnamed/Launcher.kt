package unnamed

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.PixelCopy
import androidx.test.platform.app.InstrumentationRegistry
import dev.iamdeepak.openstrm.MainActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The start command (README): starts the app as Android would, MainActivity on a television, with
 * its settings pointed at an Xtream source and an addon, by default those of the stub server this
 * run starts on 127.0.0.1. Saves what the screen shows after start, then after each remote key, as
 * PNGs in target/screens/. Run alone: `mvn -B -o test -Dtest=Launcher [-Dkeys=LEFT,DOWN,OK,...]
 * [-Dxtream=URL|none] [-Dxtream.user=U] [-Dxtream.password=P] [-Daddon=URL|none] [-Dstart=home]`.
 */
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher : StubServerTest() {
    override fun startsShell() = true

    @Test
    fun start() {
        registerTvHomeProvider()
        val xtream = System.getProperty("xtream") ?: server.baseUrl()
        val addon = System.getProperty("addon") ?: (server.baseUrl() + "/cinema")
        val keys = System.getProperty("keys").orEmpty().split(',').map { it.trim().uppercase() }.filter { it.isNotEmpty() }
        runBlocking {
            // As the settings screen adds them.
            if (xtream != "none") {
                val source = playlistSource("x", xtream, System.getProperty("xtream.user", "demo"), System.getProperty("xtream.password", "secret"))
                entryPoint.channelSource().addPlaylist(source)
                // As the settings' guide refresh loads it.
                entryPoint.channelSource().syncEpg(true)
            }
            val addons = entryPoint.addonRepository().awaitBuiltInRefresh()
            // The built-in addon cannot be reached here.
            addons.setEnabled("https://v3-cinemeta.strem.io", false)
            if (addon != "none") addons.addAddon(addon)
            System.getProperty("start")?.let { page -> entryPoint.channelOverrides().applyUpdate { it.copy(startPage = page.uppercase()) } }
        }
        // A television's window is not in touch mode and has focus; its first focusable view takes focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
        activity.get().window.decorView.restoreDefaultFocus()
        shot(activity, "00-start")
        keys.forEachIndexed { index, name ->
            val now = SystemClock.uptimeMillis()
            val code = keyCode(name)
            activity.get().dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
            activity.get().dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0))
            shot(activity, "%02d-%s".format(index + 1, name))
        }
    }

    /** UP, DOWN, LEFT, RIGHT, OK, BACK, digits, or any other KEYCODE_ name (MENU, SETTINGS, ...). */
    private fun keyCode(name: String): Int {
        val field = when (name) {
            "UP", "DOWN", "LEFT", "RIGHT", "CENTER" -> "DPAD_$name"
            "OK" -> "DPAD_CENTER"
            else -> name
        }
        return KeyEvent::class.java.getField("KEYCODE_$field").getInt(null)
    }

    /** Lets the app settle for three seconds of its clock, then copies its window to a PNG. */
    private fun shot(activity: ActivityController<MainActivity>, name: String) {
        awaitState(3_000) { true }
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        val view = activity.get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // The window as its renderer draws it: drawing the view tree onto a canvas here sometimes
        // gave only the window background.
        var copied = false
        PixelCopy.request(activity.get().window, bitmap, { copied = true }, Handler(Looper.getMainLooper()))
        awaitState { copied }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val toast = ShadowToast.getTextOfLatestToast()?.let { "  toast: $it" }.orEmpty()
        val finished = if (activity.get().isFinishing) "  (the app has finished)" else ""
        println("screen: ${file.path}$toast$finished")
    }
}
