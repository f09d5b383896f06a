package cc.wellaza.autogps

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 주소/장소 → 좌표 변환을 VWorld API로 수행한다.
 *
 * 인증키 1개로 지오코딩 + 역지오코딩을 모두 지원한다.
 *
 * 검색 전략: 들어온 문자열을 (1) 도로명 주소 → (2) 지번 주소 → (3) 명칭(POI) 순으로
 * 시도해 가장 먼저 결과가 나오는 것을 반환한다.
 */
object GeocodingClient {

    private const val ADDRESS_URL = "https://api.vworld.kr/req/address"
    private const val SEARCH_URL = "https://api.vworld.kr/req/search"
    private const val TIMEOUT_MS = 8_000

    class GeocodingException(message: String) : Exception(message)

    /**
     * 주소/장소 문자열을 후보 리스트로 변환한다.
     * - [query]: 도로명 주소 / 지번 주소 / 건물·시설명
     * - 결과 0건이면 빈 리스트를 반환한다 (예외 아님).
     * @throws GeocodingException 네트워크 오류 / API 키 미설정 등
     */
    suspend fun search(query: String, apiKey: String = BuildConfig.VWORLD_API_KEY): List<SearchResult> {
        if (apiKey.isBlank()) throw GeocodingException("VWorld 인증키가 설정되지 않았습니다")
        val q = query.trim()
        /**
         * A blank query makes no request and returns an empty list.
         */
        if (q.isEmpty()) return emptyList()

        // (1) 도로명 주소
        val road = searchOnce(q, "address", "road", apiKey)
        /**
         * The first step with any results wins. A GeocodingException from an earlier step
         * propagates and skips the remaining fallbacks.
         */
        if (road.isNotEmpty()) return road
        // (2) 지번 주소
        val parcel = searchOnce(q, "address", "parcel", apiKey)
        if (parcel.isNotEmpty()) return parcel
        // (3) 명칭(POI) 검색
        return searchOnce(q, "place", null, apiKey)
    }

    /**
     * 좌표(위도/경도)를 도로명/지번 주소 문자열로 역변환한다.
     * - 도로명 주소(road)를 우선 반환, 없으면 지번(parcel).
     * - 주소를 찾지 못하거나 키 미설정, 네트워크/API 오류 시 null.
     */
    suspend fun reverseGeocode(lat: Double, lng: Double, apiKey: String = BuildConfig.VWORLD_API_KEY): String? =
        withContext(Dispatchers.IO) {
            // Unlike search, a missing key gives null rather than an exception.
            if (apiKey.isBlank()) return@withContext null  // 키 미설정 시 역지오코딩만 생략
            // The point is given as x,y, so longitude comes first. With type=BOTH, one response
            // can hold both road and parcel results.
            val url = "${ADDRESS_URL}?service=address&request=getAddress&version=2.0" +
                    "&crs=EPSG:4326&type=BOTH&point=$lng,$lat&format=json&key=$apiKey"
            // Any network, HTTP or JSON failure becomes null instead of an exception.
            val json = runCatching { httpGet(url) }.getOrNull() ?: return@withContext null
            val response = runCatching { JSONObject(json).optJSONObject("response") }.getOrNull()
                ?: return@withContext null
            if (response.optString("status") != "OK") return@withContext null
            val results = response.optJSONArray("result") ?: return@withContext null
            var road: String? = null
            var parcel: String? = null
            // A road result always wins, and the last road text seen is kept. For parcel, only the
            // first non-blank text is kept.
            for (i in 0 until results.length()) {
                val r = results.optJSONObject(i) ?: continue
                val text = r.optString("text")
                if (text.isBlank()) continue
                if (r.optString("type") == "road") {
                    road = text
                } else {
                    if (parcel == null) parcel = text
                }
            }
            road ?: parcel
        }

    /** 단일 쿼리를 지정한 type/category로 검색해 결과 리스트를 반환한다. */
    private suspend fun searchOnce(
        query: String,
        type: String,
        category: String?,
        apiKey: String
    ): List<SearchResult> = withContext(Dispatchers.IO) {
        val json = httpGet(buildUrl(query, type, category, apiKey))
        val response = JSONObject(json).optJSONObject("response")
            ?: return@withContext emptyList()
        // Only NOT_FOUND counts as "no results", and any other non-OK status throws. A missing
        // response block returns empty instead.
        when (response.optString("status")) {
            "OK" -> parseSearch(json)
            "NOT_FOUND" -> emptyList()
            else -> {
                val msg = response.optJSONObject("error")?.optString("text")
                throw GeocodingException(if (msg.isNullOrBlank()) "VWorld 검색 오류" else msg)
            }
        }
    }

    /** 검색 URL 생성. query는 URL 인코딩한다. */
    private fun buildUrl(query: String, type: String, category: String?, apiKey: String): String {
        val params = buildString {
            append("?service=search&request=search&version=2.0&crs=EPSG:4326&size=10&format=json")
            append("&type=").append(type)
            if (category != null) append("&category=").append(category)
            // URLEncoder uses form encoding, so a space becomes "+". The key is appended
            // unencoded.
            append("&query=").append(URLEncoder.encode(query, "UTF-8"))
            append("&key=").append(apiKey)
        }
        return SEARCH_URL + params
    }

    private fun httpGet(spec: String): String {
        val conn = URL(spec).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        try {
            // Reading responseCode opens the connection. Any status other than 200 throws before
            // the body is read.
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                throw GeocodingException("검색 실패 (HTTP $code)")
            }
            return BufferedReader(InputStreamReader(conn.inputStream, "UTF-8")).use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    // ── 파싱 ────────────────────────────────────────────────

    /** VWorld search 응답(JSON)을 SearchResult 리스트로 파싱한다. */
    fun parseSearch(json: String): List<SearchResult> {
        val response = JSONObject(json).optJSONObject("response") ?: return emptyList()
        val result = response.optJSONObject("result") ?: return emptyList()
        val items: JSONArray = result.optJSONArray("items") ?: return emptyList()

        val out = ArrayList<SearchResult>(items.length())
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val point = item.optJSONObject("point") ?: continue
            // y is latitude and x is longitude. An item whose value does not parse as a number is
            // skipped, not failed.
            val lat = point.optString("y").toDoubleOrNull() ?: continue
            val lng = point.optString("x").toDoubleOrNull() ?: continue
            // For example, "37.5, 127.0" when neither a title nor an address is present.
            val name = label(item).ifBlank { "$lat, $lng" }   // 라벨 없으면 좌표
            out.add(SearchResult(name, lat, lng))
        }
        return out
    }

    /**
     * VWorld search 항목의 사람이 읽을 라벨을 만든다.
     * - title이 있으면: title, 주소가 있으면 "title (주소)"
     * - title이 없으면: 도로명/지번 주소 (건물명이 있으면 "·" 로 덧붙임)
     */
    private fun label(item: JSONObject): String {
        val title = item.optString("title")
        val addr = item.optJSONObject("address")
        // Without an address object, category is "" and the else branch prefers road.
        val category = addr?.optString("category") ?: ""
        val bldnm = addr?.optString("bldnm") ?: ""
        val road = addr?.optString("road") ?: ""
        val parcel = addr?.optString("parcel") ?: ""

        val addrText = when (category) {
            "parcel" -> parcel.ifBlank { road }
            else -> road.ifBlank { parcel }
        }
        // For example, "Station (Road 1)", or "Road 1 · Tower" when there is no title. bldnm is
        // used only when title is blank.
        return when {
            title.isNotBlank() && addrText.isNotBlank() -> "$title ($addrText)"
            title.isNotBlank() -> title
            addrText.isNotBlank() && bldnm.isNotBlank() -> "$addrText · $bldnm"
            else -> addrText
        }
    }
}
