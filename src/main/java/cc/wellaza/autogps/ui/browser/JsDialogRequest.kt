/*
 * Wraps a page's JS alert, confirm or prompt along with the WebView result object used to answer
 * it. Prompt also carries the default text.
 */
package cc.wellaza.autogps.ui.browser

import android.webkit.JsPromptResult
import android.webkit.JsResult

/**
 * 網頁 JS alert / confirm / prompt 對話框的請求，附帶對應的結果物件。
 */
sealed class JsDialogRequest {
    abstract val message: String

    data class Alert(
        override val message: String,
        val result: JsResult,
    ) : JsDialogRequest()

    data class Confirm(
        override val message: String,
        val result: JsResult,
    ) : JsDialogRequest()

    /**
     * Prompt takes a JsPromptResult, which can return typed text, so it also keeps the default
     * value for prefilling.
     */
    data class Prompt(
        override val message: String,
        val defaultValue: String,
        val result: JsPromptResult,
    ) : JsDialogRequest()
}
