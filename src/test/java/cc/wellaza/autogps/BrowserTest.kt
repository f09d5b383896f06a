/*
 * Drives the in-app browser through the full activity. Each test signs in, opens the browser from
 * the main screen, and then acts as the web page itself by calling the WebView clients' callbacks
 * and answering the scripts the app evaluates. The main looper is idled by hand after each
 * simulated event, so each step runs as act, idle, assert. The tests cover tabs and the address
 * bar, bookmarks, form scanning and auto-fill, timed reloads, in-app confirm dialogs, the
 * open-spot watch, and the join chain's test run.
 */
package cc.wellaza.autogps

import android.content.Context
import android.os.Looper
import android.os.VibratorManager
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasImeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.input.ImeAction
import cc.wellaza.autogps.ui.browser.AUTO_FILL_RESULT_JS
import cc.wellaza.autogps.ui.browser.CHAIN_STAGE_JS
import cc.wellaza.autogps.ui.browser.FORM_SCAN_JS
import cc.wellaza.autogps.ui.browser.finalConfirmJs
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowJsPromptResult
import org.robolectric.shadows.ShadowToast

// The in-app browser's jobs, through MainActivity signed in at the gate stand-in. Robolectric's
// WebView loads nothing: a test plays the page (its clients' callbacks, its script answers).
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    // Effects run on the main thread, as in the app (the test's default dispatcher would resume them
    // on whichever thread a network call ends).
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    /**
     * Runs every task queued on the main looper that is due now, so posted callbacks and resumed
     * effects settle before an assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Signs in with a deep-link token, waits for the main screen and taps the browser entry; the
     * blank-tab title showing up marks the browser as ready.
     */
    private fun openBrowser() {
        rule.waitForSignIn()
        rule.activity.receive(authLink(gateToken()))
        rule.waitForMainScreen()
        rule.onNodeWithText(str(R.string.action_open_waiting)).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForText(str(R.string.tab_blank))
    }

    /** The active tab's WebView, the one on screen. */
    private fun web(): WebView {
        // Searches the window's view tree depth-first and returns the first WebView it finds; the
        // !! fails the test at once if no WebView is attached.
        fun find(v: View): WebView? = v as? WebView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(rule.activity.window.decorView)!!
    }

    /** The page [url] finished loading with [title]. */
    private fun page(url: String, title: String) {
        val w = web()
        w.loadUrl(url)
        // loadUrl on the shadow only records the address, so the finish and title callbacks a real
        // load would trigger are invoked directly.
        shadowOf(w).webViewClient.onPageFinished(w, url)
        shadowOf(w).webChromeClient.onReceivedTitle(w, title)
        idle()
    }

    /** Answers the last script the app ran in the page, as WebView reports a string result. */
    private fun answerJs(value: String) {
        // evaluateJavascript reports a result as JSON, so a string answer is quoted first: FINAL
        // reaches the app's callback as "FINAL", with quotes.
        shadowOf(web()).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(value))
        idle()
    }

    /**
     * Matches text only inside a dialog, so a control with the same label elsewhere on screen is
     * not picked.
     */
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Test
    fun secondTabOpensAndClosesAndTheAddressBarLoads() {
        openBrowser()
        val first = web()
        rule.onNodeWithContentDescription(str(R.string.tab_new)).performClick()
        // A new tab adds a second blank-titled tab and swaps the visible WebView for a new
        // instance.
        rule.onAllNodesWithText(str(R.string.tab_blank)).assertCountEquals(2)
        assertNotSame(first, web())
        // The second close icon belongs to the new tab; useUnmergedTree lets each tab's icon be
        // reached on its own.
        rule.onAllNodesWithContentDescription(str(R.string.tab_close), useUnmergedTree = true)[1].performClick()
        rule.onAllNodesWithText(str(R.string.tab_blank)).assertCountEquals(1)
        assertSame(first, web())
        val address = rule.onNode(hasImeAction(ImeAction.Go))
        address.performTextReplacement("nowwaiting.co/spots/7")
        address.performImeAction()
        assertEquals("https://nowwaiting.co/spots/7", shadowOf(first).lastLoadedUrl)
    }

    @Test
    fun currentPageBookmarkedThenTwoMorePastedFromClipboard() {
        openBrowser()
        // The bookmark takes its name from the title the page reported and its address from the
        // loaded URL.
        page("https://nowwaiting.co/spots/7", "제주 8센터")
        rule.onNodeWithText(str(R.string.bar_more)).performClick()
        rule.onNodeWithText(str(R.string.action_add_bookmark)).performClick()
        inDialog(str(R.string.action_save)).performClick()
        val store = BookmarkStore(appContext)
        val current = Bookmark("제주 8센터", "https://nowwaiting.co/spots/7")
        assertEquals(listOf(current), store.load())

        val a = Bookmark("A", "https://a.example/")
        val b = Bookmark("B", "https://b.example/")
        // The clipboard holds three bookmarks, one of them already saved, so pasting appends only
        // the two new ones after it and the toast reports 2.
        BookmarkBackup.copyToClipboard(appContext, BookmarkBackup.export(listOf(a, current, b)))
        rule.onNodeWithText(str(R.string.bar_bookmarks)).performClick()
        rule.onNodeWithText(str(R.string.bookmark_paste)).performClick()
        assertEquals(listOf(current, a, b), store.load())
        assertEquals(str(R.string.msg_bookmark_pasted, 2), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun autoFillOnScannedFormSavesValuesUnderThePagesSpot() {
        openBrowser()
        page("https://nowwaiting.co/spots/7/waitings/new", "웨이팅 등록")
        rule.onNodeWithText(str(R.string.bar_autofill)).performClick()
        // Tapping auto-fill first runs the form-scan script; the answer lists two fields, which
        // the dialog shows as text inputs labelled by field.
        assertEquals(FORM_SCAN_JS, shadowOf(web()).lastEvaluatedJavascript)
        answerJs("""{"fields":[{"i":0,"label":"차량 번호","value":""},{"i":1,"label":"이름","value":""}],"diag":""}""")
        rule.onNode(hasSetTextAction() and hasText("차량 번호")).performTextInput("12가3456")
        rule.onNode(hasSetTextAction() and hasText("이름")).performTextInput("홍길동")
        // Running the fill saves the typed values under the spot id taken from the page address, 7
        // here, before any fill result comes back.
        rule.onNodeWithText(str(R.string.auto_fill_run)).performClick()
        assertEquals(
            mapOf("7" to mapOf("차량 번호" to "12가3456", "이름" to "홍길동")),
            SettingsStore(appContext).fillValuesBySpot,
        )
        // The dialog has closed; the fill's result is still read back and shown.
        rule.onNodeWithText(str(R.string.auto_fill_run)).assertDoesNotExist()
        // The result script runs after a delay; 250 ms of looper time is enough here, and the
        // script's answer becomes a toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        assertEquals(AUTO_FILL_RESULT_JS, shadowOf(web()).lastEvaluatedJavascript)
        answerJs("실패: 이름")
        assertEquals(str(R.string.msg_auto_fill_result, "실패: 이름"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun autoRefreshReloadsAtTheSetInterval() {
        openBrowser()
        page("https://nowwaiting.co/spots/7", "제주 8센터")
        rule.onNodeWithText(str(R.string.bar_watch)).performClick()
        rule.onNodeWithText(str(R.string.auto_refresh_enable)).performClick()
        // With a 5-second interval, 11 seconds of looper time brings exactly two reloads, at 5 and
        // at 10 seconds.
        rule.onNode(hasSetTextAction() and hasText(str(R.string.auto_refresh_interval))).performTextReplacement("5")
        inDialog(str(R.string.action_close)).performClick()
        assertEquals(5, SettingsStore(appContext).autoRefreshSec)
        val before = shadowOf(web()).reloadInvocations
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertEquals(before + 2, shadowOf(web()).reloadInvocations)
    }

    @Test
    fun pageConfirmIsAnsweredInApp() {
        openBrowser()
        val w = web()
        val result = ShadowJsPromptResult.newInstance()
        // onJsConfirm returns true because the app answers the confirm itself: the message appears
        // in an app dialog, and choosing cancel cancels the page's result and closes the dialog.
        assertTrue(shadowOf(w).webChromeClient.onJsConfirm(w, "https://x.example/", "예약을 취소할까요?", result))
        rule.onNodeWithText("예약을 취소할까요?").assertExists()
        rule.onNodeWithText(str(R.string.action_cancel)).performClick()
        assertTrue(shadowOf(result).wasCancelled())
        rule.onNodeWithText("예약을 취소할까요?").assertDoesNotExist()
    }

    @Test
    fun openSpotWithNotifyOnlyRaisesTheAlertAndItsMessage() {
        // The session cookie is set before the browser opens, so the watch's state reads for spot
        // 1101 succeed.
        CookieManager.getInstance().setCookie("https://nowwaiting.co", "_nowwaiting_session=browser-test")
        openBrowser()
        page("https://nowwaiting.co/spots/1101", "서울 3센터")
        rule.onNodeWithText(str(R.string.bar_watch)).performClick()
        rule.onNodeWithText(str(R.string.auto_join_enable)).performClick()
        inDialog(str(R.string.action_close)).performClick()
        // Spot 1101 is open at the stand-in: one alert, its message, and the watch is off again.
        rule.waitUntil(20_000) { idle(); ShadowToast.getTextOfLatestToast() == str(R.string.msg_auto_join_notify) }
        val vibrator = (appContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        // The vibrator shadow records the length of the last vibration; the watch button being
        // present again follows the expected outcome.
        assertEquals(500L, shadowOf(vibrator).milliseconds)
        rule.onNodeWithText(str(R.string.bar_watch)).assertExists()
    }

    @Test
    fun testButtonRunsTheChainAndStopsBeforeTheFinalConfirm() {
        openBrowser()
        page("https://nowwaiting.co/spots/1101/waitings/new", "서울 3센터")
        rule.onNodeWithText(str(R.string.bar_watch)).performClick()
        rule.onNodeWithText(str(R.string.auto_join_test)).performScrollTo().performClick()
        // The test run first evaluates the chain-stage script. Answering FINAL makes the app run
        // the final-confirm script with autoConfirm false, so it stops short of confirming. The
        // CHECKED answer is then reported inside the test toast.
        assertEquals(CHAIN_STAGE_JS, shadowOf(web()).lastEvaluatedJavascript)
        answerJs("FINAL")
        assertEquals(finalConfirmJs(autoConfirm = false), shadowOf(web()).lastEvaluatedJavascript)
        answerJs("CHECKED")
        assertEquals(
            str(R.string.msg_auto_join_test, str(R.string.msg_auto_join_checked)),
            ShadowToast.getTextOfLatestToast(),
        )
    }
}
