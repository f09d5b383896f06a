/*
 * Robolectric tests of the main map screen at a fixed 360×640 dp size. Every test opens
 * MainActivity through onMainScreen, then drives it through Compose semantics nodes or raw touch
 * events on the osmdroid MapView found in the view tree. map() searches the window again on every
 * call, so helpers see the current MapView even after a relaunch, and pin() and pinAt read its
 * first Marker overlay. until() idles the paused main looper on each poll, so map and location
 * work posted to it runs while a condition is awaited.
 */
package cc.wellaza.autogps

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.click
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.api.IGeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class MapScreenTest {
    /**
     * An empty rule launches nothing: activities come from ActivityScenario, and the rule only
     * finds nodes and waits for idle.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * A getter, so each use takes the main looper's shadow at that moment.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * Set only inside onMainScreen, and map() reads it. Calling map() before any block throws, and
     * after a block it still points at the closed scenario.
     */
    private lateinit var sc: ActivityScenario<MainActivity>

    /** Runs [block] on the main screen of a MainActivity that [start] opened. */
    private fun onMainScreen(start: () -> ActivityScenario<MainActivity> = ::launchSignedIn, block: () -> Unit) =
        start().use { sc = it; rule.waitForMainScreen(); block() }

    /**
     * Depth-first, in child order, testing the view itself before its children, and returning the
     * first MapView met or null when the tree has none.
     */
    private fun find(v: View): MapView? =
        v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    /**
     * onActivity runs the lambda on the main thread before it returns, so m is filled when read.
     * It stays null while the screen has not built its map.
     */
    private fun map(): MapView? {
        var m: MapView? = null
        sc.onActivity { m = find(it.window.decorView) }
        return m
    }

    /**
     * Throws when there is no map or no Marker. The first Marker in overlay order is taken as the
     * pin.
     */
    private fun pin() = map()!!.overlays.filterIsInstance<Marker>().first()

    /**
     * Uses exact Double equality and gives false instead of throwing when the map or marker is
     * missing, so it can sit inside until(). With a fix at 37.5124, the pin's latitude must be
     * exactly 37.5124.
     */
    private fun pinAt(lat: Double) = map()?.overlays?.filterIsInstance<Marker>()?.firstOrNull()?.position?.latitude == lat

    /** A finger tap at ([x], [y]) in the map's pixels, then time enough for a confirmed single tap. */
    private fun tapMap(x: Float, y: Float) {
        // Both events share down time t, and the up comes 50 ms later, so the pair reads as one
        // short tap.
        val t = SystemClock.uptimeMillis()
        map()!!.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        map()!!.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        // Advances the paused looper's clock so delayed gesture callbacks run; waitForIdle then
        // lets Compose settle on their result.
        looper.idleFor(Duration.ofMillis(500))
        rule.waitForIdle()
    }

    /**
     * Without looper.idle(), work posted to the paused main looper would not run while waitUntil
     * polls, so the check could never turn true. Gives up after 20 seconds.
     */
    private fun until(check: () -> Boolean) = rule.waitUntil(20_000) { looper.idle(); check() }

    @Test
    fun tapOnMapMovesPinAndPointIsBackAfterRestart() {
        lateinit var target: IGeoPoint
        onMainScreen {
            // projection.fromPixels needs a laid-out map, so wait for a nonzero width.
            until { map()?.width ?: 0 > 0 }
            // The target comes from the same pixel the tap uses, so pin and stored point must
            // match it to 1e-9.
            target = map()!!.projection.fromPixels(100, 200)
            tapMap(100f, 200f)
            assertEquals(target.latitude, pin().position.latitude, 1e-9)
            // Reads the persisted longitude through a new SettingsStore, so the point must already
            // be saved when the tap has settled.
            assertEquals(target.longitude, SettingsStore(appContext).lastLng!!, 1e-9)
        }
        // A plain launch instead of launchSignedIn, so the pin must come back from stored state
        // alone.
        onMainScreen({ ActivityScenario.launch(MainActivity::class.java) }) {
            // Polls because the restored pin may be placed after the main screen first shows.
            until { pinAt(target.latitude) }
            assertEquals(target.longitude, pin().position.longitude, 1e-9)
        }
    }

    @Test
    fun tapOnPinTogglesAddressBubbleWithCopy() = onMainScreen {
        until { map()?.width ?: 0 > 0 }
        // A marker takes taps only where it was last drawn.
        map()!!.run { draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))) }
        // Passing null makes toPixels return a new Point.
        val p = map()!!.projection.toPixels(pin().position, null)
        // 20 px above the pin's projected point still lands on its drawn icon, as the following
        // assertion shows.
        tapMap(p.x.toFloat(), p.y - 20f)
        assertTrue(pin().isInfoWindowShown)
        val address = pin().infoWindow.view.findViewById<TextView>(R.id.pickerAddress)
        // The address arrives asynchronously, so poll for it.
        until { address.text.toString() == "서울특별시 중구 세종대로 110" }
        pin().infoWindow.view.findViewById<TextView>(R.id.pickerCopy).performClick()
        val clip = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("서울특별시 중구 세종대로 110", clip.primaryClip!!.getItemAt(0).text)

        // The same spot tapped again must close the bubble.
        tapMap(p.x.toFloat(), p.y - 20f)
        assertFalse(pin().isInfoWindowShown)
    }

    @Test
    fun myLocationButtonGoesToDeviceFixAndThreeTapsOpenEasterEgg() {
        // Permission and a last known GPS fix are set before launch, so the button has a fix to
        // move to.
        shadowOf(appContext as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 37.5124; longitude = 127.1025; time = 1 },
        )
        onMainScreen {
            val fab = rule.onNodeWithContentDescription(str(R.string.cd_my_location))
            fab.performClick()
            until { pinAt(37.5124) }
            // One tap on the button must not open the easter egg.
            rule.onAllNodes(hasText(str(R.string.easter_egg))).assertCountEquals(0)
            // Past the window, three quick taps count afresh.
            looper.idleFor(Duration.ofSeconds(1))
            // Three clicks 100 ms apart in event time, 200 ms from first to last.
            fab.performTouchInput { click(); advanceEventTime(100); click(); advanceEventTime(100); click() }
            rule.waitForText(str(R.string.easter_egg))
        }
    }

    @Test
    fun freshInstallCentersPinOnFirstGpsFix() {
        // Permission is granted but no last known location is set, so the pin first shows without
        // a device fix.
        shadowOf(appContext as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        onMainScreen {
            // Wait for the first Marker so the fix is simulated only after the screen is up.
            until { map()?.overlays?.any { it is Marker } == true }
            val lm = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // simulateLocation delivers the fix to the listeners registered with the shadow
            // manager.
            shadowOf(lm).simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply { latitude = 37.5124; longitude = 127.1025; time = 1 },
            )
            until { pinAt(37.5124) }
        }
    }

    @Test
    fun searchCardSubmitsClearsAndOpensRecents() = onMainScreen {
        // Expects the search field to be the only node with a SetText action; more than one match
        // would fail.
        val field = rule.onNode(hasSetTextAction())
        field.performTextInput("세종대로")
        field.performImeAction()
        rule.waitForText(str(R.string.search_results_title))
        // A substring match, because result rows may hold more text than the name.
        rule.waitFor(hasText("세종문화회관", substring = true))
        rule.onNodeWithText(str(R.string.action_close)).performClick()

        // Clearing must empty the field and remove the clear button itself, as the next two checks
        // require.
        rule.onNodeWithContentDescription(str(R.string.cd_clear_search)).performClick()
        rule.onAllNodes(hasText("세종대로")).assertCountEquals(0)
        rule.onAllNodes(hasContentDescription(str(R.string.cd_clear_search))).assertCountEquals(0)
        rule.onNodeWithContentDescription(str(R.string.cd_recent)).performClick()
        rule.waitForText(str(R.string.action_recent))
    }

    @Test
    fun sheetHidesAndRevealHandleBringsItBack() = onMainScreen {
        // Swiping 2000 px past the node's bottom carries the sheet fully off screen, which brings
        // up the reveal handle.
        rule.onNodeWithText(str(R.string.status_idle)).performTouchInput { swipeDown(endY = bottom + 2000f) }
        rule.waitFor(hasContentDescription(REVEAL))
        rule.onNodeWithContentDescription(REVEAL).performClick()
        // fetchSemanticsNodes returns an empty list instead of failing when the handle is gone, so
        // it can be polled.
        until { rule.onAllNodes(hasContentDescription(REVEAL)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun sheetTitleLongPressOpensEasterEggAndVersionChecksForUpdate() = onMainScreen {
        // A dialog is showing at start; it must be dismissed before the version text can be used.
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        val atStart = ShadowDialog.getLatestDialog()
        atStart.dismiss()
        rule.onNodeWithText("v2.131").performClick()
        // Identity with !== tells the new dialog from the one dismissed at start.
        until { ShadowDialog.getLatestDialog().let { it !== atStart && it.isShowing } }
        ShadowDialog.getLatestDialog().dismiss()

        rule.onNodeWithText(str(R.string.app_name)).performTouchInput { longClick() }
        rule.waitForText(str(R.string.easter_egg))
    }

    @Test
    fun compassTurnsMapBackToNorth() = onMainScreen {
        until { map() != null }
        map()!!.mapOrientation = 45f
        rule.onNodeWithContentDescription(str(R.string.cd_reset_north)).performClick()
        // Compared right after performClick has waited for idle, so the reset must leave exactly
        // 0f by then.
        assertEquals(0f, map()!!.mapOrientation)
    }

    private companion object {
        /**
         * The handle's content description is matched as this literal, not through a string
         * resource.
         */
        const val REVEAL = "메뉴 다시 열기"
    }
}
