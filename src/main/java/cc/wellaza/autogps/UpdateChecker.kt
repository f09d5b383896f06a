package cc.wellaza.autogps

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * In-app updater plumbing: manifest parsing + version comparison and the
 * network half (fetch manifest + download APK).
 *
 * Downloads are HTTPS-only (cleartext http:// URLs are upgraded in code),
 * resume across network blips, enforce the manifest's declared size, and
 * optionally verify a SHA-256.
 */
object UpdateChecker {

    private const val MAX_ATTEMPTS = 8
    private const val CONNECT_TIMEOUT = 8_000
    private const val DOWNLOAD_TIMEOUT = 30_000

    /** Parses the update manifest. Returns null when it isn't valid JSON or lacks a versionCode or apkUrl. */
    fun parseManifest(json: String): UpdateInfo? {
        val o = runCatching { JSONObject(json) }.getOrNull() ?: return null
        val code = o.optInt("versionCode", -1)
        val apk = o.optString("apkUrl")
        return if (code < 0 || apk.isBlank()) null
        else UpdateInfo(
            versionCode = code,
            versionName = o.optString("versionName"),
            apkUrl = apk,
            notes = o.optString("notes"),
            mandatory = o.optBoolean("mandatory", false),
            size = o.optLong("size", -1L),
            sha256 = o.optString("sha256").ifBlank { null },
        )
    }

    /** True when the manifest describes a strictly newer version than [currentCode]. */
    fun isUpdateAvailable(currentCode: Int, info: UpdateInfo): Boolean = info.versionCode > currentCode

    /** Upgrades a cleartext http:// URL to https://. Anything else passes through unchanged. */
    fun httpsUrl(url: String): String =
        if (url.startsWith("http://")) "https://" + url.removePrefix("http://") else url

    /** Fetches + parses the manifest over the network. Null on any failure. */
    suspend fun fetchManifest(url: String): UpdateInfo? = withContext(Dispatchers.IO) {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT
            readTimeout = CONNECT_TIMEOUT
        }
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) null
            else parseManifest(conn.inputStream.bufferedReader().use { it.readText() })
        } catch (_: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Downloads the APK into [dest], resuming via HTTP Range after transient
     * failures. Succeeds only when the file reaches the total size —
     * [expectedSize] when provided, otherwise the size reported by the server.
     * Enforces the length and, when [expectedSha256] is given, the digest
     * (mismatch deletes the file). Returns true on success.
     */
    suspend fun downloadApk(
        rawUrl: String,
        dest: File,
        expectedSize: Long = -1L,
        expectedSha256: String? = null,
        onProgress: ((read: Long, total: Long) -> Unit)? = null,
    ): Boolean = withContext(Dispatchers.IO) {
        val url = httpsUrl(rawUrl)
        dest.parentFile?.mkdirs()
        if (dest.exists()) dest.delete()

        var total = expectedSize
        var cleanEof = false
        var stalls = 0
        var attempt = 0
        while (attempt < MAX_ATTEMPTS && stalls < 3) {
            attempt++
            val resumeFrom = if (dest.exists()) dest.length() else 0L
            if (total > 0 && resumeFrom >= total) break // already complete
            if (total <= 0 && cleanEof) break // no size known: the clean EOF was the end
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT
                readTimeout = DOWNLOAD_TIMEOUT
                if (resumeFrom > 0) setRequestProperty("Range", "bytes=$resumeFrom-")
            }
            try {
                val code = conn.responseCode
                val resuming = code == HttpURLConnection.HTTP_PARTIAL && resumeFrom > 0
                if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
                    if (total <= 0) {
                        // 206 carries the real total in Content-Range; don't
                        // fall back to Content-Length (it's just the remaining span).
                        total = if (resuming) {
                            conn.getHeaderField("Content-Range")
                                ?.substringAfter('/')
                                ?.toLongOrNull() ?: -1L
                        } else {
                            conn.contentLengthLong
                        }
                    }
                    var read = if (resuming) resumeFrom else 0L
                    var lastEmit = 0L
                    FileOutputStream(dest, resuming).use { out ->
                        conn.inputStream.use { input ->
                            val buf = ByteArray(64 * 1024)
                            while (true) {
                                val n = input.read(buf)
                                if (n == -1) {
                                    cleanEof = true
                                    onProgress?.invoke(read, total)
                                    break
                                }
                                out.write(buf, 0, n)
                                read += n
                                val now = System.currentTimeMillis()
                                if (now - lastEmit >= 200) {
                                    lastEmit = now
                                    onProgress?.invoke(read, total)
                                }
                            }
                        }
                    }
                }
            } catch (_: Exception) {
                // transient failure; loop retries with Range if a prefix exists
            } finally {
                conn.disconnect()
            }
            val grew = dest.exists() && dest.length() > resumeFrom
            stalls = if (grew) 0 else stalls + 1
        }

        val actual = if (dest.exists()) dest.length() else 0L
        val lengthOk = if (total > 0) actual == total
        else cleanEof && actual > 0 // no declared size: require a clean EOF + non-empty
        if (!lengthOk) return@withContext false
        if (expectedSha256 != null) {
            val digest = sha256Of(dest)
            if (!digest.equals(expectedSha256, ignoreCase = true)) {
                dest.delete()
                return@withContext false
            }
        }
        true
    }

    private fun sha256Of(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n == -1) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
