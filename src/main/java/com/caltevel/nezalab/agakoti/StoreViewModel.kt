package com.caltevel.nezalab.agakoti

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caltevel.nezalab.agakoti.data.api.PayApiClient
import com.caltevel.nezalab.agakoti.domain.model.OrderStatus
import com.caltevel.nezalab.agakoti.domain.model.PayType
import com.caltevel.nezalab.agakoti.domain.model.ShopPlan
import com.caltevel.nezalab.agakoti.domain.shop.PayApiException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Item shop: loads the plan catalogue, creates orders for the hosted cashier
 * and checks the pending order once the user reports the payment as done.
 */
class StoreViewModel(application: Application) : AndroidViewModel(application) {

    private companion object {
        val PAY_ERROR_STRINGS = mapOf(
            "MISSING_TOKEN" to R.string.pay_err_auth,
            "INVALID_TOKEN" to R.string.pay_err_auth,
            "UNAUTHORIZED" to R.string.pay_err_auth,
            "SHOP_NOT_FOUND" to R.string.pay_err_shop_not_found,
            "SHOP_PRICE_INVALID" to R.string.pay_err_shop_invalid,
            "SHOP_CONTENT_INVALID" to R.string.pay_err_shop_invalid,
            "ORDER_NOT_FOUND" to R.string.pay_err_order_not_found,
            "ORDER_TOO_FREQUENT" to R.string.pay_err_too_frequent,
            "UNSUPPORTED_PAYTYPE" to R.string.pay_err_paytype,
            "METHOD_NOT_ALLOWED" to R.string.pay_err_server,
            "SERVER_ERROR" to R.string.pay_err_server,
            "BAD_RESPONSE" to R.string.pay_err_network,
            "NETWORK_ERROR" to R.string.pay_err_network,
        )
    }

    private val payApi = PayApiClient()
    private var token: String? = null

    private val _state = MutableStateFlow(StoreUiState())
    val state: StateFlow<StoreUiState> = _state.asStateFlow()

    /**
     * One buffered slot lets tryEmit succeed without suspending even with no collector.
     */
    private val _purchaseLanded = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val purchaseLanded: SharedFlow<Unit> = _purchaseLanded.asSharedFlow()

    /** Hosted cashier URL of a freshly created order, to be opened by the UI. */
    private val _openCashier = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val openCashier: SharedFlow<String> = _openCashier.asSharedFlow()

    fun setToken(value: String?) {
        val next = value?.trim()?.takeIf { it.isNotEmpty() }
        // Blank or padded tokens are normalised first, so "  abc " and "abc" count as the same
        // token and cause no reset.
        if (next == token) return
        token = next
        // Signing out clears the whole state, including any pending order and catalogue.
        if (next == null) _state.value = StoreUiState()
    }

    fun load(force: Boolean = false) {
        val t = token ?: return
        // A load already in flight wins; a forced reload during it is dropped, not queued.
        if (_state.value.loading) return
        // Without force, a catalogue that is already loaded is never fetched again.
        if (!force && _state.value.catalogue != null) return
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching { payApi.fetchCatalogue(t) }
                .onSuccess { cat ->
                    _state.update { it.copy(loading = false, catalogue = cat, error = null) }
                }
                .onFailure { e ->
                    _state.update { it.copy(loading = false, error = e.errorText(R.string.store_load_failed)) }
                }
        }
    }

    fun refresh() {
        // Listeners are told before the reload starts, not after it succeeds.
        _purchaseLanded.tryEmit(Unit)
        load(force = true)
    }

    fun payOnline(plan: ShopPlan, type: PayType) {
        val t = token ?: return
        // While an order is pending, new orders are ignored until the user confirms payment or
        // dismisses the dialog.
        if (_state.value.locked) return
        _state.update { it.copy(busyShopId = plan.id, error = null, notice = null) }
        viewModelScope.launch {
            runCatching {
                payApi.createOrder(t, plan.id, type)
            }.onSuccess { order ->
                _openCashier.tryEmit(order.payUrl)
                // The pay dialog and trade number are set only after the cashier URL is emitted;
                // with one buffer slot, an emission nobody collects in time is dropped. busyShopId
                // stays set, so the order keeps the store locked until confirm or dismiss.
                _state.update { it.copy(payDialog = true, pendingTradeNo = order.tradeNo) }
            }.onFailure { e ->
                _state.update { it.copy(busyShopId = null, error = e.errorText(R.string.store_order_failed)) }
            }
        }
    }

    /**
     * The user reports the payment as done: checks the pending order, if any,
     * then reloads the catalogue and shows a notice matching the order status.
     */
    fun confirmPaid() {
        val t = token ?: return
        val tradeNo = _state.value.pendingTradeNo
        // The lock is released before the check, so a new order can be started while the status is
        // still loading.
        _state.update { it.copy(busyShopId = null, payDialog = false, loading = true, error = null, notice = null) }
        viewModelScope.launch {
            // Null means there was no pending order to check, and it selects the plain "refreshed"
            // notice.
            val paid: Boolean? = if (tradeNo == null) {
                null
            } else {
                runCatching { payApi.fetchOrderState(t, tradeNo).status == OrderStatus.Paid }
                    .getOrElse { e ->
                        _state.update { it.copy(loading = false, error = e.errorText(R.string.store_load_failed)) }
                        // If the status check fails, the catalogue is not reloaded and no notice
                        // is shown; pendingTradeNo stays, so a later call checks the same order
                        // again.
                        return@launch
                    }
            }
            // A failed catalogue reload is swallowed here: the old catalogue is kept below and the
            // status notice is still shown.
            val catalogue = runCatching { payApi.fetchCatalogue(t) }.getOrNull()
            _purchaseLanded.tryEmit(Unit)
            _state.update {
                it.copy(
                    loading = false,
                    catalogue = catalogue ?: it.catalogue,
                    pendingTradeNo = if (paid == true) null else it.pendingTradeNo,
                    notice = string(
                        when (paid) {
                            true -> R.string.store_activated
                            // The order exists but is not paid yet; its trade number is kept for
                            // the next confirmation.
                            false -> R.string.store_wait_timeout
                            null -> R.string.store_refreshed
                        }
                    ),
                )
            }
        }
    }

    /** The UI has taken the cashier URL to open it; nothing of it stays for a later collector. */
    fun consumeCashier() {
        _openCashier.resetReplayCache()
    }

    /** The cashier page could not be opened: report it as a failed order. */
    fun onCashierOpenFailed() {
        _state.update { it.copy(error = string(R.string.store_order_failed)) }
    }

    /** Closes the pay dialog and releases the lock. */
    fun dismissPayDialog() {
        _state.update { it.copy(busyShopId = null, payDialog = false) }
    }

    private fun Throwable.errorText(fallback: Int): String {
        // Anything other than PayApiException shows its own message, and the fallback string only
        // when that message is null.
        val apiError = this as? PayApiException ?: return message ?: string(fallback)
        // A known server code wins over the exception message; unknown codes fall through to the
        // message, then to the fallback.
        PAY_ERROR_STRINGS[apiError.code]?.let { return string(it) }
        return apiError.message ?: string(fallback)
    }

    private fun string(resId: Int): String = getApplication<Application>().getString(resId)
}
