/*
 * Wraps an osmdroid my-location overlay on the map. Construction starts location updates and adds
 * the overlay. current() prefers the overlay's fix and falls back to the newest last-known system
 * location. centerOnceOnFirstFix passes the first fix to a callback at most once per controller.
 */
package cc.wellaza.autogps

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationManager
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

/**
 * 위치 추적 컨트롤러.
 */
class MyLocationController(
    private val context: Context,
    private val map: MapView
) {

    private val overlay: MyLocationNewOverlay =
        MyLocationNewOverlay(GpsMyLocationProvider(context), map)

    /**
     * Set by the first-fix callback and never reset, so later centerOnceOnFirstFix calls on this
     * controller never call their callback again.
     */
    private var centeredOnce = false

    init {
        overlay.enableMyLocation()
        map.overlays.add(overlay)
    }

    /** 위치 추적을 다시 활성화합니다. */
    fun enable(): Boolean = overlay.enableMyLocation()

    fun disable() {
        overlay.disableMyLocation()
    }

    /**
     * Gives null only when the overlay has no fix and the system fallback also finds nothing or
     * lacks permission.
     */
    fun current(): GeoPoint? = overlay.myLocation ?: lastKnownFromSystem()

    /**
     * 첫 위치 픽스가 잡히면 [onLocation]을 한 번만 호출합니다.
     */
    fun centerOnceOnFirstFix(onLocation: (GeoPoint) -> Unit) {
        overlay.runOnFirstFix {
            val loc = overlay.myLocation
            if (loc != null && !centeredOnce) {
                centeredOnce = true
                // Posting runs the callback on the map view's thread, since osmdroid may run
                // first-fix tasks on another thread.
                map.post { onLocation(loc) }
            }
        }
    }

    /** 시스템 제공자들의 마지막 위치 중 가장 최근 것을 반환합니다. */
    @SuppressLint("MissingPermission")
    private fun lastKnownFromSystem(): GeoPoint? {
        if (!PermissionHelper.hasLocationPermission(context)) return null
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        // For example, a GPS fix with time 1000 and a network fix with time 2000 give the network
        // point. Providers that throw or have no fix are dropped, so none at all gives null.
        return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
            ?.let { GeoPoint(it.latitude, it.longitude) }
    }
}
