/*
 * Robolectric tests of the mock-location session. A shadow redirects LocationManager's
 * test-provider calls into ShadowLocationManager's simulated providers, so fixes the app pushes
 * can be read back with getLastKnownLocation. setUp grants permissions, sets the mock-location app
 * op, and seeds a stored point and one favorite before launch. The first test drives
 * MockLocationService by hand from the intents the screen starts, checking fixes, the foreground
 * notification, refresh, a jump and cleanup on destroy. The second checks that a refused app op
 * sends start to developer settings.
 */
package cc.wellaza.autogps

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.location.provider.ProviderProperties
import android.os.Build
import android.os.Looper
import android.os.Process
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager

/**
 * Stands in for the system's test providers, which Robolectric 4.18.1 leaves to a service that
 * does nothing: the test-provider calls land in ShadowLocationManager's providers, as on a device.
 */
@Implements(LocationManager::class)
class TestProviderShadow : ShadowLocationManager() {
    /**
     * A no-op: the shadow manager needs no registration before a provider is enabled or fed. The
     * three-argument form with ProviderProperties exists only from Android S, hence minSdk.
     */
    @Implementation(minSdk = Build.VERSION_CODES.S)
    protected fun addTestProvider(name: String, properties: ProviderProperties, tags: Set<String>) = Unit

    /**
     * Enabling maps onto the shadow's own provider switch.
     */
    @Implementation
    protected fun setTestProviderEnabled(name: String, enabled: Boolean) = setProviderEnabled(name, enabled)

    /**
     * The name argument is ignored; the Location itself is handed to simulateLocation.
     */
    @Implementation
    protected fun setTestProviderLocation(name: String, location: Location) = simulateLocation(location)

    /**
     * Removal clears the provider's last known location, which is what the final assertNull after
     * destroy observes.
     */
    @Suppress("DEPRECATION")
    @Implementation
    protected fun removeTestProvider(name: String) = setLastKnownLocation(name, null)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TestProviderShadow::class])
class MockLocationTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app get() = appContext as Application
    private val lm get() = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * mockMode is MODE_ALLOWED or MODE_ERRORED, chosen per test. POST_NOTIFICATIONS lets the
     * service post its foreground notification.
     */
    private fun setUp(mockMode: Int) {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        val ops = appContext.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), appContext.packageName, mockMode)
        // This stored point is what start pushes, as assertGpsAt(37.5512, 126.9882) checks.
        SettingsStore(appContext).apply { lastLat = 37.5512; lastLng = 126.9882 }
        FavoritesStore(appContext).add(Favorite(name = "남산", latitude = 37.5704, longitude = 126.9921))
    }

    private fun assertGpsAt(lat: Double, lng: Double) {
        // The !! fails the test when the GPS provider holds no fix.
        val loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)!!
        assertEquals(lat, loc.latitude, 1e-9)
        assertEquals(lng, loc.longitude, 1e-9)
    }

    @Test
    fun startPutsPointIntoProvidersJumpMovesItStopEndsIt() {
        setUp(AppOpsManager.MODE_ALLOWED)
        launchSignedIn().use {
            rule.waitForMainScreen()
            rule.onNodeWithText(str(R.string.action_start)).performClick()
            // The button's label turning to stop shows the session began.
            rule.waitForText(str(R.string.action_stop))

            // Robolectric does not run started services: the started intent drives the service.
            val started = shadowOf(app).nextStartedService
            // create() then startCommand with flags 0 and start id 1, fed the exact intent the
            // screen started.
            val service = Robolectric.buildService(MockLocationService::class.java, started).create().startCommand(0, 1)
            assertGpsAt(37.5512, 126.9882)
            // The network provider is fed the same point as GPS.
            assertEquals(37.5512, lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)!!.latitude, 1e-9)
            // A last foreground notification exists only if the service went to the foreground.
            val notif = shadowOf(service.get()).lastForegroundNotification
            assertEquals(str(R.string.notif_title), shadowOf(notif).contentTitle)

            // The fix is refreshed while the session runs.
            val first = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)!!.elapsedRealtimeNanos
            // Advancing the looper clock 3 seconds lets the periodic refresh run; a strictly later
            // elapsedRealtimeNanos proves a new fix was set.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            assertTrue(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)!!.elapsedRealtimeNanos > first)

            // A jump (a favorite picked) restarts the service with the new point.
            rule.onNodeWithText("목록").performClick()
            rule.waitForText("남산")
            rule.onNodeWithText("남산").performClick()
            rule.waitForIdle()
            // The favorite click starts the service again. That intent goes to the same instance
            // with start id 2 instead of building a new service.
            service.get().onStartCommand(shadowOf(app).nextStartedService, 0, 2)
            assertGpsAt(37.5704, 126.9921)

            rule.onNodeWithText(str(R.string.action_stop)).performClick()
            rule.waitForText(str(R.string.action_start))
            // Stop must issue a stopService; destroy() then runs the service's teardown, which
            // must clear the GPS fix.
            assertNotNull(shadowOf(app).nextStoppedService)
            service.destroy()
            assertNull(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER))
        }
    }

    @Test
    fun withoutMockSettingStartOpensDeveloperSettingsAndNothingStarts() {
        setUp(AppOpsManager.MODE_ERRORED)
        launchSignedIn().use {
            rule.waitForMainScreen()
            // Cleared so the next started activity can only come from the start click.
            shadowOf(app).clearNextStartedActivities()
            rule.onNodeWithText(str(R.string.action_start)).performClick()
            rule.waitForIdle()
            assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(app).nextStartedActivity.action)
            // No service may be started when the mock app op is errored.
            assertNull(shadowOf(app).nextStartedService)
            rule.onAllNodesWithText(str(R.string.action_stop)).assertCountEquals(0)
        }
    }
}
