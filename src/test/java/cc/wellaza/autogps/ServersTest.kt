/*
 * Drives MainActivity, UpdateChecker and GeocodingClient against the HTTPS servers started by
 * stubs/run.sh, plus one HttpsServer built inside a test. The servers append each crash and ping
 * report they receive to a log file beside the hosts file, and `reported` searches that log.
 * `waitUntil` pumps the main looper so that UI callbacks posted from the app's background threads
 * get to run. `http` sends raw requests to the gate's admin page. Host names resolve through the
 * file named by the `jdk.net.hosts.file` property, and the test JVM must trust the servers'
 * certificate.
 */
package cc.wellaza.autogps

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The jobs that talk to outside servers, run against the stand-ins of stubs/ (bash stubs/run.sh). */
@RunWith(RobolectricTestRunner::class)
class ServersTest {
    /**
     * The rule is empty because each test launches its own MainActivity through ActivityScenario;
     * the rule is used only to find and act on Compose nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /** The stand-ins append each report they receive to .stubs/reports.log, beside the hosts file. */
    private val reports = File(System.getProperty("jdk.net.hosts.file")!!).resolveSibling("reports.log")

    /**
     * A missing log counts as nothing reported. The spaces around kind keep it from matching
     * inside a longer word, and the kind and the text must both appear on the same line.
     */
    private fun reported(kind: String, text: String) =
        reports.exists() && reports.readLines().any { it.contains(" $kind ") && it.contains(text) }

    /** Runs the main looper until [done] holds; the app's network work runs on other threads. */
    private fun waitUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
        // The deadline is fixed once, so with the default 30 000 ms and 50 ms sleeps the loop runs
        // at most about 600 rounds.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            // check throws IllegalStateException("timed out"), which fails the test.
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /**
     * Returns the status code and body text. Passing form turns the request into a POST, because
     * setting doOutput makes HttpURLConnection send POST.
     */
    private fun http(url: String, form: String? = null): Pair<Int, String> {
        val conn = URL(url).openConnection() as HttpURLConnection
        // Redirects are not followed, so a 303 from the admin form reaches the caller as it is.
        conn.instanceFollowRedirects = false
        if (form != null) {
            conn.doOutput = true
            conn.outputStream.use { it.write(form.toByteArray()) }
        }
        val code = conn.responseCode
        // The body is read from the error stream for codes of 400 and above; if that stream is
        // null, the body becomes an empty string.
        val body = (if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }
        conn.disconnect()
        return code to body.orEmpty()
    }

    @Test
    fun kakaoAccountSubmitsProfileWaitsForAdminApprovalThenReachesMainScreen() {
        // A cold start with the kakao account's sign-in link.
        ActivityScenario.launch<MainActivity>(authLink(gateToken("kakao"))).use {
            // The name comes from the gate; the profile is not done yet.
            rule.waitForText("가입 정보 입력")
            // The phone field is the node that accepts text input and shows that label.
            rule.onNode(hasSetTextAction() and hasText("휴대폰번호")).performTextInput("010-5555-0101")
            rule.onNodeWithText("저장하고 승인 신청").performClick()
            rule.waitForText("승인 대기 중")

            // An admin (naver) sees the submitted profile on the admin page and approves it.
            val admin = gateToken("naver")
            // The admin page must list the phone number submitted just before.
            assertTrue(http("$GATE/admin?token=$admin").second.contains("010-5555-0101"))
            // Approval is a form POST, answered with a 303 that is not followed.
            assertEquals(303, http("$GATE/admin", "token=$admin&account=kakao&status=approved").first)

            // Refresh asks the gate again, and the approved account then reaches the main screen.
            rule.onNodeWithText("새로고침").performClick()
            rule.waitForMainScreen()
        }
    }

    @Test
    fun offeredUpdateIsDownloadedAndHandedToTheInstaller() {
        // Install permission is granted in advance, so the download goes straight to the installer
        // intent.
        shadowOf(appContext.packageManager).setCanRequestPackageInstalls(true)
        // The manifest is fetched directly to get the expected notes, size and hash; `!!` fails
        // the test if no offer comes back.
        val offer = runBlocking { UpdateChecker.fetchManifest(BuildConfig.UPDATE_MANIFEST_URL) }!!
        launchSignedIn().use {
            // The start's background check offers the newer version.
            waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(offer.notes, dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

            // The stand-in cuts the first transfer short, as a dropped connection would.
            val app = shadowOf(appContext as Application)
            var install: Intent? = null
            // Drains started activities until the first VIEW intent. nextStartedActivity returns
            // null when none are queued, which ends the sequence, and any other intents are
            // discarded.
            waitUntil {
                install = generateSequence { app.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
                install != null
            }
            val intent = install!!
            assertEquals("application/vnd.android.package-archive", intent.type)
            // The installer can read the content URI only if this grant flag is set.
            assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            // The installer gets the whole package, byte for byte, the cut transfer resumed.
            val file = File(appContext.cacheDir, "updates/autogps-${offer.versionCode}.apk")
            assertEquals(file.name, intent.data!!.lastPathSegment)
            val bytes = file.readBytes()
            assertEquals(offer.size, bytes.size.toLong())
            // Hex-encodes the digest in lowercase; "%02x" turns a negative byte such as -1 into
            // "ff".
            val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            assertEquals(offer.sha256, sha)
        }
    }

    @Test
    fun packageWithoutAnyDeclaredSizeIsDownloadedOnce() {
        // A server that sends no length and ignores Range, on the stand-ins' address and certificate.
        val body = ByteArray(150_000) { it.toByte() }
        // Counts requests, so a retry or a resumed second transfer would show up.
        val requests = AtomicInteger()
        // Port 0 takes a free port, and backlog 0 uses the system default; STUBS_ADDR falls back
        // to loopback.
        val server = HttpsServer.create(InetSocketAddress(System.getenv("STUBS_ADDR") ?: "127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(standInTls())
        server.createContext("/a.apk") { ex ->
            requests.incrementAndGet()
            // A length of 0 makes the exchange chunked, so no Content-Length is sent.
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val dest = File(appContext.cacheDir, "a.apk")
            // updates.example resolves through the hosts file to the server's address, and the
            // certificate presented is the same one the other servers use.
            assertTrue(runBlocking { UpdateChecker.downloadApk("https://updates.example:${server.address.port}/a.apk", dest) })
            assertArrayEquals(body, dest.readBytes())
            // Exactly one request: with no declared size, the download must not retry.
            assertEquals(1, requests.get())
        } finally {
            server.stop(0)
        }
    }

    /** TLS with the stand-ins' key and certificate (.stubs/key.pem, cert.pem), which the test JVM trusts. */
    private fun standInTls(): SSLContext {
        // Strips the BEGIN/END lines; the MIME decoder skips the remaining line breaks.
        val pem = { name: String ->
            Base64.getMimeDecoder().decode(File(reports.parentFile, name).readText().replace(Regex("-----[A-Z ]+-----"), ""))
        }
        // The key file must hold an unencrypted PKCS#8 RSA key.
        val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(pem("key.pem")))
        val cert = CertificateFactory.getInstance("X.509").generateCertificate(pem("cert.pem").inputStream())
        val pass = "changeit".toCharArray()
        // load(null) creates an empty in-memory store, which then holds the key and its
        // certificate chain.
        val store = KeyStore.getInstance("PKCS12").apply { load(null); setKeyEntry("stand-ins", key, pass, arrayOf(cert)) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, pass) }
        // Null trust managers and random source take the defaults; the server needs only its own
        // key.
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    @Test
    fun crashLeftByOneStartIsReportedByTheNextAndStartsPing() {
        // A random marker keeps log lines from earlier runs from matching.
        val marker = "crash-" + UUID.randomUUID()
        ActivityScenario.launch(MainActivity::class.java).use {
            // The exception goes uncaught on a separate thread; once join returns, crash.txt must
            // already hold the marker.
            val t = Thread { throw IllegalStateException(marker) }
            t.start()
            t.join()
        }
        val pending = File(appContext.filesDir, "crash.txt")
        assertTrue(pending.readText().contains(marker))
        // The first start only records the crash, without reporting it.
        assertFalse(reported("crash", marker))

        ActivityScenario.launch(MainActivity::class.java).use {
            // The next start sends the report and deletes the pending file.
            waitUntil { reported("crash", marker) && !pending.exists() }
        }
        val id = SettingsStore(appContext).installId
        // The ping carries the install id kept by SettingsStore.
        waitUntil { reported("ping", id) }
    }

    @Test
    fun geocodingFallsBackFromRoadToParcelToPlaceAndReverseLookupPrefersRoad() = runBlocking {
        // No road matches "봉래동": the parcel step answers, labelled parcel · building.
        val parcel = GeocodingClient.search("봉래동")
        assertEquals(listOf(SearchResult("서울특별시 중구 봉래동2가 122 · 서울역", 37.554648, 126.970702)), parcel)
        // Only a place name matches: title (road address).
        assertEquals("코엑스 (서울특별시 강남구 영동대로 513)", GeocodingClient.search("코엑스").single().label)
        assertTrue(GeocodingClient.search("없는주소").isEmpty())
        // A blank API key must fail with GeocodingException rather than return an empty list.
        assertTrue(runCatching { GeocodingClient.search("서울역", apiKey = " ") }
            .exceptionOrNull() is GeocodingClient.GeocodingException)

        // The answer lists the parcel first; the road address wins.
        assertEquals("서울특별시 중구 세종대로 110", GeocodingClient.reverseGeocode(37.5663, 126.9779))
        // A point where no address is found yields null.
        assertNull(GeocodingClient.reverseGeocode(37.0, 126.5))
    }
}
