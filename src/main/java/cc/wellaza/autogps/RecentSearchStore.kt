/*
 * Keeps recent searches in SharedPreferences as one JSON array string. add reads the stored list,
 * puts the new result first, removes entries with the same label, trims the list to MAX and writes
 * it back. clear removes the key, so the next load sees the "[]" default.
 */
package cc.wellaza.autogps

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** 최근 검색을 JSON 배열로 최대 10개까지 최신순으로 저장. 같은 제목은 맨 앞으로 옮긴다. */
class RecentSearchStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun load(): List<SearchResult> {
        val raw = prefs.getString(KEY, "[]") ?: "[]"
        return fromJson(raw)
    }

    fun add(result: SearchResult): List<SearchResult> {
        // For example, stored [A,B,C] plus B gives [B,A,C]. With ten stored and a new label, the
        // last and oldest entry falls off.
        val updated = (listOf(result) + load().filter { it.label != result.label })
            .take(MAX)
        // apply saves in the background, so the returned list lets callers show the result without
        // reading it back.
        prefs.edit().putString(KEY, toJson(updated)).apply()
        return updated
    }

    fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    companion object {
        private const val PREFS = "recent_search"
        private const val KEY = "items"
        private const val MAX = 10

        fun toJson(list: List<SearchResult>): String {
            val arr = JSONArray()
            list.forEach { r ->
                arr.put(
                    JSONObject()
                        .put("label", r.label)
                        .put("lat", r.latitude)
                        .put("lng", r.longitude)
                )
            }
            return arr.toString()
        }

        fun fromJson(text: String): List<SearchResult> {
            // Text that does not parse as a JSON array gives an empty list instead of throwing.
            // Elements that are not objects are skipped below.
            val arr = runCatching { JSONArray(text) }.getOrNull() ?: return emptyList()
            val out = ArrayList<SearchResult>(arr.length())
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                // A missing label becomes an empty string, and missing coordinates become NaN
                // through the opt defaults.
                out.add(
                    SearchResult(
                        label = obj.optString("label"),
                        latitude = obj.optDouble("lat"),
                        longitude = obj.optDouble("lng")
                    )
                )
            }
            return out
        }
    }
}
