/*
 * Tests SupportViewModel against SupportStub. ready builds a model the way the app does,
 * foreground first and then the signed-in profile, and waits for Ready; every model made is
 * recorded so leave can send it to the background, and leave also makes the stub reachable again.
 * Messages are followed through mine, the latest own message that is not a CSAT prompt, and until,
 * which idles the main looper and can also move its clock so polling timers fire. Attachments come
 * from picked, which writes 64-byte files under the cache and hands them out as FileProvider
 * content Uris.
 */
package com.caltevel.nezalab.agakoti

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltevel.nezalab.agakoti.data.local.SupportContactStore
import com.caltevel.nezalab.agakoti.domain.support.SupportAttachment
import com.caltevel.nezalab.agakoti.domain.support.SupportContactProfile
import com.caltevel.nezalab.agakoti.domain.support.SupportDeliveryStatus
import com.caltevel.nezalab.agakoti.domain.support.SupportMessage
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.SupportStub

@RunWith(AndroidJUnit4::class)
class SupportChatTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val email = "chat${System.nanoTime()}@example.test"
    /**
     * Every model built by ready, so leave can call enterBackground on each between tests.
     */
    private val models = mutableListOf<SupportViewModel>()

    @After
    fun leave() {
        // Tests that simulate an outage set this false; resetting here keeps the next test's stub
        // reachable even when one fails midway.
        SupportStub.available = true
        models.forEach { it.enterBackground() }
    }

    /** [tick] also moves the looper's clock on each round, for a wait that a poll ends. */
    private fun until(tick: Duration = Duration.ZERO, done: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(tick)
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out: ${models.lastOrNull()?.composer?.value}")
    }

    /** As AgakotiApp feeds it: app in the foreground, then the signed-in profile. */
    private fun ready() = SupportViewModel(app).also { vm ->
        models += vm
        vm.enterForeground()
        vm.updateAccount(SupportContactProfile(name = "Ann", email = email, userId = 7))
        until { vm.state.value.status == SupportStatus.Ready }
    }

    /**
     * Skips agent messages and CSAT prompts, leaving the last message this model sent.
     */
    private fun SupportViewModel.mine(): SupportMessage? = state.value.visibleMessages.lastOrNull { !it.fromAgent && it.csat == null }

    private fun SupportViewModel.sent(text: String) {
        send(text)
        // Sent alone does not end the wait: the message must also carry a positive id before
        // callers act on it.
        until { mine()?.deliveryStatus == SupportDeliveryStatus.Sent && mine()!!.id > 0 }
    }

    private fun picked(name: String): Uri {
        // FileProvider keeps its roots per JVM, Robolectric gives each test a new data dir.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        // The 64 bytes let attachment tests check a size of exactly 64; parent directories are
        // created because each test starts with an empty data dir.
        val file = File(app.cacheDir, "picks/$name").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64) { it.toByte() }) }
        return FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file)
    }

    @Test
    fun bootstrapCreatesAndStoresContact() {
        val vm = ready()
        val stored = SupportContactStore(app).get(email)
        assertNotNull(stored)
        assertNotNull(stored!!.pubsubToken)
        // A second model for the same email reuses the stored contact.
        val again = ready()
        assertEquals(SupportStatus.Ready, again.state.value.status)
        assertEquals(stored.sourceId, SupportContactStore(app).get(email)!!.sourceId)
        assertEquals(0, vm.state.value.unreadCount)
    }

    @Test
    fun sentTextIsSendingThenSentThenReadAfterAgentReadMark() {
        val vm = ready()
        vm.setActive(true)
        vm.send("hello")
        // send sets Sending at once, before any looper idling, so the first state is checked
        // without waiting.
        assertEquals(SupportDeliveryStatus.Sending, vm.mine()!!.deliveryStatus)
        until { vm.mine()?.deliveryStatus == SupportDeliveryStatus.Sent && vm.mine()!!.id > 0 }
        SupportStub.agentRead(email)
        // The receipt poll (every 10 s while a visible message is unread) picks up the mark. A refresh
        // begun before the mark may land after a tick, so the wait moves the clock on, 40 s at most:
        // short of the 45 s full poll.
        until(Duration.ofMillis(40)) { vm.mine()?.deliveryStatus == SupportDeliveryStatus.Read }
        assertEquals("hello", vm.mine()!!.content)
    }

    @Test
    fun failedSendTurnsFailedAndResendDelivers() {
        val vm = ready()
        SupportStub.available = false
        vm.send("lost")
        // With the stub down the message stays in the list as Failed, keeping the id that resend
        // takes below.
        until { vm.mine()?.deliveryStatus == SupportDeliveryStatus.Failed }
        SupportStub.available = true
        vm.resend(vm.mine()!!.id)
        until { vm.mine()?.deliveryStatus == SupportDeliveryStatus.Sent && vm.mine()!!.id > 0 }
        assertEquals("lost", vm.mine()!!.content)
    }

    @Test
    fun pushedAgentReplyRaisesUnreadWhileChatInactive() {
        val vm = ready()
        // Waits for the websocket subscription so the pushed reply is not missed.
        until { SupportStub.subscribed(email) }
        SupportStub.agentReply(email, "How can we help?")
        // No poll tick passes: only the websocket's message.created can bring it.
        until { vm.state.value.unreadCount == 1 }
        // The chat was never set active here, so the reply counts as unread and its conversation
        // is the only unread id.
        assertEquals(vm.state.value.conversations.map { it.id }, vm.state.value.unreadIds)
    }

    @Test
    fun stagedImageIsSentAsAttachment() {
        val vm = ready()
        // Staging finishes asynchronously, hence the wait for the single staged item before its
        // kind is checked.
        vm.addPicked(listOf(picked("shot.png")), raw = true)
        until { vm.composer.value.staged.size == 1 }
        assertEquals(SupportAttachment.Kind.Image, vm.composer.value.staged.single().kind)
        // With empty text, sendComposer still accepts the staged image and empties the staged list
        // at once; the upload and its dataUrl arrive later.
        assertTrue(vm.sendComposer(""))
        assertTrue(vm.composer.value.staged.isEmpty())
        until { vm.mine()?.attachments?.singleOrNull()?.dataUrl != null }
        val attachment = vm.mine()!!.attachments.single()
        assertTrue(attachment.dataUrl!!.startsWith("https://chatwoot.example/"))
        assertEquals(SupportAttachment.Kind.Image, attachment.kind)
        // Matches the 64 bytes picked wrote.
        assertEquals(64L, attachment.size)
    }

    @Test
    fun tooManyOrUnsupportedFilesGiveComposerError() {
        val vm = ready()
        vm.addPicked(listOf(picked("notes.xyz")), raw = true)
        until { vm.composer.value.error != null }
        assertEquals(app.getString(R.string.support_attach_unsupported, "notes.xyz"), vm.composer.value.error)
        // Six files against a limit of five: five are staged and the error names the limit 5.
        vm.addPicked((1..6).map { picked("p$it.png") }, raw = true)
        until { vm.composer.value.error == app.getString(R.string.support_attach_too_many, 5) }
        assertEquals(5, vm.composer.value.staged.size)
    }

    @Test
    fun csatSubmitStoresRatingAndRefusedSubmitRollsBack() {
        val vm = ready()
        vm.sent("thanks")
        until { SupportStub.subscribed(email) }
        val prompt = SupportStub.csatPrompt(email)
        fun csat() = vm.state.value.visibleMessages.firstOrNull { it.id == prompt }?.csat
        until { csat() != null }
        SupportStub.available = false
        // With the stub down, submitCsat throws and the prompt's rating stays unsubmitted, so a
        // refused submit leaves no local rating.
        assertTrue(runCatching { runBlocking { vm.submitCsat(prompt, 4, "") } }.isFailure)
        assertNull(csat()!!.submittedRating)
        SupportStub.available = true
        runBlocking { vm.submitCsat(prompt, 5, "great") }
        // A refresh begun before the submit may land after it; the next 45 s poll brings the rating.
        until(Duration.ofSeconds(45)) { csat()?.submittedRating == 5 }
        assertEquals("great", csat()!!.submittedFeedback)
        // Reads the rating the stub stored, showing the server holds 5 and not the refused 4.
        assertEquals(5, SupportStub.csatRating(prompt))
    }

    @Test
    fun resetClearsEverything() {
        val vm = ready()
        vm.sent("bye")
        vm.addPicked(listOf(picked("doc.pdf")), raw = true)
        until { vm.composer.value.staged.size == 1 }
        vm.reset()
        // reset returns both state flows to their defaults and removes the support directory under
        // the cache.
        assertEquals(SupportUiState(), vm.state.value)
        assertEquals(SupportComposerState(), vm.composer.value)
        assertFalse(File(app.cacheDir, "support").exists())
    }
}
