package cc.wellaza.autogps.ui.browser

import androidx.compose.runtime.MutableState
import cc.wellaza.autogps.SettingsStore

//  Scans the page's form, saves the dropdown options of every labelled field
//  into the stored fill options, then publishes the scan result.
suspend fun scanFormFields(
    active: BrowserTab,
    settingsStore: SettingsStore,
    fillScan: MutableState<FormScan?>,
) {
    val scan = parseFormScan(evalString(active.view.webView, FORM_SCAN_JS))
    val newOpts = scan.fields
        .filter { it.options.isNotEmpty() && it.label.isNotBlank() }
        .associate { it.label to it.options }
    if (newOpts.isNotEmpty()) {
        // The copy keeps stored labels in their order; scanned labels replace theirs in place or
        // are appended.
        val merged = LinkedHashMap(settingsStore.fillOptions)
        newOpts.forEach { (label, opts) -> merged[label] = opts }
        settingsStore.fillOptions = merged
    }
    fillScan.value = scan
}
