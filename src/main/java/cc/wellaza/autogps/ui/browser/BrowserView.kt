/*
 * Holds a tab's SwipeRefreshLayout and WebView together as one value.
 */
package cc.wellaza.autogps.ui.browser

import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class BrowserView(
    val swipeRefresh: SwipeRefreshLayout,
    val webView: WebView,
)
