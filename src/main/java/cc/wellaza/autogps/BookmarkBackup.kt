/*
 * Moves bookmark lists in and out as JSON text, through the clipboard or a document Uri, using
 * BookmarkStore's serializer. The read helpers return "" when nothing can be read. merge then
 * parses "" to an empty list, which leaves the existing entries unchanged apart from removing
 * duplicates.
 */
package cc.wellaza.autogps

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import java.io.IOException

/** ブックマークのエクスポート / インポート（JSON 文字列の受け渡し）。 */
object BookmarkBackup {

    /** 一覧を JSON 文字列として書き出す。 */
    fun export(list: List<Bookmark>): String = BookmarkStore.toJson(list)

    /** 現在のリストに取り込み用 JSON を統合する（名前+URL が同じものは重複排除、既存を優先）。 */
    fun merge(existing: List<Bookmark>, incomingJson: String): List<Bookmark> {
        val out = ArrayList<Bookmark>()
        val seen = HashSet<String>()
        // Existing entries come first, so they win ties. Duplicates inside either list are also
        // dropped. For example, existing [A|x] merged with incoming [A|x, B|y] gives [A|x, B|y].
        for (b in existing + BookmarkStore.fromJson(incomingJson)) {
            if (seen.add(b.name + "|" + b.url)) out.add(b)
        }
        return out
    }

    fun copyToClipboard(context: Context, text: String) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("autoGPS bookmarks", text))
    }

    /**
     * If the resolver returns no stream, nothing is written and no error is raised. Write failures
     * propagate to the caller.
     */
    @Throws(IOException::class)
    fun writeToUri(context: Context, uri: Uri, text: String) {
        context.contentResolver.openOutputStream(uri)?.use { out ->
            out.write(text.toByteArray(Charsets.UTF_8))
        }
    }

    /**
     * Any exception or a null stream gives "".
     */
    fun readFromUri(context: Context, uri: Uri): String =
        runCatching {
            context.contentResolver.openInputStream(uri)?.use { String(it.readBytes(), Charsets.UTF_8) }
        }.getOrNull().orEmpty()

    /**
     * Only the first clip item is read. An item with no text gives "".
     */
    fun readClipboard(context: Context): String {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        return cm.primaryClip
            ?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)
            ?.text
            ?.toString()
            .orEmpty()
    }
}
