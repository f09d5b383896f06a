/*
 * Picks one of two dialogs from a form scan, with SettingsStore as the shared state both read and
 * write. With no scanned fields it opens an editor for the stored common and per-spot answers.
 * With fields it opens the fill dialog, seeded with the answers for the spot id parsed from the
 * tab's URL. On run it saves the answers under that spot, or in the common table when there is
 * none, and closes. It then sends the fill script to the WebView and polls for a result to show in
 * a toast.
 */
package cc.wellaza.autogps.ui.browser

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import cc.wellaza.autogps.R
import cc.wellaza.autogps.SettingsStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 自动填报的弹窗宿主：
 * 当前页扫到表单 → 填报弹窗；没扫到 → 一键填充（我的资料）。
 */
@Composable
fun AutoFillHost(
    scan: FormScan,
    tab: BrowserTab,
    settingsStore: SettingsStore,
    onLoadForm: (String) -> Unit,
    onClose: () -> Unit,
) {
    val ctx = LocalContext.current
    // onClose() takes this host out of the composition, so the fill and its result read run on the
    // activity's scope, not on one that leaves with the dialog.
    val scope = LocalLifecycleOwner.current.lifecycleScope
    // An empty scan falls back to editing the stored answers; currentSpot is null when no spot id
    // can be read from the page URL.
    if (scan.fields.isEmpty()) {
        MyInfoEditor(
            common = settingsStore.fillValues,
            bySpot = settingsStore.fillValuesBySpot,
            spotNames = settingsStore.spotNames,
            currentSpot = WaitingApi.spotIdFrom(tab.view.webView.url)?.toString(),
            diag = scan.diag,
            onLoadForm = onLoadForm,
            remembered = settingsStore.fillChoices,
            options = settingsStore.fillOptions,
            onSave = { common, bySpot, remembered ->
                settingsStore.fillValues = common
                settingsStore.fillValuesBySpot = bySpot
                settingsStore.fillChoices = remembered  // 与填报弹窗共用同一个常用答案表
                onClose()
            },
            onDismiss = { onClose() },
        )
    } else {
        // 按当前点位加载该点位专属答案
        val spotId = WaitingApi.spotIdFrom(tab.view.webView.url)?.toString()
        // onRun writes back under the same spotId that was used to load saved here.
        AutoFillDialog(
            fields = scan.fields,
            saved = settingsStore.valuesForSpot(spotId),
            remembered = settingsStore.fillChoices,  // 常用答案
            onRun = { byIndex, byLabel ->
                // 写回：有点位就更新该点位表，没点位直接进兜底表
                if (spotId != null) {
                    // In a Map plus, the right side wins, so byLabel overrides saved entries with
                    // the same label: {Name=A, Phone=1} + {Name=B} gives {Name=B, Phone=1}. The
                    // whole per-spot map is then assigned back to the store.
                    val bySpot = settingsStore.fillValuesBySpot
                    settingsStore.fillValuesBySpot =
                        bySpot + (spotId to ((bySpot[spotId] ?: emptyMap()) + byLabel))
                    rememberSpotName(settingsStore, tab.view.webView.url, tab.view.webView.title)
                } else {
                    settingsStore.fillValues = settingsStore.fillValues + byLabel
                }
                // 同一份常用答案一并记住
                settingsStore.fillChoices = rememberChoices(settingsStore.fillChoices, byLabel)
                onClose()
                scope.launch {
                    // evaluateJavascript is given no callback, so the result is read back by
                    // polling. lifecycleScope runs on the main thread, which these WebView calls
                    // need.
                    tab.view.webView.evaluateJavascript(autoFillJs(byIndex), null)
                    // 轮询到结果出来再 toast
                    var tries = 0
                    while (true) {
                        delay(250)
                        val r = evalString(tab.view.webView, AUTO_FILL_RESULT_JS)
                        // A blank string counts as no result yet; the first read comes 250 ms
                        // after the script is sent.
                        if (r.isNotBlank()) {
                            Toast.makeText(ctx, ctx.getString(R.string.msg_auto_fill_result, r), Toast.LENGTH_LONG).show()
                            break
                        }
                        if (++tries >= 12) break  // 最多等 3 秒，没等到就静默
                    }
                }
            },
            onDismiss = { onClose() },
        )
    }
}
