package cc.wellaza.autogps.ui.map

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cc.wellaza.autogps.PermissionHelper
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay

/**
 * The osmdroid map, centred on [initialPoint]. The view is handed once to [onMapReady]; a single
 * tap on the map itself (not on a marker) is reported to [onMapClick]. The map is resumed and
 * paused with the screen, and the compass button turns it back to north.
 */
@Composable
fun OsmdroidMapView(
    modifier: Modifier = Modifier,
    initialPoint: GeoPoint,
    onMapReady: (MapView) -> Unit,
    onMapClick: (GeoPoint) -> Unit,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The overlay below is built once, so it reads the newest callback through this state.
    val onClick by rememberUpdatedState(onMapClick)
    val mapView = remember {
        Configuration.getInstance().apply {
            load(context, context.getSharedPreferences(OSMDROID_PREFS, Context.MODE_PRIVATE))
            userAgentValue = context.packageName
        }
        MapView(context).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            controller.setZoom(INITIAL_ZOOM)
            controller.setCenter(initialPoint)
            overlays.add(RotationGestureOverlay(this).apply { isEnabled = true })
            // At index 0 the tap overlay lies under every marker added later, so a tap on a
            // marker goes to the marker and only a tap on the bare map moves the point.
            overlays.add(
                0,
                MapEventsOverlay(object : MapEventsReceiver {
                    override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                        onClick(p)
                        return true
                    }

                    override fun longPressHelper(p: GeoPoint): Boolean = false
                }),
            )
        }
    }

    LaunchedEffect(mapView) { onMapReady(mapView) }

    DisposableEffect(lifecycle, mapView) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    DisposableEffect(mapView) {
        onDispose { mapView.onDetach() }
    }

    Box(modifier) {
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())
        // Placed below the search card, which floats over the top of the map.
        SmallFloatingActionButton(
            onClick = { mapView.mapOrientation = 0f },
            modifier = Modifier.align(Alignment.TopStart).padding(start = 16.dp, top = 84.dp),
            containerColor = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.primary,
            content = OsmdroidMapViewParts.compassIcon,
        )
    }
}

/**
 * The newest last-known location of the device's providers, or null without fine-location
 * permission or any stored fix.
 */
@SuppressLint("MissingPermission")
fun lastKnownLocation(context: Context): GeoPoint? {
    if (!PermissionHelper.hasLocationPermission(context)) return null
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
    return lm.allProviders
        .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
        .maxByOrNull { it.time }
        ?.let { GeoPoint(it.latitude, it.longitude) }
}

private const val OSMDROID_PREFS = "osmdroid"

/** The zoom level the map opens at. */
private const val INITIAL_ZOOM = 16.0
