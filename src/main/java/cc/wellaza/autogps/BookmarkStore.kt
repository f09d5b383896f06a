/*
 * Keeps the whole list as one JSON array string under a single preferences key. Each mutator
 * loads, changes and saves the full list, then returns the result, so indices always mean
 * positions in the order load() returns. Indices out of range leave the list unchanged.
 */
package cc.wellaza.autogps

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * ブックマーク（名前 + URL）の永続保存。
 * 永続データは JSON 文字列として SharedPreferences に保持する。
 */
class BookmarkStore(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun load(): List<Bookmark> {
        // A missing key reads as "[]". Stored text that cannot be parsed gives an empty list.
        val raw = fromJson(prefs.getString(KEY, "[]") ?: "[]")
        // The first entry of each name-and-URL pair is kept.
        val unique = raw.distinctBy { it.name to it.url }
        if (unique.size != raw.size) save(unique)  // 既存の重複ブックマークをここで掃除
        return unique
    }

    fun save(list: List<Bookmark>) {
        // apply() updates the in-memory prefs at once and writes to disk in the background.
        prefs.edit().putString(KEY, toJson(list)).apply()
    }

    /** 末尾に追加し、追加後の一覧を返す。名前+URL が既にある場合は追加せず現在の一覧を返す。 */
    fun add(bookmark: Bookmark): List<Bookmark> {
        val current = load()
        if (current.any { it.name == bookmark.name && it.url == bookmark.url }) return current
        val updated = current + bookmark
        save(updated)
        return updated
    }

    /** 指定位置の要素を削除し、削除後の一覧を返す。 */
    fun removeAt(index: Int): List<Bookmark> {
        val list = load().toMutableList()
        // An index out of range still saves, but the list written back is unchanged.
        if (index in list.indices) list.removeAt(index)
        save(list)
        return list
    }

    /** 指定位置の要素を置き換え（名前とURLの編集）し、置き換え後の一覧を返す。 */
    fun updateAt(index: Int, bookmark: Bookmark): List<Bookmark> {
        val list = load().toMutableList()
        // A replacement that equals another entry is not rejected here. The next load() keeps only
        // the first of the pair.
        if (index in list.indices) list[index] = bookmark
        save(list)
        return list
    }

    /** from の要素を to の位置へ移動し、移動後の一覧を返す。 */
    fun move(from: Int, to: Int): List<Bookmark> {
        val list = load().toMutableList()
        if (from in list.indices && to in list.indices && from != to) {
            // `to` is a position in the list after the removal. For [a,b,c], move(0,2) gives
            // [b,c,a] and move(2,0) gives [c,a,b].
            list.add(to, list.removeAt(from))
            save(list)
        }
        return list
    }

    companion object {
        private const val PREFS = "bookmarks"
        private const val KEY = "items"

        /** 一覧の JSON シリアライズ。 */
        fun toJson(list: List<Bookmark>): String = JSONArray().apply {
            for (b in list) put(JSONObject().put("name", b.name).put("url", b.url))
        }.toString()

        fun fromJson(text: String): List<Bookmark> {
            // Text that is not a JSON array gives an empty list.
            val arr = runCatching { JSONArray(text) }.getOrNull() ?: return emptyList()
            return buildList(arr.length()) {
                for (i in 0 until arr.length()) {
                    // Elements that are not objects are skipped. Missing name or url fields become
                    // "".
                    val o = arr.optJSONObject(i) ?: continue
                    add(Bookmark(o.optString("name"), o.optString("url")))
                }
            }
        }
    }
}
