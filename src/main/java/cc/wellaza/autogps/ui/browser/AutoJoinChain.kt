/*
 * Drives a waiting-list signup inside a WebView by polling injected scripts for the page stage,
 * clicking buttons found by their text, filling the form from saved values and handling the final
 * confirmation. Every step reports a string result code, and autoJoinMessage turns that code into
 * a user message. runAutoJoinChain keeps its own state across polls: per-button click counts,
 * whether the form was filled, whether confirmation was seen, a one-shot reload flag and a run of
 * disabled-button time. tryPreparedTabs skips that loop for a tab already at the form and finishes
 * it through finishOnTab.
 */
package cc.wellaza.autogps.ui.browser

import android.content.Context
import android.webkit.WebView
import cc.wellaza.autogps.R
import kotlinx.coroutines.delay

/** 전체 절차 타임아웃(검증용은 짧게). */
internal const val CHAIN_TIMEOUT_MS = 60_000L
internal const val CHAIN_TEST_TIMEOUT_MS = 30_000L

/**
 * With the default timeout this gives 60_000 / 250 = 240 polls.
 */
private const val CHAIN_POLL_MS = 250L
private const val SETTLE_POLL_MS = 120L
/**
 * awaitStageChange sleeps in SETTLE_POLL_MS steps while less than this has passed, so it makes at
 * most 17 checks (17 × 120 = 2040 ms).
 */
private const val SETTLE_MAX_MS = 2_000L
private const val MAX_CLICKS = 3
private const val LOAD_WAIT_MS = 2_000L
/**
 * At one CHAIN_POLL_MS per poll, this allows 20 consecutive DISABLED results before giving up.
 */
private const val DISABLED_WAIT_MS = 5_000L

// ── 자동입력 준비 탭으로 이어받기 ──

/**
 * 감지 탭을 뺀 나머지 탭 중 FORM_NEXT_JS가 처음으로 응답한 탭을 본다.
 * 응답이 NEXT면 그 탭으로 초점을 옮겨 최종 확인을 마치고, 아니면 null.
 */
suspend fun tryPreparedTabs(
    tabs: List<BrowserTab>,
    detect: BrowserTab,
    onFocus: (BrowserTab) -> Unit,
): String? {
    for (tab in tabs) {
        if (tab === detect) continue
        val answer = evalString(tab.view.webView, FORM_NEXT_JS)
        // A blank answer moves on to the next tab; the first non-blank answer decides the outcome.
        if (answer.isBlank()) continue
        if (answer != "NEXT") return null
        onFocus(tab)
        // The other tab inherits the detecting tab's manual-confirm setting, inverted into
        // autoConfirm.
        return finishOnTab(tab.view.webView, autoConfirm = !detect.autoJoinManualConfirm)
    }
    return null
}

// ── 자동 줄서기 절차 ──

/**
 * 화면 단계(CHAIN_STAGE_JS)를 주기적으로 보며 팝업·줄서기·양식 입력·최종 확인을 차례로 처리한다.
 * 완료, 종료, 시간 초과 등의 결과 코드를 돌린다.
 */
suspend fun runAutoJoinChain(
    tab: BrowserTab,
    saved: Map<String, String>,
    manualConfirm: Boolean,
    timeoutMs: Long = CHAIN_TIMEOUT_MS,
): String {
    val web = tab.view.webView
    tab.autoRefreshOn = false

    val clicks = mutableMapOf<String, Int>()
    var filled = false
    var confirmed = false
    var formReloaded = false
    var disabledWait = 0L
    // The budget counts polls, not wall time, so clicks, settle waits and load delays make a run
    // last longer than timeoutMs.
    val maxPolls = (timeoutMs / CHAIN_POLL_MS).toInt()

    /** 아직 불러온 적이 없으면 양식 주소로 이동하고 true를 돌린다. */
    suspend fun goForm(): Boolean {
        // formReloaded is shared with the unknown-stage branch, so only one navigation or reload
        // ever happens per run.
        if (formReloaded) return false
        // If no form address can be derived from the current URL, the flag stays unset and false
        // is returned.
        val formUrl = WaitingApi.formUrlFrom(web.url) ?: return false
        formReloaded = true
        web.loadUrl(formUrl)
        delay(LOAD_WAIT_MS)
        return true
    }

    repeat(maxPolls) {
        val url = web.url
        if (url != null) tab.url = url
        val stage = evalString(web, CHAIN_STAGE_JS)
        when (stage) {
            "POPUP" -> if (click(web, "웨이팅 등록하기", clicks, stage) == "LIMIT") return "TIMEOUT"
            "JOIN" -> if (!goForm() && click(web, "지금 줄서기", clicks, stage) == "LIMIT") return "TIMEOUT"
            "FORM" -> {
                if (!filled) {
                    fillForm(web, saved)?.let { return "FILL:$it" }
                    filled = true
                }
                when (val r = click(web, "다음", clicks, stage)) {
                    "DISABLED" -> {
                        // The count only grows while the button keeps reporting DISABLED; any
                        // other click result resets it.
                        disabledWait += CHAIN_POLL_MS
                        if (disabledWait >= DISABLED_WAIT_MS) return "DISABLED"
                    }
                    "LIMIT" -> return "TIMEOUT"
                    else -> disabledWait = 0L
                }
            }
            "FINAL" -> when (evalString(web, finalConfirmJs(!manualConfirm))) {
                "CHECKED" -> return "CHECKED"
                "CONFIRMED" -> confirmed = true
                "CLOSED" -> return "CLOSED"
            }
            "DONE" -> return if (confirmed) "CONFIRMED" else "DONE"
            "CLOSED" -> return "CLOSED"
            else -> {
                // On an unknown stage, first try the form address; if that is not possible, reload
                // the page once instead. Later unknown stages just wait.
                if (!goForm() && !formReloaded) {
                    formReloaded = true
                    web.reload()
                    delay(LOAD_WAIT_MS)
                }
            }
        }
        delay(CHAIN_POLL_MS)
    }
    // Confirmation was seen but the done screen never appeared.
    return if (confirmed) "UNSURE" else "TIMEOUT"
}

/** 글자로 찾은 버튼을 누르고 화면 단계가 바뀌길 기다린다. 같은 버튼은 MAX_CLICKS번까지만 누른다. */
private suspend fun click(
    web: WebView, text: String, clicks: MutableMap<String, Int>, stage: String,
): String {
    // Counts are keyed by button text and last the whole run, not just one stage.
    val n = clicks[text] ?: 0
    if (n >= MAX_CLICKS) return "LIMIT"
    val r = evalString(web, clickTextJs(text))
    // Only a real click is counted and waited on; other answers such as DISABLED go back to the
    // caller unchanged.
    if (r == "CLICK") {
        clicks[text] = n + 1
        awaitStageChange(web, stage)
    }
    return r
}

/** 화면 단계가 from에서 바뀌거나 SETTLE_MAX_MS가 지날 때까지 기다린다. */
private suspend fun awaitStageChange(web: WebView, from: String) {
    var waited = 0L
    while (waited < SETTLE_MAX_MS) {
        delay(SETTLE_POLL_MS)
        waited += SETTLE_POLL_MS
        if (evalString(web, CHAIN_STAGE_JS) != from) return
    }
}

/** 저장값으로 입력칸을 채운다. 성공이면 null, 실패면 사유 문자열을 돌린다. */
private suspend fun fillForm(web: WebView, saved: Map<String, String>): String? {
    val scan = parseFormScan(evalString(web, FORM_SCAN_JS))
    // Use the scanner's diagnostic when it gave one.
    if (scan.fields.isEmpty()) return scan.diag.ifBlank { "입력칸을 찾지 못했습니다" }
    // Map each field index to the saved value for its label, then drop blank values so those
    // fields stay untouched.
    val values = scan.fields.associate { it.index to savedValueFor(it.label, saved) }
        .filterValues { it.isNotBlank() }
    if (values.isEmpty()) return "이 매장에 저장된 값이 없습니다"
    web.evaluateJavascript(autoFillJs(values), null)
    // Wait up to 12 × 250 ms = 3 s for the fill script to report back.
    repeat(12) {
        delay(CHAIN_POLL_MS)
        val r = evalString(web, AUTO_FILL_RESULT_JS)
        // A non-blank answer starting with "실패" is returned as the failure reason; any other
        // answer means success.
        if (r.isNotBlank()) return if (r.startsWith("실패")) r else null
    }
    return "자동입력 응답이 없습니다"
}

/** 최종 확인 화면을 처리하고, 확인됐으면 완료 화면이 뜨는지 잠시 더 지켜본다. */
private suspend fun finishOnTab(web: WebView, autoConfirm: Boolean): String {
    var result = "NEXT"
    // Allows up to 20 × 500 ms = 10 s for a verdict; with none, "NEXT" is returned.
    for (attempt in 1..20) {
        delay(500)
        when (evalString(web, finalConfirmJs(autoConfirm))) {
            "CHECKED" -> return "CHECKED"
            "CONFIRMED" -> {
                result = "CONFIRMED"
                break
            }
            "CLOSED" -> return "CLOSED"
        }
    }
    if (result != "CONFIRMED") return result
    // After confirming, watch for 5 s for the done screen; without it the result is "UNSURE".
    repeat(10) {
        delay(500)
        if (evalString(web, DETECT_JS) == "DONE") return "CONFIRMED"
    }
    return "UNSURE"
}

/**
 * A "FILL:" code passes its reason into the message format; any code not listed falls back to the
 * no-form message.
 */
fun autoJoinMessage(context: Context, result: String): String =
    if (result.startsWith("FILL:")) {
        context.getString(R.string.msg_auto_join_fill_failed, result.removePrefix("FILL:"))
    } else {
        context.getString(
            when (result) {
                "UNSURE" -> R.string.msg_auto_join_unsure
                "NEXT" -> R.string.msg_auto_join_next
                "CONFIRMED" -> R.string.msg_auto_join_confirmed
                "CHECKED" -> R.string.msg_auto_join_checked
                "CLOSED" -> R.string.msg_auto_join_closed
                "MODAL" -> R.string.msg_auto_join_modal
                "DISABLED" -> R.string.msg_auto_join_disabled
                "TIMEOUT" -> R.string.msg_auto_join_timeout
                "DONE" -> R.string.msg_auto_join_done
                else -> R.string.msg_auto_join_no_form
            },
        )
    }
