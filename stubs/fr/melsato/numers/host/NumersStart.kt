// Host stand-in: Robolectric plays the Android device here. This runner launches MainActivity as a
// launcher would (or with a .numers file, as a file manager would), plays the user's steps given in
// -Dnumers.steps, prints the texts each screen shows and writes a PNG of the last screen under
// target/. Only the README's start command runs it: its name is not a test's.
package fr.melsato.numers.host

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import fr.melsato.numers.MainActivity
import fr.melsato.numers.data.AppearancePreference
import fr.melsato.numers.data.NumersTransferPackage
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NumersStart {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Steps, separated by ';': tap:Label[#n] (touches a text, or an icon by its description; the
     * n-th match), type:n=text (into the n-th text field, -1 the last), clear:n, ime:n (its
     * keyboard action), back, wait:seconds, restart (close and reopen the app on the same files),
     * appearance:system|light|dark, export:Day name=file.numers, delete-day:Day name. The printed
     * texts show a field as [text], the focused one with *, and an icon as (description).
     */
    @Test
    fun start() {
        val open = System.getProperty("numers.open")
        var scenario = ActivityScenario.launch<MainActivity>(launchIntent(open))
        show("start" + (open?.let { " with $it" } ?: ""))
        for (step in System.getProperty("numers.steps", "").split(';').map(String::trim).filter(String::isNotEmpty)) {
            val verb = step.substringBefore(':')
            val arg = step.substringAfter(':', "")
            when (verb) {
                "tap" -> {
                    val label = arg.substringBefore('#')
                    val nodes = rule.onAllNodes(hasText(label) or hasContentDescription(label), useUnmergedTree = true)
                    nodes[arg.substringAfter('#', "0").toInt()].performClick()
                }
                "type" -> field(arg.substringBefore('=')).performTextInput(arg.substringAfter('='))
                "clear" -> field(arg).performTextClearance()
                "ime" -> field(arg).performImeAction()
                "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                "wait" -> idle((arg.toDouble() * 1000).toLong())
                "restart" -> {
                    // Only the activity is closed. The app object and static state in this JVM
                    // live on, unlike a restart after the process ended.
                    scenario.close()
                    scenario = ActivityScenario.launch(launchIntent(null))
                }
                "appearance" -> scenario.onActivity { it.store.setAppearance(AppearancePreference.fromRaw(arg)) }
                "export" -> scenario.onActivity {
                    val day = it.store.days.first { d -> d.name == arg.substringBefore('=') }
                    val bytes = it.store.exportPackage(NumersTransferPackage.Kind.day, day, it.store.spreadsheets(day.id))
                    File(arg.substringAfter('=')).writeBytes(bytes)
                }
                "delete-day" -> scenario.onActivity { it.store.deleteDay(it.store.days.first { d -> d.name == arg }.id) }
                else -> error("unknown step: $step")
            }
            show(step)
        }
        screenshot(scenario, File("target/numers-start.png"))
        scenario.close()
    }

    private fun launchIntent(open: String?): Intent {
        val intent = if (open == null) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            // A file: URI straight from disk. A file manager targeting Android 7 or later passes a
            // content: URI, since handing file: URIs to another app throws
            // FileUriExposedException.
            Intent(Intent.ACTION_VIEW, Uri.fromFile(File(open).absoluteFile))
        }
        return intent.setClassName(ApplicationProvider.getApplicationContext(), MainActivity::class.java.name)
    }

    /** The n-th text field on screen; a negative n counts from the last (a dialog's). */
    private fun field(index: String): SemanticsNodeInteraction {
        val fields = rule.onAllNodes(hasSetTextAction())
        val n = index.toInt()
        return fields[if (n < 0) fields.fetchSemanticsNodes().size + n else n]
    }

    /** Runs the app for [millis] of real time, its main looper's clock following. */
    private fun idle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /** Prints the texts of every window, fields in [ ], icon descriptions in ( ). */
    private fun show(step: String) {
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            val editable = node.config.getOrNull(SemanticsProperties.EditableText)
            val focused = if (node.config.getOrNull(SemanticsProperties.Focused) == true) "*" else ""
            if (editable != null) texts += "[$editable]$focused"
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { if (editable == null) texts += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "($it)" }
            node.children.forEach(::walk)
        }
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        println("== $step\n   " + texts.joinToString(" | "))
    }

    private fun screenshot(scenario: ActivityScenario<MainActivity>, file: File) = scenario.onActivity {
        val window = it.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        file.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
        println("== screen written to $file")
    }
}
