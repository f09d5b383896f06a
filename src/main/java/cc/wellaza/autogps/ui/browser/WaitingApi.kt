/*
 * Calls NOW WAITING JSON endpoints with the WebView's cookies to read a spot's open state and
 * queue figures, and to check whether waitings exist. It also derives spot and form URLs from page
 * URLs. Both suspend calls run on the IO dispatcher through one private GET helper, so a missing
 * cookie, a non-200 status or an error all end as a null result.
 */
package cc.wellaza.autogps.ui.browser

import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 查詢 NOW WAITING 的 GET 端點，帶上 WebView 的 cookie 呼叫。
 */
object WaitingApi {
    private const val API_HOST = "https://nowwaiting.co"
    private const val SPOT_RE = """/spots/(\d+)"""
    private const val DEFAULT_ORIGIN = "https://store.nowwaiting.co"

    fun spotIdFrom(url: String?): Int? =
        if (url == null || !url.contains("nowwaiting.co")) null
        else Regex(SPOT_RE).find(url)?.groupValues?.get(1)?.toIntOrNull()

    /** 是否為單一店家主頁（而非其他子頁）。 */
    fun isSpotPage(url: String?): Boolean {
        spotIdFrom(url) ?: return false
        // Strips the query and fragment first, so "/spots/12?x=1" still counts as a spot page.
        val path = (url ?: "").substringBefore('?').substringBefore('#')
        // The id must end the path, with an optional trailing slash, so "/spots/12/waitings" is
        // false.
        return Regex("$SPOT_RE/?$").containsMatchIn(path)
    }

    /** 由店家主頁 URL 推導排隊表單 URL（沿用同 origin）。 */
    fun formUrlFrom(pageUrl: String?): String? {
        val id = spotIdFrom(pageUrl) ?: return null
        val origin = Regex("^https?://[^/]+").find(pageUrl ?: "")?.value ?: return null
        return formUrlOf(id.toString(), origin)
    }

    fun formUrlOf(spotId: String, sampleUrl: String?): String {
        // Keeps the scheme and host of sampleUrl, or DEFAULT_ORIGIN when none matches. For
        // example, spotId "7" gives ".../spots/7/waitings/new?redirect_url=/spots/7".
        val origin = Regex("^https?://[^/]+").find(sampleUrl ?: "")?.value ?: DEFAULT_ORIGIN
        return "$origin/spots/$spotId/waitings/new?redirect_url=/spots/$spotId"
    }

    data class SpotState(
        val open: Boolean,
        val entryStatus: String?,
        val queuedCount: Int?,
        val remainingMinutes: Int?,
    )

    /** 店家狀態：營業中（以排隊狀態 + 營業時段判定）、entry_status、排隊人數與預估分鐘。 */
    suspend fun fetchState(spotId: Int): SpotState? = withContext(Dispatchers.IO) {
        val body = get("$API_HOST/web_api/v1/spots/$spotId/with_extra_data.json") ?: return@withContext null
        /**
         * A malformed body or a missing "spot" object yields null, not a partial state.
         */
        val spot = runCatching { JSONObject(body).getJSONObject("spot") }.getOrNull() ?: return@withContext null
        val status = spot.optString("current_entry_status").takeIf { it.isNotBlank() }
        val info = spot.optJSONObject("waiting_info")
        SpotState(
            // 營業中：線上排隊顯示 open_waiting，且目前在營業時段內
            open = status == STATUS_OPEN && BusinessHours.isOpenNow(spot.optJSONObject("current_business_hours")),
            entryStatus = status,
            queuedCount = info?.optInt("queued_waitings_count", -1)?.takeIf { it >= 0 },
            remainingMinutes = info?.optInt("remaining_minutes", -1)?.takeIf { it >= 0 },
        )
    }

    /** waitings 為非空陣列時回 true；查詢失敗（含無 cookie）回 null。 */
    suspend fun hasWaiting(spotId: Int): Boolean? = withContext(Dispatchers.IO) {
        val body = get("$API_HOST/web_api/v1/spots/$spotId/waitings") ?: return@withContext null
        // A malformed or non-array body gives null, which is distinct from false for an empty
        // list.
        runCatching { JSONArray(body).length() > 0 }.getOrNull()
    }

    private fun get(url: String): String? {
        val cookie = CookieManager.getInstance().getCookie(API_HOST)
        // Without a cookie for API_HOST, no request is sent.
        if (cookie.isNullOrBlank()) return null
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = CONNECT_TIMEOUT
        conn.readTimeout = CONNECT_TIMEOUT
        conn.setRequestProperty("Cookie", cookie)
        conn.setRequestProperty("Accept", "application/json")
        return try {
            // Non-200 responses and exceptions both return null, and disconnect runs either way.
            if (conn.responseCode == HttpURLConnection.HTTP_OK) conn.inputStream.bufferedReader().use { it.readText() } else null
        } catch (e: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    private const val STATUS_OPEN = "open_waiting"
    /**
     * Milliseconds, used for both the connect and read timeouts.
     */
    private const val CONNECT_TIMEOUT = 6_000
}
