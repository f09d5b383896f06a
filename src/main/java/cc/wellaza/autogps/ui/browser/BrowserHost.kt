package cc.wellaza.autogps.ui.browser

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cc.wellaza.autogps.R
import cc.wellaza.autogps.SettingsStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The in-app browser: keeps its tabs (and their WebViews) while the overlay is hidden and shows
 * [BrowserOverlay] while [show]. [mockingCoord] is read only when a page asks for the location:
 * a coordinate means a mock session runs, and only then is the page's request allowed.
 */
@Composable
fun BrowserHost(
    show: Boolean,
    mockingCoord: () -> Pair<Double, Double>?,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val settingsStore = remember { SettingsStore(context) }
    val scope = rememberCoroutineScope()
    val coord by rememberUpdatedState(mockingCoord)
    val tabs = remember { mutableStateListOf<BrowserTab>() }
    var activeIndex by remember { mutableIntStateOf(0) }
    var jsDialog by remember { mutableStateOf<JsDialogRequest?>(null) }
    var showBookmarks by remember { mutableStateOf(false) }
    var addTarget by remember { mutableStateOf<Pair<String, String>?>(null) }
    var showWatch by remember { mutableStateOf(false) }
    val fillScan = remember { mutableStateOf<FormScan?>(null) }

    fun newTab() {
        val tab = createTab(context, settingsStore, allowLocation = { coord() != null }, onJsDialog = { jsDialog = it })
        tab.title = context.getString(R.string.tab_blank)
        tabs.add(tab)
        activeIndex = tabs.lastIndex
    }

    fun closeTab(index: Int) {
        val tab = tabs.getOrNull(index) ?: return
        tabs.removeAt(index)
        tab.view.webView.destroy()
        // The active tab stays the same one; closing it selects its right neighbour, or the new
        // last tab. Closing the only tab leaves a blank one.
        if (index < activeIndex || activeIndex > tabs.lastIndex) activeIndex = (activeIndex - 1).coerceAtLeast(0)
        if (tabs.isEmpty()) newTab()
    }

    fun spotKey(tab: BrowserTab) = WaitingApi.spotIdFrom(tab.view.webView.url)?.toString()

    fun onAutoJoinEvent(tab: BrowserTab, event: AutoJoinEvent) {
        // The watcher stops after one event, so the tab's watch is switched off with it.
        tab.autoJoinOn = false
        if (event == AutoJoinEvent.DONE) {
            showMessage(context, autoJoinMessage(context, "DONE"))
        } else if (event == AutoJoinEvent.OPEN) {
            scope.launch { alertLoudOnAutoJoin(context) }
            if (tab.autoJoinNotifyOnly) {
                showMessage(context, context.getString(R.string.msg_auto_join_notify))
            } else {
                showMessage(context, context.getString(R.string.msg_auto_join_open))
                scope.launch {
                    val result = tryPreparedTabs(tabs.toList(), tab) { activeIndex = tabs.indexOf(it) }
                        ?: runAutoJoinChain(tab, settingsStore.valuesForSpot(spotKey(tab)), tab.autoJoinManualConfirm)
                    showMessage(context, autoJoinMessage(context, result))
                }
            }
        }
    }

    fun runTest(tab: BrowserTab) {
        showMessage(
            context,
            context.getString(R.string.msg_auto_join_test_start) + "\n" +
                context.getString(R.string.msg_auto_join_test_disarmed),
        )
        scope.launch {
            // manualConfirm = true: the chain stops at the final confirm without pressing it.
            val result = runAutoJoinChain(tab, settingsStore.valuesForSpot(spotKey(tab)), true, CHAIN_TEST_TIMEOUT_MS)
            showMessage(context, context.getString(R.string.msg_auto_join_test, autoJoinMessage(context, result)))
        }
    }

    // The first tab is made when the browser is first shown.
    LaunchedEffect(show) { if (show && tabs.isEmpty()) newTab() }
    DisposableEffect(Unit) { onDispose { tabs.forEach { it.view.webView.destroy() } } }

    tabs.forEach { tab ->
        key(tab.id) {
            LaunchedEffect(tab.autoRefreshOn, tab.autoRefreshSec) {
                while (tab.autoRefreshOn) {
                    delay(tab.autoRefreshSec * 1000L)
                    tab.view.webView.reload()
                }
            }
            AutoJoinWatchEffect(tab, show) { event -> onAutoJoinEvent(tab, event) }
        }
    }

    val active = tabs.getOrNull(activeIndex)
    if (!show || active == null) return

    BrowserOverlay(
        browser = active.view,
        tabs = tabs,
        activeIndex = activeIndex,
        watch = when {
            !active.autoJoinOn -> WatchState.OFF
            active.autoJoinNotifyOnly -> WatchState.NOTIFY
            else -> WatchState.AUTO
        },
        jsDialog = jsDialog,
        onClose = onDismiss,
        onSelectTab = { activeIndex = it },
        onCloseTab = ::closeTab,
        onNewTab = ::newTab,
        onOpenBookmarks = { showBookmarks = true },
        onWatch = { showWatch = true },
        onAutoFill = { scope.launch { scanFormFields(active, settingsStore, fillScan) } },
        onAddCurrent = { addTarget = active.title to active.url },
        onJsDialogDone = { jsDialog = null },
    )

    BookmarkHost(
        showList = showBookmarks,
        addTarget = addTarget,
        onCloseList = { showBookmarks = false },
        onCloseAdd = { addTarget = null },
        onOpenAdd = { addTarget = active.title to active.url },
        onPickUrl = { active.view.webView.loadUrl(it) },
    )

    fillScan.value?.let { scan ->
        AutoFillHost(
            scan = scan,
            tab = active,
            settingsStore = settingsStore,
            onLoadForm = { spot ->
                if (spot.toIntOrNull() == null) {
                    showMessage(context, context.getString(R.string.msg_form_not_found))
                } else {
                    active.view.webView.loadUrl(WaitingApi.formUrlOf(spot, active.view.webView.url))
                    showMessage(context, context.getString(R.string.msg_form_loading))
                }
            },
            onClose = { fillScan.value = null },
        )
    }

    if (showWatch) {
        WatchSettingsDialog(
            tab = active,
            onInterval = { settingsStore.autoRefreshSec = it },
            onTest = {
                showWatch = false
                runTest(active)
            },
            onDismiss = { showWatch = false },
        )
    }
}

/** A tab with its own WebView in a pull-to-refresh container; the clients write into the tab. */
@SuppressLint("SetJavaScriptEnabled")
private fun createTab(
    context: Context,
    settingsStore: SettingsStore,
    allowLocation: () -> Boolean,
    onJsDialog: (JsDialogRequest) -> Unit,
): BrowserTab {
    val webView = WebView(context)
    val swipe = SwipeRefreshLayout(context)
    swipe.addView(webView)
    val tab = BrowserTab(BrowserView(swipe, webView), settingsStore.autoRefreshSec)
    webView.settings.javaScriptEnabled = true
    webView.settings.domStorageEnabled = true
    swipe.setOnRefreshListener { webView.reload() }
    webView.webViewClient = object : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            if (url != null) tab.url = url
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            swipe.isRefreshing = false
            if (url != null) tab.url = url
            val title = view?.title
            if (!title.isNullOrBlank()) tab.title = title
            rememberSpotName(settingsStore, url, title)
        }
    }
    webView.webChromeClient = object : WebChromeClient() {
        override fun onReceivedTitle(view: WebView?, title: String?) {
            if (!title.isNullOrBlank()) tab.title = title
        }

        override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
            if (result == null) return false
            onJsDialog(JsDialogRequest.Alert(message.orEmpty(), result))
            return true
        }

        override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
            if (result == null) return false
            onJsDialog(JsDialogRequest.Confirm(message.orEmpty(), result))
            return true
        }

        override fun onJsPrompt(
            view: WebView?,
            url: String?,
            message: String?,
            defaultValue: String?,
            result: JsPromptResult?,
        ): Boolean {
            if (result == null) return false
            onJsDialog(JsDialogRequest.Prompt(message.orEmpty(), defaultValue.orEmpty(), result))
            return true
        }

        // The position itself comes from the mock-location service while it runs.
        override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
            callback?.invoke(origin, allowLocation(), false)
        }
    }
    return tab
}

private fun showMessage(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_LONG).show()
}
