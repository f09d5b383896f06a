package cc.wellaza.autogps

import org.osmdroid.views.overlay.Marker

/**
 * A tap on the marker opens its bubble, or closes it when it is already open.
 */
fun Marker.enableInfoWindowToggle() {
    setOnMarkerClickListener { marker, _ ->
        if (marker.isInfoWindowShown) marker.closeInfoWindow() else marker.showInfoWindow()
        true
    }
}
