/*
 * Drives MainActivity under Robolectric through sign-in by code, sign-up, the device-limit panel,
 * connecting and switching on Home and Signals, and account blocks. It checks both the screen and
 * AgakotiViewModel's uiState. Each test seeds its own user through AccountStub with a unique email
 * and pays orders through PayStub, so tests don't share accounts. Each wait polls for up to 30
 * seconds and, unless told not to, calls ServiceHost.deliver so started services receive their
 * intents while the UI is polled. The helpers build on one another: user seeds an account,
 * typeCredentials fills the sign-in form, signIn waits for the loaded account, and connect brings
 * the tunnel up.
 */
package com.caltevel.nezalab.agakoti.ui

import agakoti.platform.AgakotiVpnService
import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltevel.nezalab.agakoti.AgakotiViewModel
import com.caltevel.nezalab.agakoti.AppConnectionState
import com.caltevel.nezalab.agakoti.MainActivity
import com.caltevel.nezalab.agakoti.R
import com.caltevel.nezalab.agakoti.data.api.PayApiClient
import com.caltevel.nezalab.agakoti.domain.model.AccountStatus
import com.caltevel.nezalab.agakoti.domain.model.PayType
import com.caltevel.nezalab.agakoti.domain.model.RouteMode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import stubs.AccountStub
import stubs.PayStub
import stubs.ServiceHost

/** Code sign-in, sign-up, device limit, VPN on Home and Signals, account blocks: through MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class AuthAndVpnJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int) = rule.activity.getString(id)
    /**
     * The ViewModel comes from the activity's store, so it is the same instance the screen uses.
     */
    private fun model() = ViewModelProvider(rule.activity)[AgakotiViewModel::class.java]
    private fun state() = model().uiState.value
    /**
     * Text fields are matched by their label text together with the set-text action, which
     * excludes plain labels with the same text.
     */
    private fun field(label: Int) = rule.onNode(hasSetTextAction() and hasText(text(label)))
    /**
     * Scrolls before clicking so that buttons below the fold on the 891dp-tall screen can be
     * tapped.
     */
    private fun button(label: Int) = rule.onNode(hasText(text(label)) and hasClickAction()).performScrollTo().performClick()
    /**
     * Counts all matching nodes instead of asserting a single one. It returns false rather than
     * failing when the text is absent, and true when the text appears more than once.
     */
    private fun shows(value: String) = rule.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty()

    /** Waits for [done] while playing the system's part: started services get their intents. */
    private fun waitFor(serve: Boolean = true, done: () -> Boolean) =
        rule.waitUntil(30_000) { if (serve) ServiceHost.deliver(); done() }

    /** A new user's email; [paid]: the test pays an order made on another session of it. */
    private fun user(tag: String, paid: Boolean = false, deviceLimit: Int = 2): String {
        // nanoTime makes the email unique per call, so repeated runs get fresh accounts.
        val email = "jobs-$tag-${System.nanoTime()}@example.test"
        val id = AccountStub.seedUser(email, PASSWORD, deviceLimit = deviceLimit)
        // The order is made with a token from a second session named Laptop, and then the user's
        // newest order is marked paid; the test's own sign-in is a later session.
        if (paid) runBlocking { PayApiClient().createOrder(AccountStub.addSession(email, "Laptop"), 1, PayType.Alipay) }
        if (paid) PayStub.markPaid(PayStub.ordersOf(id).last())
        return email
    }

    private fun typeCredentials(email: String, password: String = PASSWORD) {
        // The Forgot password link marks the sign-in screen as ready.
        waitFor { shows(text(R.string.forgot_password)) }
        field(R.string.email_or_phone).performTextInput(email)
        field(R.string.password).performTextInput(password)
        button(R.string.sign_in)
    }

    private fun signIn(email: String, status: AccountStatus) {
        typeCredentials(email)
        // Sign-in counts as done only when the account status and at least three nodes have
        // loaded, which the Signals test needs in order to pick nodes[1].
        waitFor { state().loggedIn && state().nodes.size >= 3 && state().accountStatus == status }
    }

    /** [askConsent]: the user accepts the system consent screen; else consent was given before. */
    private fun connect(askConsent: Boolean = false) {
        // A null prepare result means consent was granted earlier; an Intent makes the activity
        // launch the consent screen, which is answered here with RESULT_OK.
        ShadowVpnService.setPrepareResult(if (askConsent) Intent("consent") else null)
        rule.onNodeWithContentDescription(text(R.string.connect)).performClick()
        if (askConsent) shadowOf(rule.activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, null) }
        // Services are not served during this wait, so the Connecting state is seen before the
        // service receives its start intent.
        waitFor(serve = false) { shows(text(R.string.connecting)) }
        waitFor { shows(text(R.string.connected)) }
    }

    @Test
    fun codeSignInRejectsShortCodeAndSignsIn() {
        val email = user("code")
        waitFor { shows(text(R.string.forgot_password)) }
        rule.onNodeWithText(text(R.string.verification)).performClick()
        field(R.string.email_or_phone).performTextInput(email)
        button(R.string.get_code)
        waitFor { shows(text(R.string.verify_code)) }
        field(R.string.enter_code).performTextInput("123")
        // A three-digit code leaves the confirm button disabled.
        rule.onNode(hasText(text(R.string.confirm_code)) and hasClickAction()).assertIsNotEnabled()
        field(R.string.enter_code).performTextClearance()
        // AccountStub records the code it issued for this email.
        field(R.string.enter_code).performTextInput(AccountStub.lastCode(email)!!)
        button(R.string.confirm_code)
        waitFor { state().loggedIn && shows(text(R.string.disconnected)) }
    }

    @Test
    fun signUpCreatesAccountAndReturnsToSignIn() {
        val email = "jobs-signup-${System.nanoTime()}@example.test"
        waitFor { shows(text(R.string.forgot_password)) }
        rule.onNodeWithText(text(R.string.sign_up), substring = true).performScrollTo().performClick()
        field(R.string.name).performTextInput("Ann Example")
        field(R.string.email_or_phone).performTextInput(email)
        button(R.string.continue_text)
        waitFor { shows(text(R.string.verify_code)) }
        field(R.string.new_password).performTextInput("newsecret1")
        field(R.string.confirm_new_password).performTextInput("newsecret1")
        // The keyboard's Done skips the button's length check.
        field(R.string.enter_code).performTextInput("12")
        field(R.string.confirm_new_password).performImeAction()
        // The short code is submitted, and the invalid-code message is shown.
        waitFor { shows(text(R.string.invalid_code)) }
        field(R.string.enter_code).performTextClearance()
        field(R.string.enter_code).performTextInput(AccountStub.lastCode(email)!!)
        button(R.string.confirm_code)
        waitFor { shows(text(R.string.congratulation)) }
        // Sign-up ends on the sign-in screen, where the new password must now work.
        typeCredentials(email, "newsecret1")
        waitFor { state().loggedIn }
    }

    @Test
    fun deviceLimitListsDevicesAndStoppingOneLetsSignInThrough() {
        val email = user("limit", deviceLimit = 1)
        // With a limit of one device, the existing session makes this sign-in hit the limit.
        AccountStub.addSession(email, "Other phone")
        typeCredentials(email)
        waitFor { shows(text(R.string.max_devices_reached)) }
        rule.onNodeWithText("Other phone").assertExists()
        rule.onNodeWithText(text(R.string.stop)).performClick()
        waitFor { shows(text(R.string.stopped_successfully)) }
        assertFalse("Other phone" in AccountStub.deviceNames(email))
        // The banner lies over the panel's Close button: it is tapped away first.
        rule.onNodeWithText(text(R.string.stopped_successfully)).performClick()
        rule.onNode(hasText(text(R.string.close)) and hasClickAction()).performClick()
        button(R.string.sign_in)
        waitFor { state().loggedIn }
        // After the other session is stopped, only this device's session remains.
        assertEquals(1, AccountStub.deviceNames(email).size)
    }

    @Test
    fun homeConnectsSwitchesRouteModeAndDisconnects() {
        val email = user("home", paid = true)
        signIn(email, AccountStatus.Active)
        connect(askConsent = true)
        // ServiceHost reports the started AgakotiVpnService as running.
        assertNotNull(ServiceHost.running(AgakotiVpnService::class.java))
        rule.onNodeWithText(state().activeNodeName!!, substring = true).assertExists()
        rule.onNodeWithText(text(R.string.global)).performClick()
        waitFor { state().routeMode == RouteMode.Global }
        rule.onNodeWithText(text(R.string.auto)).performClick()
        // The Auto label maps to RouteMode.Rule.
        waitFor { state().routeMode == RouteMode.Rule }
        // The tunnel must show Connected again after the mode switch before it is disconnected.
        waitFor { shows(text(R.string.connected)) }
        rule.onNodeWithContentDescription(text(R.string.disconnect)).performClick()
        waitFor { shows(text(R.string.disconnected)) }
    }

    @Test
    fun signalsShowLatenciesSelectNodeAndRefresh() {
        val email = user("signals", paid = true)
        signIn(email, AccountStatus.Active)
        connect()
        rule.onNodeWithContentDescription(text(R.string.signals)).performClick()
        // Each node needs a measured latency above zero; a missing entry counts as 0 and keeps the
        // wait going.
        waitFor { state().nodes.all { (state().latencyByNodeId[it.id] ?: 0) > 0 } }
        val node = state().nodes[1]
        rule.onNodeWithText(node.name).performClick()
        // Selection is done when the active node name matches and nodeSelectionBusy is cleared.
        waitFor { state().activeNodeName == node.name && !state().nodeSelectionBusy }
        assertEquals(node.id, state().selectedNodeId)
        rule.onNodeWithContentDescription(text(R.string.refresh)).performClick()
        waitFor { shows(text(R.string.nodes_refreshed)) }
    }

    @Test
    fun expiredAccountConnectOpensBlockDialogThenStore() {
        val email = user("expired")
        // An unpaid seeded user resolves to Expired, unlike the paid users of the Home and Signals
        // tests.
        signIn(email, AccountStatus.Expired)
        rule.onNodeWithContentDescription(text(R.string.connect)).performClick()
        waitFor { shows(text(R.string.account_expired_title)) }
        // The Renew button is matched only inside the dialog, so a control with the same text
        // elsewhere is not hit.
        rule.onNode(hasText(text(R.string.account_renew)) and hasAnyAncestor(isDialog())).performClick()
        waitFor { shows(text(R.string.store_title)) }
        // The blocked connect never leaves Disconnected.
        assertEquals(AppConnectionState.Disconnected, state().connectionState)
    }

    @Test
    fun sessionExpiryLogsOutWithMessage() {
        val email = user("session")
        signIn(email, AccountStatus.Expired)
        // Invalidating the token makes the next authorised call, the node refresh, fail and log
        // the user out.
        AccountStub.expireToken(state().token!!)
        rule.onNodeWithContentDescription(text(R.string.signals)).performClick()
        rule.onNodeWithContentDescription(text(R.string.refresh)).performClick()
        waitFor { shows(text(R.string.session_expired_login_again)) && shows(text(R.string.forgot_password)) }
        assertFalse(state().loggedIn)
    }

    private companion object { const val PASSWORD = "secret123" }
}
