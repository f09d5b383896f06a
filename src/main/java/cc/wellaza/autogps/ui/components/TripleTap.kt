package cc.wellaza.autogps.ui.components

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Max time between tap1 and tap3 to count as a triple-tap. */
private const val WINDOW_MS = 800L

/** Composable-friendly remember of a [TapTracker]. */
@Composable
fun rememberTapTracker(): TapTracker = remember { TapTracker() }

/**
 * Counts taps; [tap] returns true when this tap is the third within [WINDOW_MS], and counting then
 * starts again from zero.
 */
class TapTracker {
    private val times = ArrayDeque<Long>()

    fun tap(): Boolean {
        val now = SystemClock.uptimeMillis()
        // Taps older than the window no longer count toward a triple tap.
        while (times.isNotEmpty() && now - times.first() > WINDOW_MS) times.removeFirst()
        times.addLast(now)
        if (times.size < 3) return false
        times.clear()
        return true
    }
}
