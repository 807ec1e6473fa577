package rs.rallavio

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Starts work that answers on the main thread, and runs the main looper until it has answered. */
fun <T> awaitOnMain(start: (answer: (T) -> Unit) -> Unit): T {
    var result: T? = null
    start { result = it }
    val deadline = System.nanoTime() + 10_000_000_000L
    while (result == null && System.nanoTime() < deadline) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
    return result ?: throw AssertionError("No answer on the main thread")
}
