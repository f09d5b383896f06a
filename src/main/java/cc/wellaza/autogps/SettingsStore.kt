/*
 * Persists this app's settings in one private SharedPreferences file named "settings": last
 * coordinates, refresh interval, auth token and status, remembered form-fill data and an install
 * id. Scalar values map to single keys, while each map-valued property is serialized as one JSON
 * string under its own key. Every setter replaces the whole stored value and commits with apply(),
 * so reads in the same process see it at once while the disk write happens in the background. To
 * change one entry of a map property, read it, copy and modify it, then assign the whole map back.
 */
package cc.wellaza.autogps

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class SettingsStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Stored as a string rather than a float so the Double keeps full precision; text that fails
     * to parse reads back as null.
     */
    var lastLat: Double?
        get() = prefs.getString(KEY_LAST_LAT, null)?.toDoubleOrNull()
        set(value) {
            val e = prefs.edit()
            // Assigning null removes the key, so the getter then returns null instead of a stale
            // coordinate.
            if (value == null) e.remove(KEY_LAST_LAT) else e.putString(KEY_LAST_LAT, value.toString())
            e.apply()
        }

    var lastLng: Double?
        get() = prefs.getString(KEY_LAST_LNG, null)?.toDoubleOrNull()
        set(value) {
            val e = prefs.edit()
            if (value == null) e.remove(KEY_LAST_LNG) else e.putString(KEY_LAST_LNG, value.toString())
            e.apply()
        }

    /** 默认 30 秒。 */
    var autoRefreshSec: Int
        get() = prefs.getInt(KEY_AUTO_REFRESH_SEC, DEFAULT_AUTO_REFRESH_SEC)
        set(value) { prefs.edit().putInt(KEY_AUTO_REFRESH_SEC, value).apply() }

    /** 保存的鉴权 token；设为 null 时删除。 */
    var authToken: String?
        get() = prefs.getString(KEY_AUTH_TOKEN, null)
        set(value) {
            val e = prefs.edit()
            if (value == null) e.remove(KEY_AUTH_TOKEN) else e.putString(KEY_AUTH_TOKEN, value)
            e.apply()
        }

    /** 最近一次鉴权状态文本；设为 null 时删除。 */
    var lastAuthStatus: String?
        get() = prefs.getString(KEY_AUTH_STATUS, null)
        set(value) {
            val e = prefs.edit()
            if (value == null) e.remove(KEY_AUTH_STATUS) else e.putString(KEY_AUTH_STATUS, value)
            e.apply()
        }

    /** 记住的公用填充值：{ 字段名: 值 }；解析失败时为空。 */
    var fillValues: Map<String, String>
        get() = runCatching {
            // A missing key falls back to "{}", and any JSON parse failure is caught by
            // runCatching, so this getter yields an empty map rather than throwing.
            val obj = JSONObject(prefs.getString(KEY_FILL_VALUES, "{}") ?: "{}")
            // optString turns non-string JSON values into their text form, so a stored number
            // still comes back as a string.
            obj.keys().asSequence().associateWith { obj.optString(it) }
        }.getOrDefault(emptyMap())
        set(value) {
            val obj = JSONObject()
            for ((k, v) in value) obj.put(k, v)
            prefs.edit().putString(KEY_FILL_VALUES, obj.toString()).apply()
        }

    /** 每个字段记住的已选值列表：{ 字段名: [值] }。 */
    var fillChoices: Map<String, List<String>>
        get() = runCatching {
            val obj = JSONObject(prefs.getString(KEY_FILL_CHOICES, "{}") ?: "{}")
            // A key whose value is not a JSON array maps to an empty list; an exception on any
            // element discards the whole map.
            obj.keys().asSequence().associateWith { k ->
                val arr = obj.optJSONArray(k) ?: JSONArray()
                (0 until arr.length()).map { arr.getString(it) }
            }
        }.getOrDefault(emptyMap())
        set(value) {
            val obj = JSONObject()
            // Each list becomes a JSON array in its original order, so the getter returns the
            // items in the order they were saved.
            for ((k, v) in value) obj.put(k, JSONArray(v))
            prefs.edit().putString(KEY_FILL_CHOICES, obj.toString()).apply()
        }

    /** 每个字段记住的选项列表：{ 字段名: [选项] }。 */
    var fillOptions: Map<String, List<String>>
        get() = runCatching {
            val obj = JSONObject(prefs.getString(KEY_FILL_OPTIONS, "{}") ?: "{}")
            obj.keys().asSequence().associateWith { k ->
                val arr = obj.optJSONArray(k) ?: JSONArray()
                (0 until arr.length()).map { arr.getString(it) }
            }
        }.getOrDefault(emptyMap())
        set(value) {
            val obj = JSONObject()
            for ((k, v) in value) obj.put(k, JSONArray(v))
            prefs.edit().putString(KEY_FILL_OPTIONS, obj.toString()).apply()
        }

    /**
     * 某地点的字段值：该地点自己有记录（非空）就用它，
     * 否则退化到公用的 fillValues。
     */
    fun valuesForSpot(spotKey: String?): Map<String, String> =
        pickValuesForSpot(spotKey?.let { fillValuesBySpot[it] } ?: emptyMap(), fillValues)

    /** 记住的地点名：spotKey → 名称。 */
    var spotNames: Map<String, String>
        get() = runCatching {
            val obj = JSONObject(prefs.getString(KEY_SPOT_NAMES, "{}") ?: "{}")
            obj.keys().asSequence().associateWith { obj.optString(it) }
        }.getOrDefault(emptyMap())
        set(value) {
            val obj = JSONObject()
            for ((k, v) in value) obj.put(k, v)
            prefs.edit().putString(KEY_SPOT_NAMES, obj.toString()).apply()
        }

    /** 按地点键记住的字段值：{ spotKey: { 字段名: 值 } }。 */
    var fillValuesBySpot: Map<String, Map<String, String>>
        get() = runCatching {
            val obj = JSONObject(prefs.getString(KEY_FILL_BY_SPOT, "{}") ?: "{}")
            // A spot whose value is not a JSON object reads as an empty map, which valuesForSpot
            // then treats as having no values of its own.
            obj.keys().asSequence().associateWith { k ->
                val inner = obj.optJSONObject(k) ?: JSONObject()
                inner.keys().asSequence().associateWith { f -> inner.optString(f) }
            }
        }.getOrDefault(emptyMap())
        set(value) {
            val obj = JSONObject()
            // The nested map is rebuilt from scratch, so spots left out of the assigned map are
            // dropped from storage.
            for ((k, v) in value) {
                val inner = JSONObject()
                for ((f, fv) in v) inner.put(f, fv)
                obj.put(k, inner)
            }
            prefs.edit().putString(KEY_FILL_BY_SPOT, obj.toString()).apply()
        }

    /** 首次读取时生成并持久化的随机 UUID。 */
    val installId: String
        get() {
            // The first read generates and stores a UUID; later reads return the stored one, so
            // the id stays the same across launches.
            prefs.getString(KEY_INSTALL_ID, null)?.let { return it }
            val id = java.util.UUID.randomUUID().toString()
            prefs.edit().putString(KEY_INSTALL_ID, id).apply()
            return id
        }

    companion object {
        /**
         * Public so callers can reuse the same fallback that the getter applies when no interval
         * has been saved.
         */
        const val DEFAULT_AUTO_REFRESH_SEC = 30
        private const val PREFS = "settings"
        private const val KEY_LAST_LAT = "last_lat"
        private const val KEY_LAST_LNG = "last_lng"
        private const val KEY_AUTO_REFRESH_SEC = "auto_refresh_sec"
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_AUTH_STATUS = "auth_status"
        private const val KEY_FILL_VALUES = "fill_values"
        private const val KEY_FILL_CHOICES = "fill_choices"
        private const val KEY_FILL_OPTIONS = "fill_options"
        private const val KEY_FILL_BY_SPOT = "fill_by_spot"
        private const val KEY_SPOT_NAMES = "spot_names"
        private const val KEY_INSTALL_ID = "install_id"
    }
}

/**
 * 自己的值非空就只用它，不与公用值混合；否则退化到公用值。
 */
fun pickValuesForSpot(own: Map<String, String>, common: Map<String, String>): Map<String, String> =
    if (own.isNotEmpty()) own else common
