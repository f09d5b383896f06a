/*
 * Pairs one BrowserView with per-tab Compose state, so composables reading these fields recompose
 * when they change; each tab gets an id from a counter shared by all tabs.
 */
package cc.wellaza.autogps.ui.browser

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 브라우저 탭 — WebView 컨테이너와 탭별 상태를 함께 가진다. */
class BrowserTab(
    val view: BrowserView,
    initialIntervalSec: Int,
) {
    companion object {
        /**
         * The counter sits in the companion, so ids start again at 0 when the process restarts.
         */
        private var nextId = 0
    }

    /** 탭마다 고유한 id(생성 순서대로 증가). */
    val id = nextId++

    var title by mutableStateOf("")
    var url by mutableStateOf("")
    var autoRefreshOn by mutableStateOf(false)
    var autoRefreshSec by mutableStateOf(initialIntervalSec)
    var autoJoinOn by mutableStateOf(false)
    var autoJoinNotifyOnly by mutableStateOf(true)
    var autoJoinManualConfirm by mutableStateOf(false)
}
