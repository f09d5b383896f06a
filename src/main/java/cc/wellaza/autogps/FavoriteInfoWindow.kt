package cc.wellaza.autogps

import android.view.View
import android.widget.TextView
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.infowindow.InfoWindow

/**
 * Mini-modal flotante que aparece arriba del marcador de un favorito al tocarlo. Permite:
 *   - Ver nombre en grande + dirección en mediano.
 *   - Copiar la dirección al portapapeles con un botón.
 *   - Tocar el mini-modal para cerrarlo y aplicar (delegado al caller vía [onTap]).
 *
 * Si el marcador aún no tiene snippet, dispara un reverse-geocoding en background y lo cachea
 * en el marcador.
 */
class FavoriteInfoWindow(
    map: MapView,
    private val scope: CoroutineScope,
    private val onTap: () -> Unit,
) : InfoWindow(R.layout.favorite_bubble, map) {

    override fun onOpen(item: Any?) {
        // Items that are not a Marker leave the bubble as it was.
        val marker = item as? Marker ?: return
        val title: TextView = mView.findViewById(R.id.bubbleTitle)
        val address: TextView = mView.findViewById(R.id.bubbleAddress)
        val name = marker.title.orEmpty()
        title.text = name
        title.visibility = if (name.isBlank()) View.GONE else View.VISIBLE

        // A blank snippet means the address has not been resolved yet.
        val cached = marker.snippet.orEmpty()
        if (cached.isNotBlank()) {
            address.text = cached
        } else {
            address.text = mView.context.getString(R.string.bubble_addr_loading)
            val pos = marker.position
            // Views are updated inside this coroutine, so the scope must dispatch on the main
            // thread.
            scope.launch {
                val fetched = GeocodingClient.reverseGeocode(pos.latitude, pos.longitude)
                // Failure stores "", keeping the snippet blank so the next open retries the
                // lookup.
                marker.snippet = fetched ?: ""
                address.text = fetched ?: mView.context.getString(R.string.bubble_addr_unknown)
            }
        }

        mView.findViewById<TextView>(R.id.bubbleCopy).setOnClickListener {
            copyAddress(address.text?.toString().orEmpty())
        }
        // Tap en cualquier otro punto del mini-modal (incluyendo nombre/dirección): cerrar y aplicar.
        mView.setOnClickListener {
            // The bubble closes before the favorite is applied.
            close()
            onTap()
        }
    }

    /**
     * There is nothing to release when the bubble closes.
     */
    override fun onClose() = Unit

    private fun copyAddress(text: String) {
        val trimmed = text.trim()
        // Blank text is ignored, with no toast.
        if (trimmed.isBlank()) return
        FavoritesBackup.copyToClipboard(mView.context, trimmed)
        Toast.makeText(mView.context, R.string.msg_addr_copied, Toast.LENGTH_SHORT).show()
    }
}
