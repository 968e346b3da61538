package unnamed

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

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

/**
 * The repository refreshes the built-in addon in the background when it is made; it cannot be
 * reached here, so a test waits for that refresh to record its error before changing the list.
 */
fun AddonRepository.awaitBuiltInRefresh() = apply { waitFor { addons.value.first().error != null } }
