/*
 * Wraps every request to one gate base address: it opens provider login in a Custom Tab, builds an
 * admin page URL carrying a token, reads the login state and posts the profile. fetchStatus and
 * submitProfile use blocking HttpURLConnection calls with 6-second connect and read timeouts, so
 * they hold the calling thread until done. Both send the token as a Bearer header. Failures come
 * back as values, Status or false, never as thrown exceptions.
 */
package cc.wellaza.autogps

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Gate（ログイン・状態確認・プロフィール提出・管理画面）へのアクセス。
 * ログインは CustomTabs で開始する。エンドポイントはここだけに置く。
 */
object AuthClient {
    private const val GATE = "https://gate.service.example/gate"

    /**
     * fetchStatus puts failures into two cases: Unauthorized means the server rejected the token.
     * NetworkError covers everything else, including a reply that cannot be parsed.
     */
    sealed interface Status {
        data class Ok(val status: String, val name: String, val profileDone: Boolean) : Status
        data object Unauthorized : Status
        data object NetworkError : Status
    }

    /** 指定プロバイダの認証を CustomTabs で開始。 */
    fun startLogin(context: Context, provider: String) {
        // The provider is placed into the path as given, so "google" opens GATE/auth/google.
        val uri = Uri.parse("$GATE/auth/$provider")
        CustomTabsIntent.Builder().build().launchUrl(context, uri)
    }

    /** トークン付きの管理画面 URL。 */
    fun adminUrl(token: String): String = "$GATE/admin?token=$token"

    /** ログイン状態を取得する。401 / 403 は Unauthorized、それ以外の失敗は NetworkError。 */
    fun fetchStatus(token: String): Status {
        // These are declared outside the try so the second try can use them. Each branch of the
        // when either assigns body or returns, which gives definite assignment.
        val conn: HttpURLConnection
        val body: String
        try {
            conn = URL("$GATE/me").openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.connectTimeout = 6000; conn.readTimeout = 6000
            when (conn.responseCode) {
                // Only 200 reads a body. Any other success code, such as 204, falls to the else
                // branch and becomes NetworkError.
                HttpURLConnection.HTTP_OK -> body = conn.inputStream.bufferedReader().use { it.readText() }
                HttpURLConnection.HTTP_UNAUTHORIZED,
                HttpURLConnection.HTTP_FORBIDDEN -> { conn.disconnect(); return Status.Unauthorized }
                else -> { conn.disconnect(); return Status.NetworkError }
            }
        } catch (_: Exception) {
            return Status.NetworkError
        }
        return try {
            conn.disconnect()
            // A body that is not a JSON object ends in NetworkError. Missing fields read as "" and
            // false, so an absent profileDone counts as not done.
            val o = JSONObject(body)
            Status.Ok(
                status = o.optString("status"),
                name = o.optString("name"),
                profileDone = o.optBoolean("profileDone"),
            )
        } catch (_: Exception) {
            Status.NetworkError
        }
    }

    /** プロフィール（名前・電話・備考）を提出。成功で true。 */
    fun submitProfile(token: String, name: String, phone: String, memo: String): Boolean {
        // Only exactly 200 counts as success, so 201 returns false. Any exception, including a
        // timeout, also returns false.
        return try {
            val body = JSONObject()
                .put("name", name).put("phone", phone).put("memo", memo).toString()
            val conn = (URL("$GATE/profile").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "application/json")
                connectTimeout = 6000; readTimeout = 6000
                doOutput = true
            }
            // The body is written before responseCode is read, because reading responseCode sends
            // the request and waits for the reply.
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val ok = conn.responseCode == HttpURLConnection.HTTP_OK
            conn.disconnect()
            ok
        } catch (_: Exception) {
            false
        }
    }
}
