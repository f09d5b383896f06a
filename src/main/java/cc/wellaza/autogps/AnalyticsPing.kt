/*
 * Sends a one-off install ping: the install id is read on the calling thread, then a background
 * thread POSTs it with the version name and code as JSON, and any failure is ignored.
 */
package cc.wellaza.autogps

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object AnalyticsPing {
    private const val PING_URL = "https://stats.example/gps/ping"

    fun fire(context: Context) {
        val id = SettingsStore(context).installId
        Thread {
            // Any exception from building or sending the request is swallowed, so nothing is
            // retried or reported.
            runCatching {
                val body = JSONObject()
                    .put("id", id)
                    .put("vn", BuildConfig.VERSION_NAME)
                    .put("vc", BuildConfig.VERSION_CODE)
                    .toString()
                val conn = URL(PING_URL).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                // Reading the response code makes the request run to completion; the value is
                // discarded.
                conn.responseCode
                conn.disconnect()
            }
        }.start()
    }
}
