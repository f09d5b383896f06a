/*
 * Robolectric tests that run the app's page scripts in a real headless chromium through Selenium.
 * A WebView subclass forwards evaluateJavascript, loadUrl, reload, getUrl and getTitle to
 * ChromeDriver, so the app's Kotlin helpers run unchanged over chromium's page. Each test gets a
 * fresh browser with a temporary profile in @Before, and the browser quits in @After. A
 * host-resolver rule sends every host, SITE included, to the local stub server. Cases: an open
 * spot joined end to end, scan and fill with a prepared tab stopping before the final confirm, and
 * a closed spot.
 */
package cc.wellaza.autogps

import android.content.Context
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.runtime.mutableStateOf
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.core.app.ApplicationProvider
import cc.wellaza.autogps.ui.browser.AUTO_FILL_RESULT_JS
import cc.wellaza.autogps.ui.browser.BrowserTab
import cc.wellaza.autogps.ui.browser.BrowserView
import cc.wellaza.autogps.ui.browser.DETECT_JS
import cc.wellaza.autogps.ui.browser.FORM_SCAN_JS
import cc.wellaza.autogps.ui.browser.FormScan
import cc.wellaza.autogps.ui.browser.autoFillJs
import cc.wellaza.autogps.ui.browser.evalString
import cc.wellaza.autogps.ui.browser.parseFormScan
import cc.wellaza.autogps.ui.browser.runAutoJoinChain
import cc.wellaza.autogps.ui.browser.scanFormFields
import cc.wellaza.autogps.ui.browser.tryPreparedTabs
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.openqa.selenium.By
import org.openqa.selenium.chrome.ChromeDriver
import org.openqa.selenium.chrome.ChromeOptions
import org.robolectric.RobolectricTestRunner

/**
 * The app's page scripts (scan, auto fill, chain stages, clicks, final confirm, detection) run in Debian's
 * headless chromium against the waiting-line stand-in (stubs/waiting.py), driven by the app's own Kotlin
 * (scanFormFields, runAutoJoinChain, tryPreparedTabs, evalString) through a WebView whose page is chromium's.
 */
@RunWith(RobolectricTestRunner::class)
class ScriptsInChromiumTest {
    /**
     * The Robolectric application context, needed to build WebView and SwipeRefreshLayout.
     */
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var profile: File
    private lateinit var chrome: ChromeDriver

    /** evaluateJavascript answers as Android's does: the JSON text of the script's value. */
    private inner class ChromiumWebView : WebView(ctx) {
        override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
            // executeScript yields a value only from a return, so each script must be a single
            // expression.
            val v = chrome.executeScript("return $script")
            // null becomes "null", and any other value becomes a quoted JSON string of its text,
            // so true comes back as "\"true\"".
            resultCallback?.onReceiveValue(if (v == null) "null" else JSONObject.quote(v.toString()))
        }
        /**
         * Selenium's get waits for the page load before returning.
         */
        override fun loadUrl(url: String) = chrome.get(url)
        override fun reload() = chrome.navigate().refresh()
        /**
         * Empty strings take the place of null from the driver.
         */
        override fun getUrl(): String = chrome.currentUrl ?: ""
        override fun getTitle(): String = chrome.title ?: ""
    }

    /**
     * tab(null) loads nothing and sees whatever page chromium shows at that moment.
     */
    private fun tab(url: String?) = ChromiumWebView().let { w ->
        url?.let { w.loadUrl(it) }
        BrowserTab(BrowserView(SwipeRefreshLayout(ctx), w), 30)
    }

    /**
     * The body's visible text, used for content checks.
     */
    private fun page() = chrome.findElement(By.tagName("body")).text

    /**
     * Results seen here are "OPEN" for an open spot, "DONE" after joining and "" for a closed
     * spot.
     */
    private fun detect(t: BrowserTab) = runBlocking { evalString(t.view.webView, DETECT_JS) }

    @Before
    fun startChromium() {
        // A profile per test, so no cookies or storage carry over between tests.
        profile = Files.createTempDirectory("chromium").toFile()
        System.setProperty("webdriver.chrome.driver", "/usr/bin/chromedriver")
        val options = ChromeOptions().setBinary("/usr/bin/chromium")
        options.addArguments(
            "--headless", "--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage", "--disable-quic",
            "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
            "--user-data-dir=$profile", "--ignore-certificate-errors",
            "--host-resolver-rules=MAP * ${System.getenv("STUBS_ADDR") ?: "127.0.0.1"}",
        )
        chrome = ChromeDriver(options)
    }

    @After
    fun stopChromium() {
        // Quit first, so the profile directory is no longer in use when deleted.
        chrome.quit()
        profile.deleteRecursively()
    }

    @Test
    fun chainJoinsAnOpenSpotWithTheSavedValuesAndTheDonePageIsRecognized() {
        val t = tab("$SITE/spots/1101")
        assertEquals("OPEN", detect(t))
        // Saved labels match the page's after spaces are dropped ("휴대폰번호" ↔ "휴대폰 번호").
        val saved = mapOf("이름" to "홍길동", "휴대폰번호" to "01012345678", "생년월일" to "900101", "희망 업무" to "출고")
        // With manualConfirm false the chain presses the final confirm as well, and reports
        // CONFIRMED.
        assertEquals("CONFIRMED", runBlocking { runAutoJoinChain(t, saved, manualConfirm = false) })
        val done = page()
        assertTrue(done, done.contains("대기번호"))
        // The done page must list each line, including one with no matching saved label.
        for (line in listOf("이름: 홍길동", "희망 업무: 출고", "셔틀버스 이용: 네")) assertTrue(done, done.contains(line))
        assertEquals("DONE", detect(t))
    }

    @Test
    fun scanFillAndPreparedTabStopBeforeTheFinalConfirmWhenManual() {
        val t = tab("$SITE/spots/1101/waitings/new?redirect_url=/spots/1101")
        val settings = SettingsStore(ctx)
        val scanned = mutableStateOf<FormScan?>(null)
        // Fills scanned with the page's fields and stores select options into settings.
        runBlocking { scanFormFields(t, settings, scanned) }
        val fields = scanned.value!!.fields
        // Labels in page order, with indexes matching these positions.
        assertEquals(listOf("이름", "휴대폰 번호", "생년월일", "차량 번호", "희망 업무", "요청사항"), fields.map { it.label })
        // single() fails unless the form has exactly one select.
        val work = fields.single { it.kind == "select" }
        // Option text past 20 characters is offered cut short.
        assertEquals(listOf("입고", "출고", "포장", "반품", "기타 업무(현장 담당자와 상담 후 배"), work.options)
        // fillOptions is keyed by field label.
        assertEquals(mapOf("희망 업무" to work.options), settings.fillOptions)

        // Auto fill as AutoFillHost runs it: the script, then its result read back from the page.
        fun fill(byIndex: Map<Int, String>) = runBlocking {
            t.view.webView.evaluateJavascript(autoFillJs(byIndex), null)
            // Gives the fill script time to finish before its result is read back.
            delay(250)
            evalString(t.view.webView, AUTO_FILL_RESULT_JS)
        }
        // A value that is not among the options fails, naming the field's label.
        assertEquals("실패: 희망 업무", fill(mapOf(work.index to "야간")))
        // The cut-short last option still matches its full option.
        assertEquals("완료", fill(mapOf(work.index to work.options.last())))
        val want = listOf("김하늘", "01098765432", "881231", "", "포장", "")
        // want is indexed by field index, so empty entries leave the fourth and sixth fields
        // empty.
        assertEquals("완료", fill(fields.associate { it.index to want[it.index] }))
        val now = parseFormScan(runBlocking { evalString(t.view.webView, FORM_SCAN_JS) }).fields
        // A select's current value is the option's value, not its shown text.
        assertEquals(listOf("김하늘", "01098765432", "881231", "", "packing", ""), now.map { it.current })

        // The watch tab saw OPEN; the filled tab is taken over and stops at the checked box.
        val watching = tab(null).apply { autoJoinManualConfirm = true }
        var focused: BrowserTab? = null
        // tryPreparedTabs hands the filled tab to the focus callback and reports CHECKED.
        assertEquals("CHECKED", runBlocking { tryPreparedTabs(listOf(watching, t), watching) { focused = it } })
        assertSame(t, focused)
        assertTrue(chrome.findElement(By.cssSelector("input[type=checkbox]")).isSelected)
        assertTrue(page().contains("꼭 확인하고 응답"))
        // No waiting number on the page shows the final confirm was not pressed.
        assertFalse(page().contains("대기번호"))
    }

    @Test
    fun chainOnAClosedSpotStopsAtTheRefusalWithoutPressingIt() {
        val t = tab("$SITE/spots/1102")
        // Detection finds no marker on a closed spot.
        assertEquals("", detect(t))
        val saved = mapOf("이름" to "홍길동", "휴대폰 번호" to "01012345678", "생년월일" to "900101", "희망 업무" to "입고")
        assertEquals("CLOSED", runBlocking { runAutoJoinChain(t, saved, manualConfirm = false) })
        // The refusal text is still on the page, so the chain left it unpressed.
        assertTrue(page().contains("영업중이 아닙니다"))
    }

    private companion object {
        /**
         * The resolver rule sends this https host to the local server.
         */
        const val SITE = "https://store.nowwaiting.co"
    }
}
