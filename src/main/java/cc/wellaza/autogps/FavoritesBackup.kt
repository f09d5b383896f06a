package cc.wellaza.autogps

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri

/**
 * Exportar/importar favoritos como JSON:
 *   - Archivo .json referido por un Uri.
 *   - Portapapeles (texto plano).
 *
 * Importación con fusión: las entradas existentes se conservan y se agregan las nuevas que
 * no estén ya presentes (clave nombre+lat+lng).
 */
object FavoritesBackup {

    fun export(list: List<Favorite>): String = FavoritesStore.toJson(list)

    fun merge(existing: List<Favorite>, incomingJson: String): List<Favorite> {
        val incoming = FavoritesStore.fromJson(incomingJson)
        val seen = HashSet<String>()
        val out = ArrayList<Favorite>()
        (existing + incoming).forEach { f ->
            val key = "${f.name}|${f.latitude}|${f.longitude}"
            if (seen.add(key)) out.add(f)
        }
        return out
    }

    fun copyToClipboard(context: Context, text: String) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("autoGPS favorites", text))
    }

    fun readClipboard(context: Context): String {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // A missing or empty clip yields "".
        val item = cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)
        return item?.text?.toString().orEmpty()
    }

    fun writeToUri(context: Context, uri: Uri, text: String) {
        // Kotlin's toByteArray uses UTF-8, matching readFromUri. A null stream writes nothing.
        context.contentResolver.openOutputStream(uri)?.use { it.write(text.toByteArray()) }
    }

    fun readFromUri(context: Context, uri: Uri): String {
        return context.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
            ?: ""
    }
}
