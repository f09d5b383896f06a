package cc.wellaza.autogps.ui.browser

import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

private const val HOME_URL = "https://www.google.com"

/** Full-screen in-app browser: top bar, tab strip, WebView and bottom bar.
 *
 *  The WebView lives in [browser]; its [BrowserView.swipeRefresh] container is detached
 *  from any previous parent and attached here — a view can only have one parent. */
@Composable
fun BrowserOverlay(
    browser: BrowserView,
    tabs: List<BrowserTab>,
    activeIndex: Int,
    watch: WatchState,
    jsDialog: JsDialogRequest?,
    onClose: () -> Unit,
    onSelectTab: (Int) -> Unit,
    onCloseTab: (Int) -> Unit,
    onNewTab: () -> Unit,
    onOpenBookmarks: () -> Unit,
    onWatch: () -> Unit,
    onAutoFill: () -> Unit,
    onAddCurrent: () -> Unit,
    onJsDialogDone: () -> Unit,
) {
    val webView = browser.webView

    // System back: WebView history first, then close the overlay entirely.
    BackHandler {
        if (webView.canGoBack()) webView.goBack() else onClose()
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        // Box children stack in order, so the JS dialog layer, placed after the Column, draws
        // above the WebView and both bars.
        Box(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            // ── WebView area ──
            Column(
                modifier = Modifier.fillMaxSize(),
            ) {
                // An activeIndex outside tabs, including an empty list, shows an empty address
                // instead of throwing.
                BrowserTopBar(
                    url = tabs.getOrNull(activeIndex)?.url ?: "",
                    onClose = onClose,
                    onNavigate = { webView.loadUrl(it) },
                    onReload = { webView.reload() },
                )
                TabStrip(tabs, activeIndex, onSelectTab, onCloseTab, onNewTab)

                // Keying on the browser instance disposes the AndroidView and reruns its factory
                // when a different BrowserView is passed in; without it the factory runs only once
                // and the old container would stay on screen.
                key(browser) {
                    // weight(1f) gives the WebView all height left over by the bars, so it grows
                    // when the bottom bar hides.
                    AndroidView(
                        factory = {
                            // Detach the long-lived container from any previous parent before attaching it here.
                            (browser.swipeRefresh.parent as? ViewGroup)?.removeView(browser.swipeRefresh)
                            browser.swipeRefresh
                        },
                        modifier = Modifier.fillMaxWidth().weight(1f),
                    )
                }

                // Hide the bottom bar while the keyboard is up.
                if (!rememberImeVisible()) {
                    BrowserBottomBar(
                        watch = watch,
                        onOpenBookmarks = onOpenBookmarks,
                        onWatch = onWatch,
                        onAutoFill = onAutoFill,
                        onAddCurrent = onAddCurrent,
                        onHome = { webView.loadUrl(HOME_URL) },
                    )
                }
            }

            // ── In-app replacements for the browser's JS dialogs ──
            if (jsDialog != null) JsDialogLayer(jsDialog, onJsDialogDone)
        }
    }
}
