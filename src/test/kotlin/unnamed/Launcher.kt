package unnamed

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.PixelCopy
import android.view.ViewConfiguration
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.test.platform.app.InstrumentationRegistry
import dev.iamdeepak.openstrm.MainActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The start command (README): starts the app as Android would, MainActivity on a television, with
 * its settings pointed at an Xtream source and an addon, by default those of the stub server this
 * run starts on 127.0.0.1. Saves what the screen shows after start, then after each remote key, as
 * PNGs in target/screens/. Run alone: `mvn -B -o test -Dtest=Launcher [-Dkeys=LEFT,DOWN,OK:hold,...]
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
        // A display's frame pace: Robolectric otherwise draws the next frame as soon as one is
        // asked for, moving its clock on by 1 ms, so an animation that runs while the app waits
        // (the player's spinner) draws a thousand frames for each second of app time.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // A display draws each changed window at every frame, and Compose measures and places its
        // content as it draws. Robolectric draws only for a PNG, so a screen's layout, and a focus
        // request that waits for it (Home's first card), waited for the next PNG.
        val frame = Canvas(Bitmap.createBitmap(activity.get().window.decorView.width, activity.get().window.decorView.height, Bitmap.Config.ARGB_8888))
        Choreographer.getInstance().postFrameCallback(object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                WindowManagerGlobal.getInstance().windowViews.filter { it.isShown && it.isDirty }.forEach { it.draw(frame) }
                Choreographer.getInstance().postFrameCallback(this)
            }
        })
        shot(activity, "00-start")
        keys.forEachIndexed { index, key ->
            val name = key.substringBefore(':')
            press(keyCode(name), held = key.endsWith(":HOLD"))
            shot(activity, "%02d-%s".format(index + 1, key.replace(':', '-')))
        }
    }

    /**
     * Presses a key as a remote does: its events go to the window that has focus, the top one while
     * a dialog shows, through that window's input stages, so that a D-pad key in a window with
     * nothing focused starts a focus search. A held key repeats as Android repeats it, the first
     * repeat after the long-press timeout and flagged as a long press, for a second in all.
     */
    private fun press(code: Int, held: Boolean) {
        val down = SystemClock.uptimeMillis()
        val event = KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0, 0, REMOTE, 0, 0,
            InputDevice.SOURCE_KEYBOARD or InputDevice.SOURCE_DPAD)
        send(event)
        var time = down + ViewConfiguration.getKeyRepeatTimeout()
        var repeat = 1
        while (held && time <= down + 1_000) {
            val wait = time - SystemClock.uptimeMillis()
            // Compose times a held key's long click with a delay that runs on the wall clock, not the
            // app's, so the held time passes there too.
            Thread.sleep(wait)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait))
            send(KeyEvent.changeTimeRepeat(event, time, repeat++, KeyEvent.FLAG_LONG_PRESS))
            time += ViewConfiguration.getKeyRepeatDelay()
        }
        send(KeyEvent.changeAction(KeyEvent.changeTimeRepeat(event, SystemClock.uptimeMillis(), 0), KeyEvent.ACTION_UP))
    }

    /**
     * The remote: a real (not virtual) device with a D-pad, for which Compose's text fields let Up
     * and Down move focus on.
     */
    private val remote = InputDeviceBuilder.newBuilder().setId(REMOTE).setName("remote")
        .setSources(InputDevice.SOURCE_KEYBOARD or InputDevice.SOURCE_DPAD).setKeyboardType(InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC).build()

    /** Sends one event to the window that has focus, the top focusable one shown. */
    private fun send(event: KeyEvent) {
        // Robolectric answers an event's device from what is set here, not from its id.
        shadowOf(event).setDevice(remote)
        val windows = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }
        val window = windows.lastOrNull {
            (it.layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0
        } ?: return
        // The window manager gives that window the input focus and takes it from the one below;
        // a window without it drops the keys.
        windows.filter { it.hasWindowFocus() != (it === window) }.forEach { it.viewRootImpl.windowFocusChanged(it === window) }
        window.viewRootImpl.dispatchInputEvent(event)
        shadowOf(Looper.getMainLooper()).idle()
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

    /**
     * Lets the app settle for three seconds of its clock, then saves the screen as a PNG: every
     * window shown, a dialog's over the activity's, as the renderer draws them (drawing the view
     * tree onto a canvas here sometimes gave only the window background).
     */
    private fun shot(activity: ActivityController<MainActivity>, name: String) {
        awaitState(3_000) { true }
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        val screen = activity.get().window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (window in WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }) {
            val params = window.layoutParams as WindowManager.LayoutParams
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val pixels = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
            var copied = false
            PixelCopy.request(window.viewRootImpl.mSurface, pixels, { copied = true }, Handler(Looper.getMainLooper()))
            awaitState { copied }
            // Where the window manager places it: Robolectric lays every window out at 0,0.
            val at = Rect()
            Gravity.apply(params.gravity, window.width, window.height, Rect(0, 0, screen.width, screen.height), params.x, params.y, at)
            canvas.drawBitmap(pixels, at.left.toFloat(), at.top.toFloat(), null)
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val toast = ShadowToast.getTextOfLatestToast()?.let { "  toast: $it" }.orEmpty()
        val finished = if (activity.get().isFinishing) "  (the app has finished)" else ""
        println("screen: ${file.path}$toast$finished")
    }
}

/** The id of the remote that sends the keys. */
private const val REMOTE = 1
