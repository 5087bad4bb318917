package com.caltevel.nezalab.agakoti.data.api

import com.caltevel.nezalab.agakoti.core.json.Json
import com.caltevel.nezalab.agakoti.core.json.JsonObject
import com.caltevel.nezalab.agakoti.core.json.asObjectOrNull
import com.caltevel.nezalab.agakoti.core.json.asStringOrNull
import com.caltevel.nezalab.agakoti.domain.model.OrderState
import com.caltevel.nezalab.agakoti.domain.model.OrderTicket
import com.caltevel.nezalab.agakoti.domain.model.PayType
import com.caltevel.nezalab.agakoti.domain.model.PlanCatalogue
import com.caltevel.nezalab.agakoti.domain.model.firstInt
import com.caltevel.nezalab.agakoti.domain.shop.PayApiException
import com.caltevel.nezalab.agakoti.domain.shop.ShopCatalog
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Payment-provider REST client for `POST /plans.php`, `POST /order.php` and
 * `POST /order_status.php`.
 *
 * Requests are form-encoded with bearer-token auth; replies use a `{status,code,message}`
 * JSON envelope. Network I/O runs on [Dispatchers.IO], and failures surface as
 * [PayApiException].
 */
class PayApiClient(
    private val baseUrl: String = PAY_API_BASE_URL,
    private val client: OkHttpClient = defaultClient(),
) {
    /** Fetch the plan catalogue. */
    suspend fun fetchCatalogue(accessToken: String): PlanCatalogue =
        ShopCatalog.parseCatalogue(post("/plans.php", accessToken))

    /**
     * Read the account class from the `account` block of `plans.php`.
     * Null when `account` is absent or has no recognised class.
     */
    suspend fun fetchAccountClass(accessToken: String): Int? =
        post("/plans.php", accessToken)["account"]?.asObjectOrNull()?.firstInt("class")

    /** Create a payment order for a shop item and payment method. */
    suspend fun createOrder(accessToken: String, shopId: Int, type: PayType): OrderTicket =
        ShopCatalog.parseOrderTicket(
            post("/order.php", accessToken, mapOf("shopid" to shopId.toString(), "paytype" to type.wireValue)),
        )

    /** Fetch a single order's current status. */
    suspend fun fetchOrderState(accessToken: String, tradeNo: String): OrderState =
        ShopCatalog.parseOrderState(post("/order_status.php", accessToken, mapOf("tradeno" to tradeNo)), tradeNo)

    /**
     * POST a form body to [path] and return the parsed envelope object.
     *
     * Throws [PayApiException]: `MISSING_TOKEN` without a token, a network error on a transport
     * failure, a bad-response error for a non-JSON or envelope-less body, and otherwise the
     * server's own `code`/`message`.
     */
    private suspend fun post(
        path: String,
        accessToken: String,
        params: Map<String, String> = emptyMap(),
    ): JsonObject {
        // Surrounding whitespace is stripped, so a whitespace-only token is rejected before any
        // request is made.
        val token = accessToken.trim()
        if (token.isBlank()) throw PayApiException(code = "MISSING_TOKEN", message = "Missing access token")

        // With no params this builds an empty form body, so every call is still a POST.
        val body = FormBody.Builder().apply {
            params.forEach { (key, value) -> add(key, value) }
        }.build()
        val request = Request.Builder()
            .url("${baseUrl.trimEnd('/')}$path")
            .post(body)
            .header("Authorization", "Bearer $token")
            .build()

        val raw = withContext(Dispatchers.IO) {
            try {
                // The HTTP status code is never checked: a 4xx or 5xx reply is judged only by its
                // JSON envelope, and `use` closes the response after the body is read.
                client.newCall(request).execute().use { it.body.string() }
            } catch (ex: IOException) {
                // Only IOException becomes a network error; when the exception has no message, the
                // class name is used so the error text is never empty.
                throw PayApiException.network(ex.message ?: ex::class.java.simpleName)
            }
        }

        // A body that is not JSON, or JSON that is not an object, yields null here instead of
        // throwing, so it falls into the bad-response branch below.
        val root = runCatching { Json.parse(raw).asObjectOrNull() }.getOrNull()
        val status = root?.get("status")?.asStringOrNull()
        // Only "success" and "error" count as an envelope; a missing or other status is treated as
        // a malformed reply rather than a server error.
        if (root == null || (status != "success" && status != "error")) {
            throw PayApiException.badResponse("Unexpected payment API response")
        }
        // Here status is "error"; missing code or message fields fall back to generic values so
        // callers always get both.
        if (status != "success") {
            throw PayApiException(
                code = root["code"]?.asStringOrNull() ?: "SERVER_ERROR",
                message = root["message"]?.asStringOrNull() ?: "Request failed",
            )
        }
        return root
    }

    companion object {
        /** Default pay-gateway origin. */
        const val PAY_API_BASE_URL = "https://api.paygate.example"

        /**
         * Connect fails after 12 s, reads and writes after 20 s; hitting these timeouts surfaces
         * as an IOException, which becomes a network error.
         */
        private fun defaultClient() = OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()
    }
}
