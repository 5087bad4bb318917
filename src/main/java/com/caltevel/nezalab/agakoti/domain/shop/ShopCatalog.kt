/*
 * Turns JSON objects into plan, account, discount, order-ticket and order-state models, filling
 * defaults for absent fields. parseCatalogue runs parsePlan, parseAccount and parseDiscount over
 * sections of one object, while each order parser takes its own object. Unusable plans and
 * discounts come back as null, but an order ticket missing its trade number or an http(s) pay link
 * throws PayApiException. normalizeMoney and monthsFromDays are standalone helpers, and the object
 * keeps no state between calls.
 */
package com.caltevel.nezalab.agakoti.domain.shop

import com.caltevel.nezalab.agakoti.core.json.JsonObject
import com.caltevel.nezalab.agakoti.core.json.JsonValue
import com.caltevel.nezalab.agakoti.core.json.asArrayOrNull
import com.caltevel.nezalab.agakoti.core.json.asBooleanOrNull
import com.caltevel.nezalab.agakoti.core.json.asObjectOrNull
import com.caltevel.nezalab.agakoti.core.json.asStringOrNull
import com.caltevel.nezalab.agakoti.domain.model.OrderState
import com.caltevel.nezalab.agakoti.domain.model.OrderStatus
import com.caltevel.nezalab.agakoti.domain.model.OrderTicket
import com.caltevel.nezalab.agakoti.domain.model.PlanCatalogue
import com.caltevel.nezalab.agakoti.domain.model.ShopPlan
import com.caltevel.nezalab.agakoti.domain.model.StoreAccount
import com.caltevel.nezalab.agakoti.domain.model.StoreDiscount
import com.caltevel.nezalab.agakoti.domain.model.firstInt
import com.caltevel.nezalab.agakoti.domain.model.firstLong
import com.caltevel.nezalab.agakoti.domain.model.firstString

internal object ShopCatalog {

    fun parseCatalogue(data: JsonObject): PlanCatalogue {
        // A missing or non-array "plans" gives an empty list, and mapNotNull silently drops every
        // entry that parsePlan rejects.
        val plans = (data["plans"]?.asArrayOrNull()?.items ?: emptyList())
            .mapNotNull(::parsePlan)
        return PlanCatalogue(
            plans = plans,
            account = parseAccount(data["account"]),
            discount = parseDiscount(data["discount"]),
        )
    }

    fun parsePlan(raw: JsonValue): ShopPlan? {
        val node = raw.asObjectOrNull() ?: return null
        // Plans without a positive id are discarded, so an id of 0 or -3 yields null rather than a
        // plan.
        val id = node.firstInt("id")?.takeIf { it > 0 } ?: return null
        return ShopPlan(
            id = id,
            name = node.firstString("name").orEmpty(),
            price = node["price"]?.asStringOrNull() ?: "0",
            trafficGb = node.firstInt("traffic") ?: 0,
            days = node.firstInt("days") ?: 0,
            planClass = node.firstInt("class") ?: 0,
            devices = node.firstInt("devices")?.takeIf { it > 0 },
        )
    }

    /**
     * Never returns null: a missing or non-object account yields an all-default account with
     * userId 0 and money "0.00".
     */
    fun parseAccount(raw: JsonValue?): StoreAccount {
        val node = raw?.asObjectOrNull()
        return StoreAccount(
            userId = node?.firstInt("userid") ?: 0,
            email = node?.firstString("email").orEmpty(),
            money = node?.get("money")?.asStringOrNull() ?: "0.00",
            days = node?.firstInt("days") ?: 0,
            planClass = node?.firstInt("class") ?: 0,
            allowedDevices = node?.firstInt("allowed_devices") ?: 0,
        )
    }

    fun parseDiscount(raw: JsonValue?): StoreDiscount? {
        val node = raw?.asObjectOrNull() ?: return null
        // The percentage must read as a string that parses to a double; a value of "0", "-5" or
        // "abc" means no discount.
        val percentage = node["percentage"]?.asStringOrNull()?.toDoubleOrNull() ?: return null
        if (percentage <= 0.0) return null
        return StoreDiscount(
            name = node.firstString("name").orEmpty(),
            percentage = percentage,
            endDate = node.firstLong("end_date") ?: 0L,
        )
    }

    fun parseOrderTicket(data: JsonObject): OrderTicket {
        val cashierUrl = data.firstString("pay_url")
        val tradeNo = data.firstString("tradeno")
        if (cashierUrl == null || tradeNo == null) {
            throw PayApiException.badResponse("Order response is missing pay_url or tradeno")
        }
        if (!cashierUrl.startsWith("http://", ignoreCase = true) &&
            !cashierUrl.startsWith("https://", ignoreCase = true)
        ) {
            throw PayApiException.badResponse("Cashier URL must be http(s)")
        }
        return OrderTicket(
            tradeNo = tradeNo,
            amount = data["amount"]?.asStringOrNull() ?: "0.00",
            payUrl = cashierUrl,
            reused = data["reused"]?.asBooleanOrNull() == true,
        )
    }

    fun parseOrderState(data: JsonObject, fallbackTradeNo: String): OrderState {
        val label = data.firstString("order_status")
        return OrderState(
            tradeNo = data.firstString("tradeno") ?: fallbackTradeNo,
            status = OrderStatus.entries.firstOrNull { it.wireValue == label } ?: OrderStatus.Pending,
            amount = data["amount"]?.asStringOrNull() ?: "0.00",
            shopId = data.firstInt("shopid") ?: 0,
            paidAt = data.firstLong("paid_at") ?: 0L,
        )
    }

    /** Keeps only digits, '.' and '-' of a money string; null when nothing remains. */
    fun normalizeMoney(raw: String?): String? {
        // For example, "¥ 12.50" becomes "12.50", and "abc" becomes empty and so returns null.
        val filtered = raw.orEmpty().filter { it.isDigit() || it == '.' || it == '-' }.trim()
        return filtered.ifEmpty { null }
    }

    /**
     * Buckets a day count into months by thresholds, e.g. 180 days gives 6, 349 gives 6, 350 gives
     * 12 and 30 gives 1.
     */
    fun monthsFromDays(days: Int): Int = when {
        days >= 350 -> 12
        days >= 170 -> 6
        days >= 85 -> 3
        else -> 1
    }
}
