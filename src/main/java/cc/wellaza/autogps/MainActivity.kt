package cc.wellaza.autogps

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import cc.wellaza.autogps.ui.MainScreen
import cc.wellaza.autogps.ui.auth.AuthGate

/**
 * The start: reports and update check, then the sign-in gate in front of the main screen.
 * The gate's sign-in page sends the browser back with `autogps://auth?token=...`; that link
 * arrives here (onCreate or onNewIntent), the token is stored and the gate checks again.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var updateManager: UpdateManager

    // Bumped by each sign-in link so AuthGate re-runs its check.
    private var refreshKey by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashReporter.install(this)
        CrashReporter.sendPending(this)
        AnalyticsPing.fire(this)
        updateManager = UpdateManager(this)
        updateManager.checkInBackground()
        // A recreated activity keeps its old intent; its link was handled the first time.
        if (savedInstanceState == null) handleAuthLink(intent)

        setContent {
            AuthGate(refreshKey, onCheckUpdate = { updateManager.checkManually() }) { onLogout ->
                MainScreen(onCheckUpdate = { updateManager.checkManually() }, onLogout = onLogout)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleAuthLink(intent)
    }

    private fun handleAuthLink(intent: Intent?) {
        val link = intent?.data ?: return
        if (link.scheme != AUTH_SCHEME || link.host != AUTH_HOST) return
        val token = link.getQueryParameter("token")?.takeIf { it.isNotBlank() } ?: return
        SettingsStore(this).authToken = token
        refreshKey++
    }

    private companion object {
        const val AUTH_SCHEME = "autogps"
        const val AUTH_HOST = "auth"
    }
}
