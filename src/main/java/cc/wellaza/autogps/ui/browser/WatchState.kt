package cc.wellaza.autogps.ui.browser

import cc.wellaza.autogps.R

/** What the active tab watches, as the bottom bar's watch button shows it ([label]). */
enum class WatchState(val label: Int) {
    OFF(R.string.bar_watch),
    NOTIFY(R.string.bar_watch_notify),
    AUTO(R.string.bar_watch_auto),
}
