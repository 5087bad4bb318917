/*
 * Tests connecting through AgakotiViewModel with AgakotiVpnService run by hand: Robolectric
 * records started-service intents, and until delivers each to a service instance through
 * onStartCommand while logging the action's last segment in sent. consentGiven makes
 * VpnService.prepare report consent as already given, so requestConnect never needs its consent
 * callback. connected signs in a new user, pays an order through PayApiClient and PayStub,
 * refreshes the account until Active and connects, giving each test a live tunnel.
 */
package com.caltevel.nezalab.agakoti

import agakoti.platform.AgakotiVpnService
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltevel.nezalab.agakoti.data.api.PayApiClient
import com.caltevel.nezalab.agakoti.domain.model.AccountStatus
import com.caltevel.nezalab.agakoti.domain.model.PayType
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubs.AccountStub
import stubs.PayStub

@RunWith(AndroidJUnit4::class)
class VpnConnectTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Created on first use and then shared, so one instance receives every intent delivered by
     * until's default target within a test.
     */
    private val service by lazy { newService() }
    private val sent = mutableListOf<String>()
    /**
     * Kept only so a timeout message can show the connection state, node name and logs of the
     * model under test.
     */
    private var model: AgakotiViewModel? = null

    @Before
    fun consentGiven() = ShadowVpnService.setPrepareResult(null)

    private fun newService() = Robolectric.buildService(AgakotiVpnService::class.java).create().get()

    // The host's part: every started-service intent goes to [target] (null: recorded only).
    private fun until(target: AgakotiVpnService? = service, done: () -> Boolean) {
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedService?.let {
                sent += it.action.orEmpty().substringAfterLast('.')
                // The start id passed is the number of intents delivered so far in this test.
                target?.onStartCommand(it, 0, sent.size)
            }
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out; sent=$sent " + model?.uiState?.value?.let { "${it.connectionState} ${it.activeNodeName} ${it.vpnLogs}" })
    }

    // A paid user, signed in and connected.
    private fun connected(): AgakotiViewModel {
        val email = "vpn${System.nanoTime()}@example.test"
        val userId = AccountStub.seedUser(email, "secret123")
        val vm = AgakotiViewModel(app).also { model = it }
        vm.updateEmail(email)
        vm.updatePassword("secret123")
        vm.login()
        until { vm.uiState.value.loggedIn && vm.uiState.value.nodes.size >= 3 }
        // An order for plan 1 under the user's token; marking the user's last order paid makes the
        // account Active once refreshAccount fetches it.
        runBlocking { PayApiClient().createOrder(vm.uiState.value.token!!, 1, PayType.Alipay) }
        PayStub.markPaid(PayStub.ordersOf(userId).last())
        vm.refreshAccount()
        until { vm.uiState.value.accountStatus == AccountStatus.Active }
        // Asking for consent fails the test, since consentGiven already granted it.
        vm.requestConnect { fail("consent asked again") }
        until { vm.uiState.value.connectionState == AppConnectionState.Connected }
        return vm
    }

    @Test
    fun connectWithoutNodesGivesItsMessage() {
        val vm = AgakotiViewModel(app)
        vm.requestConnect { fail("consent asked") }
        until { vm.uiState.value.message != null }
        assertEquals(app.getString(R.string.no_node_available_refresh_first), vm.uiState.value.message)
        // With no nodes the view model stops at its message and never sends START_VPN.
        assertTrue("START_VPN" !in sent)
    }

    @Test
    fun selectingNodeWhileConnectedSwitchesOutboundAndRefusalReloads() {
        val vm = connected()
        val nodes = vm.uiState.value.nodes
        vm.selectNode(nodes[1])
        until { vm.uiState.value.activeNodeName == nodes[1].name && !vm.uiState.value.nodeSelectionBusy }
        assertTrue("SELECT_OUTBOUND" in sent)
        // The running service switched outbound itself, so no reload was sent.
        assertTrue("RELOAD_VPN" !in sent)

        // A service instance that holds no tunnel refuses the switch: the view model reloads.
        vm.selectNode(nodes[2])
        // Delivers to a new instance with no tunnel until the second SELECT_OUTBOUND reaches it;
        // that instance refuses the switch.
        until(target = newService()) { sent.count { it == "SELECT_OUTBOUND" } == 2 }
        // Back on the connected instance, the reload the view model sends lands and the active
        // name follows the chosen node.
        until { "RELOAD_VPN" in sent && vm.uiState.value.activeNodeName == nodes[2].name }
        assertEquals(nodes[2].id, vm.uiState.value.selectedNodeId)
        assertEquals(AppConnectionState.Connected, vm.uiState.value.connectionState)
    }

    @Test
    fun urlTestLatenciesLandAndZeroKeepsOldValueUntilGraceEnds() {
        val vm = connected()
        vm.refreshNodes(forceAutoSelection = true)
        // One snapshot from the test the engine runs at start, one answering URL_TEST.
        until { shadowOf(app).broadcastIntents.count { it.hasExtra("latency_snapshot") && it.getStringExtra("status") == null } >= 2 }
        assertTrue("URL_TEST" in sent && vm.uiState.value.nodes.all { (vm.uiState.value.latencyByNodeId[it.id] ?: 0) > 0 })
        val node = vm.uiState.value.nodes[0]
        val measured = vm.uiState.value.latencyByNodeId[node.id]

        // A failed test reports 0 for the node.
        fun zero() = app.sendBroadcast(
            Intent("com.caltevel.nezalab.agakoti.action.VPN_STATUS").setPackage(app.packageName)
                .putExtra("latency_snapshot", "${node.id}\t0"),
        )
        zero()
        shadowOf(Looper.getMainLooper()).idle()
        // A zero right after a real measurement keeps the earlier value while the grace period
        // lasts.
        assertEquals(measured, vm.uiState.value.latencyByNodeId[node.id])
        // The view model reads the wall clock, which Robolectric does not move for app classes.
        Thread.sleep(30_000)
        // After 30 s of real time the grace has ended, so the next zero removes the node's entry
        // entirely.
        zero()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(vm.uiState.value.latencyByNodeId[node.id])
    }

    @Test
    fun serviceRefusesUnreadableConfigWithErrorBroadcast() {
        val config = File(app.filesDir, "broken.json").apply { writeText("{ not json") }
        // Calls the service directly, without until, with a config path whose content is not JSON.
        service.onStartCommand(
            Intent(app, AgakotiVpnService::class.java).setAction("com.caltevel.nezalab.agakoti.action.START_VPN")
                .putExtra("config_path", config.absolutePath).putExtra("node_name", "Tokyo 01"),
            0, 1,
        )
        val status = shadowOf(app).broadcastIntents.last { it.action == "com.caltevel.nezalab.agakoti.action.VPN_STATUS" }
        assertEquals("error", status.getStringExtra("status"))
        assertTrue(status.getStringExtra("error").orEmpty().isNotBlank())
        // Besides the error broadcast, the service stops itself instead of staying started.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
