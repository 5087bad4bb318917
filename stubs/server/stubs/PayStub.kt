// Stands in for the pay API on api.paygate.example (/plans.php, /order.php, /order_status.php) that PayApiClient calls.
package stubs

import com.caltevel.nezalab.agakoti.core.json.Json
import java.net.URLDecoder
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Plans and orders of the billing side. Users are the account stand-in's, reached through
 * [accounts]. Every order stays unpaid until a test calls [markPaid]; nothing else pays one.
 */
object PayStub : Dispatcher() {

    /** What the pay side needs of the account stand-in's users. */
    interface Accounts {
        /** The user a session token belongs to, or null for an unknown token. */
        fun userForToken(token: String): PayUser?
        /** A paid order: adds [days] to the user's plan and sets its class. */
        fun addPlan(userId: Int, days: Int, planClass: Int)
    }

    data class PayUser(val userId: Int, val email: String, val days: Int, val planClass: Int, val allowedDevices: Int)

    class Plan(val id: Int, val name: String, val price: String, val trafficGb: Int, val days: Int, val planClass: Int, val devices: Int?)

    class Order(val tradeNo: String, val userId: Int, val plan: Plan, val payType: String, var paidAt: Long = 0L)

    lateinit var accounts: Accounts

    /** Its own catalogue: duration plans in two device tiers and one data pack (days 0). */
    val plans = listOf(
        Plan(1, "Monthly", "15.00", 100, 30, 1, 2),
        Plan(2, "Quarterly", "40.00", 300, 90, 1, 2),
        Plan(3, "Yearly", "150.00", 1200, 365, 1, 2),
        Plan(4, "Monthly Family", "25.00", 200, 30, 2, 5),
        Plan(5, "Yearly Family", "240.00", 2400, 365, 2, 5),
        Plan(6, "Data pack", "5.00", 50, 0, 0, null),
    )

    private val orders = LinkedHashMap<String, Order>()
    private var nextTradeNo = 1

    /** Test-only: the gateway reports [tradeNo] as paid; its plan lands on the user's account. */
    @Synchronized
    fun markPaid(tradeNo: String) {
        val order = orders.getValue(tradeNo)
        if (order.paidAt != 0L) return
        order.paidAt = System.currentTimeMillis() / 1000
        accounts.addPlan(order.userId, order.plan.days, order.plan.planClass)
    }

    /** Trade numbers of the user's orders, oldest first (tests find the one they pay this way). */
    @Synchronized
    fun ordersOf(userId: Int): List<String> = orders.values.filter { it.userId == userId }.map { it.tradeNo }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method != "POST") return error(405, "METHOD_NOT_ALLOWED", "POST only")
        val token = request.headers["Authorization"]?.removePrefix("Bearer")?.trim().orEmpty()
        if (token.isEmpty()) return error(401, "MISSING_TOKEN", "Missing access token")
        val user = accounts.userForToken(token) ?: return error(401, "INVALID_TOKEN", "Invalid access token")
        val form = parseForm(request.body?.utf8().orEmpty())
        return when (request.url.encodedPath) {
            "/plans.php" -> plans(user)
            "/order.php" -> order(user, form)
            "/order_status.php" -> status(user, form)
            else -> error(404, "NOT_FOUND", "No such endpoint")
        }
    }

    private fun plans(user: PayUser): MockResponse = success(
        mapOf(
            "plans" to plans.map {
                mapOf(
                    "id" to it.id, "name" to it.name, "price" to it.price, "traffic" to it.trafficGb,
                    "days" to it.days, "class" to it.planClass, "devices" to it.devices,
                )
            },
            "account" to mapOf(
                "userid" to user.userId, "email" to user.email, "money" to "0.00", "days" to user.days,
                "class" to user.planClass, "allowed_devices" to user.allowedDevices,
            ),
        ),
    )

    private fun order(user: PayUser, form: Map<String, String>): MockResponse {
        val plan = plans.firstOrNull { it.id.toString() == form["shopid"] }
            ?: return error(404, "SHOP_NOT_FOUND", "Unknown shop item")
        val payType = form["paytype"].orEmpty()
        if (payType != "alipay" && payType != "wxpay") return error(400, "UNSUPPORTED_PAYTYPE", "Unsupported pay type")
        // An unpaid order for the same plan and channel is handed out again instead of a new one.
        val open = orders.values.firstOrNull { it.userId == user.userId && it.plan == plan && it.payType == payType && it.paidAt == 0L }
        val order = open ?: Order("T%08d".format(nextTradeNo++), user.userId, plan, payType).also { orders[it.tradeNo] = it }
        val cashier = "https://checkout.example/epayapi.php".toHttpUrl().newBuilder()
            .addQueryParameter("WIDout_trade_no", order.tradeNo)
            .addQueryParameter("WIDsubject", plan.name)
            .addQueryParameter("WIDtotal_fee", plan.price)
            .addQueryParameter("type", payType)
            .addQueryParameter("userid", user.userId.toString())
            .addQueryParameter("packageid", plan.id.toString())
            .build()
        return success(mapOf("tradeno" to order.tradeNo, "pay_url" to cashier.toString(), "amount" to plan.price, "reused" to (open != null)))
    }

    private fun status(user: PayUser, form: Map<String, String>): MockResponse {
        val order = orders[form["tradeno"]]?.takeIf { it.userId == user.userId }
            ?: return error(404, "ORDER_NOT_FOUND", "Unknown order")
        return success(
            mapOf(
                "tradeno" to order.tradeNo,
                "order_status" to if (order.paidAt != 0L) "paid" else "pending",
                "amount" to order.plan.price,
                "shopid" to order.plan.id,
                "paid_at" to order.paidAt,
            ),
        )
    }

    private fun parseForm(body: String): Map<String, String> = body.split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun success(fields: Map<String, Any?>) = json(200, mapOf("status" to "success") + fields)

    private fun error(code: Int, errorCode: String, message: String) =
        json(code, mapOf("status" to "error", "code" to errorCode, "message" to message))

    private fun json(code: Int, body: Map<String, Any?>) = MockResponse.Builder()
        .code(code)
        .addHeader("Content-Type", "application/json")
        .body(Json.stringify(body))
        .build()
}
