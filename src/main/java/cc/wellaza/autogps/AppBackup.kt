package cc.wellaza.autogps

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

/**
 * Единый бэкап всего, что хранит приложение: закладки, любимые ссылки,
 * сохранённые значения форм, история вставок и интервал автообновления.
 *
 * Всё пишется одним файлом. Импорт мерджит закладки и любимые,
 * значения форм и история вставок объединяются с текущими.
 */
object AppBackup {

    /** Версия формата. */
    const val VERSION = 1

    data class Result(
        val ok: Boolean,
        val favorites: Int,
        val bookmarks: Int,
        val fillValues: Int,
    )

    /** Сериализовать всё в pretty JSON. */
    fun export(context: Context): String {
        val settings = SettingsStore(context)
        val root = JSONObject()
        root.put("version", VERSION)

        // Любимые ссылки — массивом.
        val favs = JSONArray(FavoritesStore.toJson(FavoritesStore(context).load()))
        root.put("favorites", favs)

        // Закладки — массивом.
        val bms = JSONArray(BookmarkStore.toJson(BookmarkStore(context).load()))
        root.put("bookmarks", bms)

        // Значения форм.
        root.put("fillValues", JSONObject(settings.fillValues))

        // История вставок значений по тегам.
        val fc = JSONObject()
        settings.fillChoices.forEach { (tag, list) ->
            val arr = JSONArray()
            list.forEach { arr.put(it) }
            fc.put(tag, arr)
        }
        root.put("fillChoices", fc)

        root.put("autoRefreshSec", settings.autoRefreshSec)
        return root.toString(2)
    }

    /**
     * Применить бэкап. Закладки и любимые мерджатся; значения форм
     * перезаписываются по совпадающему ключу, новые ключи добавляются;
     * история вставок объединяется (до 6 на тег). Возвращает сводку
     * "сколько добавлено".
     */
    fun import(context: Context, json: String): Result {
        // Unparsable input returns ok=false before any store is touched.
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return Result(false, 0, 0, 0)

        // ---- Любимые (мердж) ----
        val favStore = FavoritesStore(context)
        val favBefore = favStore.load()
        val favJson = root.optJSONArray("favorites")?.toString().orEmpty()
        // A missing "favorites" key keeps the current list as is. An empty array still goes
        // through merge.
        val favAfter = if (favJson.isBlank()) favBefore else FavoritesBackup.merge(favBefore, favJson)
        favStore.save(favAfter)

        // ---- Закладки (мердж) ----
        val bmStore = BookmarkStore(context)
        val bmBefore = bmStore.load()
        val bmJson = root.optJSONArray("bookmarks")?.toString().orEmpty()
        val bmAfter = if (bmJson.isBlank()) bmBefore else BookmarkBackup.merge(bmBefore, bmJson)
        bmStore.save(bmAfter)

        // ---- Значения форм: импорт переписывает значение
        // по совпадающему ключу, новые ключи добавляются. ----
        val settings = SettingsStore(context)
        var fillAdded = 0
        root.optJSONObject("fillValues")?.let { obj ->
            val map = settings.fillValues.toMutableMap()
            val iter = obj.keys()
            while (iter.hasNext()) {
                val k = iter.next()
                val v = obj.optString(k)
                // put returns null only for a key not seen before, so fillAdded counts new keys
                // and not overwritten ones.
                if (map.put(k, v) == null) fillAdded++
            }
            settings.fillValues = map
        }
        root.optJSONObject("fillChoices")?.let { obj ->
            val map = settings.fillChoices.toMutableMap()
            val iter = obj.keys()
            while (iter.hasNext()) {
                val tag = iter.next()
                // A non-array value under a tag counts as empty, leaving only the current entries.
                val arr = obj.optJSONArray(tag) ?: JSONArray()
                val list = (0 until arr.length()).map { arr.getString(it) }
                // Imported values go first, then current ones, with duplicates dropped and at most
                // 6 kept. Example: imported [a, b] and current [b, c] give [a, b, c].
                val combined = (list + (map[tag] ?: emptyList())).distinct().take(6)
                map.put(tag, combined)
            }
            settings.fillChoices = map
        }
        // A missing, zero or negative value keeps the current interval.
        if (root.optInt("autoRefreshSec", 0) > 0) {
            settings.autoRefreshSec = root.optInt("autoRefreshSec", 0)
        }

        // Counts are list size growth across the merge, not the number of entries in the file.
        return Result(
            true,
            favAfter.size - favBefore.size,
            bmAfter.size - bmBefore.size,
            fillAdded,
        )
    }

    /** Записать текст в файл по SAF Uri. */
    fun writeToUri(context: Context, uri: Uri, text: String) {
        // If the resolver gives no stream, nothing is written and no error is raised.
        context.contentResolver.openOutputStream(uri)?.use { it.write(text.toByteArray(Charsets.UTF_8)) }
    }

    /** Прочитать SAF Uri целиком или пустую строку, если не вышло. */
    fun readFromUri(context: Context, uri: Uri): String =
        runCatching { context.contentResolver.openInputStream(uri)?.use { String(it.readBytes(), Charsets.UTF_8) } ?: "" }.getOrNull().orEmpty()

    const val FILE_NAME = "autogps-backup.json"
}
