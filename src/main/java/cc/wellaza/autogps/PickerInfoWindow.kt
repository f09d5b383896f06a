package cc.wellaza.autogps

import android.widget.TextView
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.infowindow.InfoWindow

/**
 * 선택한 지점의 주소를 보여주는 풍선.
 * [복사] — 주소를 클립보드에 저장합니다.
 * 클릭시 풍선을 닫습니다.
 */
class PickerInfoWindow(map: MapView, private val scope: CoroutineScope) :
    InfoWindow(R.layout.picker_bubble, map) {
    // The lookup for the last opened point. A newer open cancels it, so an older point's address
    // can't land after the newer one.
    private var lookup: Job? = null

    override fun onOpen(item: Any?) {
        // Items that are not markers leave the bubble's views as they were.
        val marker = item as? Marker ?: return

        val addrView = mView.findViewById<TextView>(R.id.pickerAddress)
        addrView.text = mView.context.getString(R.string.bubble_addr_loading)

        // The position is read before launching, so the lookup uses the point as it was when the
        // bubble opened.
        val p = marker.position
        lookup?.cancel()
        lookup = scope.launch {
            val addr = GeocodingClient.reverseGeocode(p.latitude, p.longitude)
            // A null lookup result shows the unknown-address text instead.
            addrView.text = addr ?: mView.context.getString(R.string.bubble_addr_unknown)
        }

        mView.findViewById<TextView>(R.id.pickerCopy).setOnClickListener {
            // Copies whatever text is showing at tap time, including placeholder text. Blank text
            // is ignored.
            val addr = addrView.text?.toString()?.trim().orEmpty()
            if (addr.isNotBlank()) {
                FavoritesBackup.copyToClipboard(mView.context, addr)
                Toast.makeText(
                    mView.context,
                    R.string.msg_addr_copied,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // 풍선을 누르면 닫습니다.
        mView.setOnClickListener {
            close()
        }
    }

    override fun onClose() {
    }
}
