/*
 * Walks MainActivity through the subscription page, store payments, device management, support
 * chat and update offers. It checks the screen, the view models and what AccountStub, PayStub and
 * SupportStub record. The TestWatcher rule, at order 0, runs before the compose rule launches the
 * activity, so an update test finds its offer at start; after each test it resets the offer to the
 * build's own version. Each test instance has its own nanoTime email. signIn stores the seeded
 * user's id in userId, which payFirstPlan needs to look up orders, so signIn must come first.
 */
package com.caltevel.nezalab.agakoti.ui

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertAll
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltevel.nezalab.agakoti.AgakotiViewModel
import com.caltevel.nezalab.agakoti.BuildConfig
import com.caltevel.nezalab.agakoti.MainActivity
import com.caltevel.nezalab.agakoti.R
import com.caltevel.nezalab.agakoti.StoreViewModel
import com.caltevel.nezalab.agakoti.SupportViewModel
import com.caltevel.nezalab.agakoti.data.api.PayApiClient
import com.caltevel.nezalab.agakoti.domain.model.PayType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.AccountStub
import stubs.PayStub
import stubs.SupportStub

/** Subscriptions, store, devices, support and update jobs walked through MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class StoreSupportJobsTest {
    // Update tests need the newer version on offer before the activity starts.
    @get:Rule(order = 0)
    val offer = object : TestWatcher() {
        override fun starting(d: Description) {
            // Only methods whose names start with update get an offer one version code above the
            // build. The offer is forced when the name contains Forced, as in
            // updateForcedDownloadsAndHandsApkToInstaller.
            if (d.methodName.startsWith("update")) AccountStub.offerUpdate("9.9.9", BuildConfig.VERSION_CODE + 1, forced = "Forced" in d.methodName)
        }

        // Offering the current version again leaves the next test without a pending update.
        override fun finished(d: Description) = AccountStub.offerUpdate(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * nanoTime keeps the email unique per test instance, since JUnit creates a new instance for
     * each test.
     */
    private val email = "jobs-store-${System.nanoTime()}@example.test"
    /**
     * Set by signIn and used for PayStub order lookups; it stays 0 until then.
     */
    private var userId = 0

    private fun text(id: Int, vararg args: Any) = rule.activity.getString(id, *args)
    // The main looper runs each time, so work that other threads post to it (socket callbacks) lands.
    private fun waitFor(what: () -> Boolean) = rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); what() }
    private fun waitForText(value: String) = waitFor { rule.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty() }
    private fun waitForDescription(value: String) = waitFor { rule.onAllNodesWithContentDescription(value).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Waits for the text to vanish, for example a dialog title after the dialog closes.
     */
    private fun gone(value: String) = waitFor { rule.onAllNodesWithText(value).fetchSemanticsNodes().isEmpty() }
    /**
     * Restricts a match to nodes inside a dialog window.
     */
    private fun inDialog(value: String) = rule.onNode(hasText(value) and hasAnyAncestor(isDialog()))
    private fun model() = ViewModelProvider(rule.activity)[AgakotiViewModel::class.java]
    private fun store() = ViewModelProvider(rule.activity)[StoreViewModel::class.java]
    private fun click(value: String) = rule.onNode(hasText(value) and hasClickAction()).performScrollTo().performClick()

    private fun signIn() {
        userId = AccountStub.seedUser(email, "secret123")
        waitForText(text(R.string.forgot_password))
        rule.onNode(hasSetTextAction() and hasText(text(R.string.email_or_phone))).performTextInput(email)
        rule.onNode(hasSetTextAction() and hasText(text(R.string.password))).performTextInput("secret123")
        click(text(R.string.sign_in))
        waitForDescription(text(R.string.home))
    }

    private fun openFromProfile(row: Int) {
        rule.onNodeWithContentDescription(text(R.string.profile)).performClick()
        click(text(row))
    }

    private fun openStore() {
        openFromProfile(R.string.store_title)
        waitForText(text(R.string.store_choose_plan))
    }

    // Pays the first plan with Alipay; the new order's trade number once the dialog shows.
    private fun payFirstPlan(): String {
        rule.onAllNodesWithText(text(R.string.pay_alipay))[0].performScrollTo().performClick()
        waitForText(text(R.string.store_pay_dialog_title))
        // The user's newest order is the one just made or reopened.
        return PayStub.ordersOf(userId).last()
    }

    @Test
    fun subscriptionsShowPlanAndLeadToStore() {
        signIn()
        // The order is placed with the app's own session token, outside the UI, and then marked
        // paid.
        runBlocking { PayApiClient().createOrder(model().uiState.value.token!!, 1, PayType.Alipay) }
        PayStub.markPaid(PayStub.ordersOf(userId).single())
        // refreshAccount pulls the new 30 days into uiState; both the days and the class date must
        // arrive before the page is opened.
        model().refreshAccount()
        waitFor { model().uiState.value.let { it.summary?.days == 30 && it.userInfo?.classDateEpochMillis != null } }
        openFromProfile(R.string.subscription)
        waitForText(text(R.string.expiry_date))
        val expiry = model().uiState.value.userInfo!!.classDateEpochMillis!!
        // Expiry shows as yyyy-MM-dd in the default locale, computed here from the same epoch
        // millis.
        rule.onNodeWithText(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(expiry))).assertExists()
        rule.onNodeWithText(text(R.string.days_left, 30)).assertExists()
        rule.onNodeWithText("2").assertExists()
        click(text(R.string.other_plans))
        waitForText(text(R.string.store_choose_plan))
    }

    @Test
    fun storeOrderOpensCashierLocksWaitsUnpaidThenActivatesPaid() {
        signIn()
        openStore()
        val order = payFirstPlan()
        val cashier = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, cashier.action)
        // The cashier opens as ACTION_VIEW on a checkout URL that carries the trade number.
        assertTrue(cashier.dataString!!.startsWith("https://checkout.example/") && order in cashier.dataString!!)
        // The pending order locks further orders.
        rule.onAllNodesWithText(text(R.string.pay_alipay)).assertAll(isNotEnabled())
        inDialog(text(R.string.store_pay_done)).performClick()
        // Confirming while the order is unpaid ends in the wait-timeout message, and the store
        // keeps the order as pending.
        waitForText(text(R.string.store_wait_timeout))
        assertEquals(order, store().state.value.pendingTradeNo)
        // Paying the plan again reopens the same pending order; marked paid, it activates on confirm.
        assertEquals(order, payFirstPlan())
        PayStub.markPaid(order)
        inDialog(text(R.string.store_pay_done)).performClick()
        waitForText(text(R.string.store_activated))
        // Activation adds at least 30 days to the account summary.
        waitFor { (model().uiState.value.summary?.days ?: 0) >= 30 }
        // Index 0 is used because the days-left text can appear more than once.
        rule.onAllNodesWithText(text(R.string.days_left, 30))[0].assertExists()
    }

    @Test
    fun payDialogCloseKeepsOrderAndUnlocks() {
        signIn()
        openStore()
        val tradeNo = payFirstPlan()
        inDialog(text(R.string.close)).performClick()
        gone(text(R.string.store_pay_dialog_title))
        // Closing the dialog unlocks ordering but keeps the trade number, so paying again can
        // reopen that order.
        assertFalse(store().state.value.locked)
        assertEquals(tradeNo, store().state.value.pendingTradeNo)
    }

    @Test
    fun manageDevicesListsStopsAndRefreshes() {
        signIn()
        AccountStub.addSession(email, "Old Tablet")
        openFromProfile(R.string.manage_devices)
        waitForText("Old Tablet")
        val stop = text(R.string.stop)
        // Stop buttons are taken to follow managedDevices order, so the device's list index picks
        // its button.
        val index = model().uiState.value.managedDevices.indexOfFirst { it.displayName == "Old Tablet" }
        rule.onAllNodesWithText(stop)[index].performClick()
        gone("Old Tablet")
        assertFalse("Old Tablet" in AccountStub.deviceNames(email))
        AccountStub.addSession(email, "New Laptop")
        // The refresh control is found as a clickable node that isn't Stop but sits beside a Stop
        // button.
        rule.onNode(hasClickAction() and !hasText(stop) and hasAnySibling(hasText(stop))).performClick()
        waitForText("New Laptop")
        // This device plus New Laptop makes two.
        assertEquals(2, model().uiState.value.managedDevices.size)
    }

    @Test
    fun supportChatSendsTextAndReceivesAgentReply() {
        signIn()
        rule.onNodeWithContentDescription(text(R.string.support_title)).performClick()
        waitForText(text(R.string.support_placeholder))
        rule.onNode(hasSetTextAction()).performTextInput("My tunnel drops")
        // The keyboard action sends the message.
        rule.onNode(hasSetTextAction()).performImeAction()
        waitForText("My tunnel drops")
        waitForDescription(text(R.string.support_sent))
        // The reply is sent only after SupportStub sees the user subscribed, so the client is
        // listening when it arrives.
        waitFor { SupportStub.subscribed(email) }
        SupportStub.agentReply(email, "Which node do you use?")
        waitForText("Which node do you use?")
        // The newest visible message must be marked as coming from the agent.
        assertTrue(ViewModelProvider(rule.activity)[SupportViewModel::class.java].state.value.visibleMessages.last().fromAgent)
    }

    @Test
    fun updateOfferedCanBePostponed() {
        waitForText(text(R.string.update_to_version, "9.9.9"))
        inDialog(text(R.string.update_later)).performClick()
        gone(text(R.string.update_available_title))
        // Postponing clears updatePlan.
        assertEquals(null, model().uiState.value.updatePlan)
    }

    @Test
    fun updateForcedDownloadsAndHandsApkToInstaller() {
        // Lets the app request package installs, so the download can end in an installer intent.
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        // FileProvider keeps its roots per JVM, Robolectric gives each test a new cache dir.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        waitForText(text(R.string.update_available_title))
        // A forced update offers no Later button.
        rule.onAllNodesWithText(text(R.string.update_later)).assertCountEquals(0)
        inDialog(text(R.string.update_now)).performClick()
        // The download is done when progress reaches 1 and downloading is cleared.
        waitFor { model().uiState.value.updateProgress == 1f && !model().uiState.value.updateDownloading }
        val install = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK file is named after the offered version, 9.9.9.
        assertTrue(install.data.toString().endsWith("agakoti-9.9.9.apk"))
        // Forced: the dialog stays.
        rule.onNodeWithText(text(R.string.update_available_title)).assertExists()
    }
}
