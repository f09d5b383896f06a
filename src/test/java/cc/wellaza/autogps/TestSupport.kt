package cc.wellaza.autogps

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

// Shared helpers for tests: sign in through the gate stand-in, launch MainActivity, wait for screens.

const val GATE = "https://gate.service.example/gate"
const val SIGN_IN_TEXT = "Google로 로그인"

val appContext: Context get() = ApplicationProvider.getApplicationContext()

fun str(id: Int, vararg args: Any): String = appContext.getString(id, *args)

/** Signs in at the gate stand-in as [provider]'s account; returns the token of its sign-in link. */
fun gateToken(provider: String = "google"): String {
    val conn = URL("$GATE/auth/$provider").openConnection() as HttpURLConnection
    conn.instanceFollowRedirects = false
    try {
        check(conn.responseCode == 302) { "gate answered ${conn.responseCode}" }
        return Uri.parse(conn.getHeaderField("Location")).getQueryParameter("token")!!
    } finally {
        conn.disconnect()
    }
}

/** The sign-in link the gate sends back to the app (autogps://auth?token=...). */
fun authLink(token: String): Intent =
    Intent(Intent.ACTION_VIEW, Uri.parse("autogps://auth?token=" + Uri.encode(token)))
        .setClass(appContext, MainActivity::class.java)

/** Cold start through the sign-in link: MainActivity opens signed in as [provider]. */
fun launchSignedIn(provider: String = "google"): ActivityScenario<MainActivity> =
    ActivityScenario.launch(authLink(gateToken(provider)))

/** Hands a link to a running MainActivity as the system does (onNewIntent). */
fun MainActivity.receive(link: Intent) {
    ReflectionHelpers.callInstanceMethod<Unit>(this, "onNewIntent", ClassParameter.from(Intent::class.java, link))
}

/** Waits (running the main looper) until a node matching [matcher] exists. */
fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) {
        shadowOf(Looper.getMainLooper()).idle()
        onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 20_000) = waitFor(hasText(text), timeoutMs)

fun ComposeTestRule.waitForSignIn() = waitForText(SIGN_IN_TEXT)

/** The main screen (past the gate) is there once its my-location button is. */
fun ComposeTestRule.waitForMainScreen() = waitFor(hasContentDescription(str(R.string.cd_my_location)))
