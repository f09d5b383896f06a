/*
 * Covers signing in through the gate. A sign-in link holding a token the gate accepts stores the
 * token and leads to the main screen. A link the gate rejects with 401 drops the token again and
 * leaves the sign-in screen showing. The tests hand links to the running activity through
 * `receive`, not by launching it again.
 */
package cc.wellaza.autogps

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Launches MainActivity before each test, with nobody signed in, so the sign-in screen comes
     * up first.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each read builds a fresh SettingsStore and sees the token as it is stored at
     * that moment.
     */
    private val store get() = SettingsStore(appContext)

    @Test
    fun signInThroughGateAndLinkReachesMainScreen() {
        rule.waitForSignIn()
        rule.onNodeWithText(SIGN_IN_TEXT).performClick()
        // The button opens the gate's sign-in page in the browser.
        val opened = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        // The click must open the gate's google sign-in URL in the browser.
        assertEquals("$GATE/auth/google", opened.dataString)

        val token = gateToken("google")
        rule.activity.receive(authLink(token))
        // The token is stored as soon as the link arrives, before the main screen appears.
        assertEquals(token, store.authToken)
        rule.waitForMainScreen()
    }

    @Test
    fun linkWithTokenTheGateRejectsEndsAtSignInWithTokenDropped() {
        rule.waitForSignIn()
        rule.activity.receive(authLink("not-a-gate-token"))
        // The gate answers 401: the token is dropped again and sign-in stays.
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); store.authToken == null }
        rule.waitForSignIn()
        // The my-location button is absent, which shows the main screen never opened.
        rule.onAllNodes(hasContentDescription(str(R.string.cd_my_location))).assertCountEquals(0)
    }
}
