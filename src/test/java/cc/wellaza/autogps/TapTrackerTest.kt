package cc.wellaza.autogps

import android.os.Looper
import cc.wellaza.autogps.ui.components.TapTracker
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TapTrackerTest {
    private fun after(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun thirdTapCountsOnlyWithinTheWindowAndCountingStartsAgainAfterIt() {
        val taps = TapTracker()
        // The first tap is more than 800 ms older than the third: no triple tap.
        assertFalse(taps.tap()); after(500); assertFalse(taps.tap()); after(400); assertFalse(taps.tap())
        // The last two and this one lie within the window.
        after(100); assertTrue(taps.tap())
        // After a triple tap the count starts from zero.
        assertFalse(taps.tap()); assertFalse(taps.tap()); assertTrue(taps.tap())
    }
}
