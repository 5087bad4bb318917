package start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.content.Intent
import android.net.VpnService
import android.provider.Settings
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.espresso.Espresso
import com.caltevel.nezalab.agakoti.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.AccountStub
import stubs.ServiceHost
import stubs.SupportStub

/**
 * The start: launches MainActivity under Robolectric with the stand-ins running, applies the steps
 * given in -Dsteps (separated by ';' or new lines), prints the visible texts after each step and
 * writes PNG screenshots to -Dshots (default target/start); -Dupdate=<version>:<code>[:forced] has
 * the update stand-in offer that version from launch. Steps:
 *   type <field>=<value>   type into the text field labelled <field> (blank: the first field);
 *                          {code:<email>} is the last code the account stand-in mailed to <email>
 *   enter <field>          the keyboard's action key (send, done) in that field
 *   click <text>           click the node showing <text> or described by <text>
 *   back | wait <text> | sleep <ms> | shot <name>
 *   user <email>=<password>            the account stand-in gets this user
 *   device <email>=<name>              <email> is signed in on another device called <name>
 *   pick <path>            the next file picker answers with that file
 *   agent reply <email>=<text> | agent read <email> | agent csat <email>   act as the support agent
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    /**
     * JUnit reads rules only from public members; the Kotlin backing field is private, so the
     * annotation goes on the getter.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The folder is created as the class is built, so shot() never has to check that it exists.
     */
    private val shots = File(System.getProperty("shots") ?: "target/start").apply { mkdirs() }
    /**
     * This numbers the screenshots in the order they are taken, e.g. 01-login.png … 07-end.png, so
     * a name listing matches the run.
     */
    private var shotCount = 0
    /**
     * Set by a "pick" step and cleared by the next file picker it answers, so each pick serves one
     * picker only.
     */
    private var pick: File? = null

    /**
     * For example, -Dupdate=3.6.0:42:forced offers version 3.6.0 with code 42 as forced; a third
     * part other than "forced" leaves it optional.
     */
    init {
        // Before the rule launches the app, so its first update check already sees the offer.
        System.getProperty("update")?.takeIf(String::isNotBlank)?.split(':')?.let { offer ->
            AccountStub.offerUpdate(offer[0], offer[1].toInt(), forced = offer.getOrNull(2) == "forced")
        }
    }

    @Test
    fun run() {
        // With no -Dsteps the list is empty, and the run only prints the launch screen and takes
        // the "end" shot.
        val steps = System.getProperty("steps").orEmpty().split(';', '\n').map(String::trim).filter(String::isNotEmpty)
        // One second before the first print lets the launch requests and coroutines finish.
        settle(1_000)
        show("start")
        for (step in steps) {
            val (verb, rest) = step.substringBefore(' ') to step.substringAfter(' ', "").trim()
            when (verb) {
                "type" -> field(rest.substringBefore('=')).performTextReplacement(expand(rest.substringAfter('=')))
                "enter" -> field(rest).performImeAction()
                "click" -> node((hasText(rest) or hasContentDescription(rest)) and hasClickAction(), rest).performClick()
                "back" -> Espresso.pressBackUnconditionally()
                "wait" -> waitFor(rest)
                "sleep" -> settle(rest.toLong())
                "shot" -> shot(rest)
                "user" -> AccountStub.seedUser(rest.substringBefore('='), rest.substringAfter('='))
                "device" -> AccountStub.addSession(rest.substringBefore('='), rest.substringAfter('='))
                "pick" -> pick = File(rest).also { check(it.isFile) { "No file $rest" } }
                "agent" -> agent(rest)
                else -> error("Unknown step: $step")
            }
            // Each step is given 300 ms so that the texts printed next show its effect.
            settle(300)
            show(step)
        }
        shot("end")
    }

    private fun agent(rest: String) {
        val email = rest.substringAfter(' ').substringBefore('=')
        when (rest.substringBefore(' ')) {
            "reply" -> SupportStub.agentReply(email, rest.substringAfter('='))
            "read" -> SupportStub.agentRead(email)
            "csat" -> SupportStub.csatPrompt(email)
            else -> error("Unknown agent step: $rest")
        }
    }

    /** The text field labelled [label]; a blank label means the first text field. */
    private fun field(label: String) =
        node(if (label.isBlank()) hasSetTextAction() else hasSetTextAction() and hasText(label, substring = true))

    private fun expand(value: String) = Regex("\\{code:([^}]+)}").replace(value) { AccountStub.lastCode(it.groupValues[1]).orEmpty() }

    /** The first node matching [matcher], or the first one merely showing [text] if none is clickable. */
    private fun node(matcher: androidx.compose.ui.test.SemanticsMatcher, text: String? = null) =
        if (rule.onAllNodes(matcher).fetchSemanticsNodes().isEmpty() && text != null) {
            // This fallback is used only for clicks, because field() passes no text; it targets a
            // node that shows the text but has no click action of its own.
            rule.onAllNodes(hasText(text) or hasContentDescription(text))[0]
        } else {
            // Indexing [0] fails the step when no node matches.
            rule.onAllNodes(matcher)[0]
        }

    private fun waitFor(text: String) {
        // The timeout uses the wall clock, so a wait gives up after 30 real seconds, however far
        // the compose clock has moved.
        val until = System.currentTimeMillis() + 30_000
        while (visibleTexts().none { it.contains(text) }) {
            // The check runs before the settle, so a text that is already shown costs no wait at
            // all.
            check(System.currentTimeMillis() < until) { "\"$text\" did not show" }
            settle(200)
        }
    }

    /** Lets time pass: the app's coroutines and the stand-ins run, and started services get their intents. */
    private fun settle(millis: Long) {
        val until = System.currentTimeMillis() + millis
        // do-while, so settle(0) still runs one round.
        do {
            // Service intents and system screens are handled before the clock moves, so the work
            // they trigger runs in the same round.
            ServiceHost.deliver()
            answerSystem()
            // Each round moves the compose clock 100 ms but sleeps only 50 ms of real time, so app
            // time runs ahead of the wall clock.
            rule.mainClock.advanceTimeBy(100)
            rule.waitForIdle()
            // The real sleep gives background threads and server threads time to answer.
            Thread.sleep(50)
        } while (System.currentTimeMillis() < until)
    }

    /**
     * The system's screens, answered by the person running the start: the VPN consent dialog and
     * the unknown-sources setting are allowed, and a file picker answers with the file of `pick`.
     */
    private fun answerSystem() {
        val app = rule.activity.application
        // Only one started activity is taken per round; further ones wait for the next round.
        shadowOf(app).nextStartedActivity?.let { started ->
            println("== started: ${started.action} ${started.dataString.orEmpty()} ${started.type.orEmpty()}".trimEnd())
            if (started.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
                println("== system: installs from this app allowed")
                // From here on, the app's canRequestPackageInstalls check returns true.
                shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            }
        }
        val activity = shadowOf(rule.activity)
        // Only one result request is answered per round; with none pending, this returns.
        val request = activity.nextStartedActivityForResult ?: return
        // A local copy of the var lets the smart cast to non-null hold.
        val picked = pick
        when {
            // VpnService.prepare returns null once consent is held, and filterEquals(null) is
            // false, so only a real consent request matches here.
            request.intent.filterEquals(VpnService.prepare(rule.activity)) -> {
                println("== system VPN consent: allowed")
                activity.receiveResult(request.intent, Activity.RESULT_OK, null)
            }
            // A picker request with no file set by "pick" is left unanswered.
            request.intent.action == Intent.ACTION_GET_CONTENT && picked != null -> {
                // A picker hands over a readable copy as a content Uri; here the app's cache and FileProvider.
                val copy = picked.copyTo(File(app.cacheDir, "picked/${picked.name}"), overwrite = true)
                // getUriForFile throws IllegalArgumentException for a file outside the provider's
                // configured paths.
                val uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", copy)
                // The pick is cleared so that a later picker does not get the same file again.
                pick = null
                println("== system file picker: $uri")
                activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
            }
        }
    }

    /**
     * There is one root per window, so dialog texts are included. The unmerged tree lists each
     * child's text separately, rather than merged into its clickable parent.
     */
    private fun visibleTexts(): List<String> = rule.onAllNodes(isRoot(), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { texts(it) }

    private fun texts(node: SemanticsNode): List<String> {
        // Content descriptions are wrapped in brackets to tell them from shown text; an empty
        // editable text is left out.
        val own = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf(String::isNotEmpty)) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
        return own + node.children.flatMap { texts(it) }
    }

    private fun show(step: String) {
        println("== $step")
        // Repeated texts are printed once each.
        visibleTexts().distinct().forEach { println("   $it") }
    }

    /** Draws every window (the activity and its dialogs) onto one picture, dialogs centred. */
    private fun shot(name: String) {
        val views = windowViews()
        // The first window added, the activity's, sets the picture size; first() throws if no
        // window has a size.
        val base = views.first()
        val bitmap = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        for (view in views) {
            // save/restore keeps each window's translate from adding to the next.
            canvas.save()
            // For example, a 1080 px wide base and a 900 px dialog give an x offset of 90.
            canvas.translate((base.width - view.width) / 2f, (base.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        // Runs of non-word characters become "_", so a shot named "sign in!" as the third shot is
        // saved as 03-sign_in_.png.
        val file = File(shots, "%02d-%s.png".format(++shotCount, name.replace(Regex("\\W+"), "_")))
        // PNG is lossless, so the quality argument has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot ${file.path}")
    }

    @Suppress("UNCHECKED_CAST")
    private fun windowViews(): List<View> {
        // The list of all windows is read by reflection from WindowManagerGlobal.mViews, a field
        // with no public API.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        // Windows that are not yet laid out are dropped, because createBitmap throws for a zero
        // width or height.
        return (field.get(instance) as List<View>).filter { it.width > 0 && it.height > 0 }
    }
}
