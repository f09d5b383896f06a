package cc.wellaza.autogps

import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Captura fallos del proceso, los guarda en un archivo y los envía al backend en una apertura
 * posterior vía GET. Anónimo y best-effort: nunca lanza ni molesta al usuario.
 */
object CrashReporter {

    private const val CRASH_URL = "https://crash-reports.example/gps/crash"
    private const val FILE = "crash.txt"

    /** Llamar una vez al arrancar la app. */
    fun install(context: Context) {
        val appContext = context.applicationContext
        // The earlier handler is kept so it still receives every crash after the report is
        // written.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                val sw = StringWriter()
                error.printStackTrace(PrintWriter(sw))
                val stack = sw.toString()
                    .lineSequence()
                    .take(14)
                    .joinToString(" | ")
                val report = "${BuildConfig.VERSION_NAME} | ${stack.take(1600)}"
                File(appContext.filesDir, FILE).writeText(report)
            }
            previous?.uncaughtException(thread, error)
        }
    }

    /**
     * Si quedó un reporte pendiente, lo envía por GET.
     * No relanza excepciones — los fallos de red se silencian.
     */
    fun sendPending(context: Context): Boolean {
        val file = File(context.applicationContext.filesDir, FILE)
        if (!file.exists()) return false
        val report = runCatching { file.readText() }.getOrNull()
        // An empty or unreadable report is deleted so it is not retried on every launch.
        if (report.isNullOrBlank()) {
            file.delete()
            return false
        }
        Thread {
            runCatching {
                // The cap applies after encoding because escapes grow the text; each " | "
                // separator becomes "+%7C+".
                val encoded = URLEncoder.encode(report, "UTF-8").take(3500)
                val conn = (URL("$CRASH_URL?e=$encoded").openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 8_000
                    readTimeout = 8_000
                }
                // Reading the response code is what sends the request. The file is deleted only
                // after this succeeds, so a failed send is retried on a later launch.
                conn.responseCode
                conn.disconnect()
                file.delete()
            }
        }.start()
        // True means a send was started, not that it succeeded.
        return true
    }
}
