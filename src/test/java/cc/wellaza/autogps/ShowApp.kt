package cc.wellaza.autogps

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The start command, not part of the suite (its name matches no test pattern):
 * `bash stubs/run.sh mvn -B test -Dtest=ShowApp` starts MainActivity with the stand-ins running,
 * prints what each screen shows and writes target/autogps-signin.png and target/autogps-main.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ShowApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun show() {
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            rule.waitForSignIn()
            show(app, "signin")
            // Sign in as the gate's google account, as the browser would hand it back.
            app.onActivity { it.receive(authLink(gateToken("google"))) }
            rule.waitForMainScreen()
            show(app, "main")
        }
    }

    private fun show(app: ActivityScenario<MainActivity>, name: String) {
        rule.waitForIdle()
        val texts = rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { n ->
                n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } +
                    n.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() }.map { "($it)" }
            }.toMutableList()
        app.onActivity { a ->
            val root = a.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            root.draw(canvas)
            // A dialog (e.g. the update offer) is a window of its own: drawn centred on top.
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { d ->
                texts += textsOf(d).map { "[dialog] $it" }
                if (d.width > 0 && d.height > 0) {
                    canvas.translate((root.width - d.width) / 2f, (root.height - d.height) / 2f)
                    d.draw(canvas)
                }
            }
            val file = File("target/autogps-$name.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== $name screen (${file.path}) ==\n" + texts.joinToString("\n"))
        }
    }

    private fun textsOf(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        is ViewGroup -> (0 until v.childCount).flatMap { textsOf(v.getChildAt(it)) }
        else -> emptyList()
    }
}
