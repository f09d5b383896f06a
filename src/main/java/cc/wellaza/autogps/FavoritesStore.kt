/*
 * Keeps an ordered list of favorites as one JSON array string in private shared preferences. Each
 * mutating method reloads through load, changes a copy, writes the whole list back with an
 * asynchronous apply (apart from a no-op move), and returns the new list, so callers should index
 * into that returned list. load also drops exact duplicates and rewrites storage when any were
 * found.
 */
package cc.wellaza.autogps

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/** SharedPreferences-backed favorites list (JSON array, preserves order). */
class FavoritesStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun load(): List<Favorite> {
        // A missing key falls back to an empty array.
        val raw = fromJson(prefs.getString(KEY, "[]") ?: "[]")
        // 去重：把同名 + 同坐标 + 同地址的收藏合并为一条，顺手修复已存下的重复数据。
        val deduped = raw.distinctBy { listOf(it.name, it.latitude, it.longitude, it.address) }
        // Writes only when something was dropped, so an ordinary load does not rewrite storage.
        if (deduped.size != raw.size) save(deduped)
        return deduped
    }

    fun save(list: List<Favorite>) {
        prefs.edit().putString(KEY, toJson(list)).apply()
    }

    fun add(favorite: Favorite): List<Favorite> {
        val updated = load() + favorite
        save(updated)
        return updated
    }

    fun removeAt(index: Int): List<Favorite> {
        val updated = load().toMutableList()
        // An out-of-range index changes nothing but the list is still saved.
        if (index in updated.indices) updated.removeAt(index)
        save(updated)
        return updated
    }

    /** Edit an existing favorite in place (preserves its position). */
    fun updateAt(index: Int, favorite: Favorite): List<Favorite> {
        val updated = load().toMutableList()
        if (index in updated.indices) updated[index] = favorite
        save(updated)
        return updated
    }

    /** Reorder: move the item at [from] to position [to]. */
    fun move(from: Int, to: Int): List<Favorite> {
        val updated = load().toMutableList()
        if (from !in updated.indices || to !in updated.indices || from == to) return updated
        // Example: [A, B, C] with move(0, 2) removes A to give [B, C], then inserts it at 2,
        // giving [B, C, A].
        updated.add(to, updated.removeAt(from))
        save(updated)
        return updated
    }

    companion object {
        private const val PREFS = "favorites"
        private const val KEY = "items"

        fun toJson(list: List<Favorite>): String {
            val arr = JSONArray()
            for (f in list) {
                arr.put(
                    JSONObject()
                        .put("name", f.name)
                        .put("lat", f.latitude)
                        .put("lng", f.longitude)
                        .put("address", f.address)
                )
            }
            return arr.toString()
        }

        fun fromJson(text: String): List<Favorite> {
            // Text that is not a JSON array yields an empty list.
            val arr = runCatching { JSONArray(text) }.getOrNull() ?: return emptyList()
            val out = ArrayList<Favorite>(arr.length())
            for (i in 0 until arr.length()) {
                // Non-object entries are skipped; missing fields become an empty string or NaN
                // through the opt defaults.
                val o = arr.optJSONObject(i) ?: continue
                out.add(
                    Favorite(
                        o.optString("name"),
                        o.optDouble("lat"),
                        o.optDouble("lng"),
                        o.optString("address")
                    )
                )
            }
            return out
        }
    }
}
