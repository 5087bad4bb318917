/*
 * Exercises AgakotiViewModel against AccountStub served through StubServer, with Panel placed in
 * front of it for each test to count requests and, when asked, fail the node list. Tests build
 * view models on the Robolectric application, call their actions and poll uiState through until,
 * which idles the main looper between checks. signedIn seeds a fresh user, signs in with the
 * password and waits for three nodes, so later checks start from a session and node cache already
 * persisted for new view models to read.
 */
package com.caltevel.nezalab.agakoti

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltevel.nezalab.agakoti.data.local.NodeCacheStore
import com.caltevel.nezalab.agakoti.service.AppUpdater
import kotlinx.coroutines.runBlocking
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.AccountStub
import stubs.StubServer

@RunWith(AndroidJUnit4::class)
class AgakotiViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val host = "www.api-service.example"

    // Counts the panel's requests and, when asked, fails the node list with HTTP 500.
    private object Panel : Dispatcher() {
        @Volatile var requests = 0
        /**
         * Only requests whose encoded path is exactly /api/node fail; every other request still
         * reaches AccountStub. route resets it to false before each test.
         */
        @Volatile var failNodes = false
        override fun dispatch(request: RecordedRequest): MockResponse {
            requests++
            if (failNodes && request.url.encodedPath == "/api/node") return MockResponse.Builder().code(500).build()
            return AccountStub.dispatch(request)
        }
    }

    /**
     * Clears failNodes left over from an earlier test; unroute hands the host straight back to
     * AccountStub afterwards.
     */
    @Before fun route() = StubServer.route(host, Panel.also { it.failNodes = false })
    @After fun unroute() = StubServer.route(host, AccountStub)

    /**
     * Up to 1000 rounds with 10 ms sleeps, about 10 s, running posted main-thread work before each
     * check so view-model updates land; fails the test if done never holds.
     */
    private fun until(done: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /**
     * nanoTime keeps each call's email unique, so users seeded by earlier tests never clash with
     * it.
     */
    private fun newEmail() = "vm${System.nanoTime()}@example.test"

    private fun signedIn() =
        AgakotiViewModel(app).apply {
            updateEmail(newEmail().also { AccountStub.seedUser(it, "secret123") })
            updatePassword("secret123")
            login()
            // Waits for loggedIn, exactly three nodes and busy cleared, so callers start after
            // both sign-in and the first node load are done.
            until { uiState.value.loggedIn && uiState.value.nodes.size == 3 && !uiState.value.busy }
        }

    @Test
    fun passwordSignInLandsASessionThatANewViewModelRestores() {
        val vm = signedIn()
        // A new view model reads the stored session when it is built: by the first read of
        // uiState, restoring is already false and the token matches.
        val restored = AgakotiViewModel(app).uiState.value
        assertTrue(restored.loggedIn)
        assertFalse(restored.restoring)
        assertEquals(vm.uiState.value.token, restored.token)
    }

    @Test
    fun emptyFieldsAndShortCodeMakeNoRequest() {
        val vm = AgakotiViewModel(app)
        // Idles first so any request the new view model starts on construction is counted before
        // the snapshot.
        shadowOf(Looper.getMainLooper()).idle()
        val before = Panel.requests
        vm.login()
        assertEquals(app.getString(R.string.enter_email_and_password), vm.uiState.value.message)
        // Five digits with surrounding spaces are rejected with invalid_code before any request,
        // as the unchanged Panel count below confirms.
        vm.loginWithCode("ann@example.test", " 12345 ")
        assertEquals(app.getString(R.string.invalid_code), vm.uiState.value.message)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before, Panel.requests)
        assertFalse(vm.uiState.value.busy)
    }

    @Test
    fun refreshNodesFallsBackToAnExpiredCache() {
        val vm = signedIn()
        vm.refreshNodes()
        until { vm.uiState.value.message == app.getString(R.string.nodes_refreshed) }
        // The cache outlives its day, so a new view model starts without nodes; the refresh fails.
        app.getSharedPreferences("agakoti_node_cache", Context.MODE_PRIVATE).edit().putLong("timestamp", 1L).commit()
        // With the node list failing, the new view model's refresh reports HTTP 500, yet it still
        // ends with three nodes: these can only come from the expired cache read as a fallback.
        Panel.failNodes = true
        val restored = AgakotiViewModel(app)
        until { restored.uiState.value.nodes.size == 3 && !restored.uiState.value.busy }
        assertTrue(restored.uiState.value.message.orEmpty().startsWith("HTTP 500"))
    }

    @Test
    fun logoutClearsSessionAndCache() {
        val vm = signedIn()
        // Set before logout so the check below can show that logout keeps device settings.
        vm.setNaiveQuic(true)
        vm.logout()
        assertFalse(vm.uiState.value.loggedIn)
        // Settings stored on the device outlive the session.
        assertTrue(vm.uiState.value.naiveQuic)
        // ignoreTtl reads the cache regardless of age, so null means logout removed it, not that
        // it expired.
        assertNull(NodeCacheStore(app).load(ignoreTtl = true))
        // A new view model restores nothing, so the session was cleared from storage, not only
        // from this model's state.
        assertFalse(AgakotiViewModel(app).uiState.value.loggedIn)
    }

    @Test
    fun updateCheckOffersAPlanOnlyForANewerVersion() {
        try {
            // First with the offer the stub already holds, then with a version code one below the
            // build's: both return null, so only a higher code yields a plan.
            runBlocking { assertNull(AppUpdater(app).check()) }
            AccountStub.offerUpdate("3.4.0", BuildConfig.VERSION_CODE - 1)
            runBlocking { assertNull(AppUpdater(app).check()) }
            AccountStub.offerUpdate("3.6.0", BuildConfig.VERSION_CODE + 1, forced = true)
            val vm = AgakotiViewModel(app)
            vm.checkForUpdate()
            until { vm.uiState.value.updatePlan != null }
            assertEquals("3.6.0", vm.uiState.value.updatePlan!!.versionName)
            assertTrue(vm.uiState.value.updatePlan!!.forced)
        } finally {
            // In finally so later tests see an offer equal to the running build, with nothing
            // newer, even when an assertion here failed.
            AccountStub.offerUpdate(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
        }
    }
}
