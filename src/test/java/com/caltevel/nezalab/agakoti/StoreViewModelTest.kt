/*
 * Drives StoreViewModel against the account and payment stubs. signedIn seeds a user, hands the
 * view model a session token from AccountStub.addSession, collects openCashier into cashierUrls,
 * then loads and waits for the catalogue. The collecting scope is cancelled after each test.
 */
package com.caltevel.nezalab.agakoti

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltevel.nezalab.agakoti.domain.model.PayType
import com.caltevel.nezalab.agakoti.domain.model.ShopPlan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.AccountStub
import stubs.PayStub

@RunWith(AndroidJUnit4::class)
class StoreViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val vm = StoreViewModel(app)
    /**
     * Unconfined starts the collector on the calling thread at once, so collection is already
     * running when load is called.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    private val cashierUrls = mutableListOf<String>()
    private var userId = 0

    @After
    fun stop() = scope.cancel()

    private fun until(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out; state=${vm.state.value}")
    }

    private fun signedIn(): StoreViewModel {
        val email = "store${System.nanoTime()}@example.test"
        userId = AccountStub.seedUser(email, "secret123")
        vm.setToken(AccountStub.addSession(email, "Pixel"))
        scope.launch { vm.openCashier.collect { cashierUrls += it } }
        vm.load()
        until { vm.state.value.catalogue != null }
        return vm
    }

    @Test
    fun catalogueLoadsWithTheUsersAccount() {
        val cat = signedIn().state.value.catalogue!!
        assertEquals(PayStub.plans.map { it.id }, cat.plans.map { it.id })
        assertEquals(userId, cat.account.userId)
        // A newly seeded user has bought nothing, so the account reports zero days.
        assertEquals(0, cat.account.days)
    }

    @Test
    fun serverCodeMapsToItsErrorText() {
        // Shop id 999 is not among the stub's plans; the server's not-found code maps to
        // pay_err_shop_not_found, busyShopId is cleared and no cashier URL is opened.
        signedIn().payOnline(ShopPlan(999, "gone", "1.00", 1, 30, 1, 1), PayType.Alipay)
        until { vm.state.value.error != null }
        assertEquals(app.getString(R.string.pay_err_shop_not_found), vm.state.value.error)
        assertNull(vm.state.value.busyShopId)
        assertTrue(cashierUrls.isEmpty())
    }

    @Test
    fun missingTokenMakesNoRequest() {
        vm.setToken("   ")
        vm.load()
        vm.payOnline(ShopPlan(1, "Monthly", "15.00", 100, 30, 1, 2), PayType.Alipay)
        vm.confirmPaid()
        // A condition that always holds still idles the main looper once, so work the calls above
        // posted has run before the comparison.
        until { true }
        // A blank token turns every action into a no-op: the state equals a fresh StoreUiState.
        assertEquals(StoreUiState(), vm.state.value)
    }
}
