package cc.wellaza.autogps

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Pinta los favoritos como banderas alineadas por la punta inferior del asta, que marca la
 * coordenada del favorito. Tocar un marcador muestra un mini-modal flotante; tocar ese
 * mini-modal aplica el favorito.
 *
 * Alineación de la bandera:
 *  - `setAnchor(0f, 1f)` → la esquina inferior-izquierda de la imagen (= la punta del asta) se
 *    ancla al punto del favorito. La bandera se extiende hacia arriba-derecha desde ese ancla.
 *  - El InfoWindow expuesto por [FavoriteInfoWindow] renderiza un mini-modal flotante con
 *    nombre + dirección + botón copiar; al ser tocado, dispara [onApply].
 *
 * Si el drawable no se puede resolver, el marcador conserva su icono por defecto con el mismo ancla.
 */
class FavoriteMarkers(
    private val context: Context,
    private val map: MapView,
    private val scope: CoroutineScope,
) {
    private val markers = mutableListOf<Marker>()

    /**
     * Reemplaza los marcadores actuales por los [favorites] dados. [onApply] es invocado
     * cuando el usuario toca el flotante de un favorito.
     */
    fun refresh(favorites: List<Favorite>, onApply: (Favorite) -> Unit) {
        // Only markers added here are removed; other overlays stay on the map.
        markers.forEach { map.overlays.remove(it) }
        markers.clear()

        // The drawable is resolved once and shared by every marker. If it fails, the default icon
        // is kept.
        val flagDrawable: Drawable? = runCatching {
            ContextCompat.getDrawable(context, R.drawable.ic_flag)
        }.getOrNull()

        favorites.forEach { fav ->
            val marker = Marker(map).apply {
                position = GeoPoint(fav.latitude, fav.longitude)
                title = fav.name
                snippet = fav.address
                if (flagDrawable != null) icon = flagDrawable
                // Ancla inferior-izquierda: la punta del asta cae sobre la coordenada.
                setAnchor(0f, 1f)
                // Each marker gets its own bubble, bound to its own favorite.
                infoWindow = FavoriteInfoWindow(map, scope, { onApply(fav) })
            }
            // Tapping the marker again closes its bubble.
            marker.enableInfoWindowToggle()
            markers.add(marker)
            map.overlays.add(marker)
        }
        // One redraw covers all changes, including clearing the map when the list is empty.
        map.invalidate()
    }
}
