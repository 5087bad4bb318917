/*
 * Feeds parsed JSON objects to ShopCatalog's three parsers and checks the domain values they
 * build: the catalogue with its plans, account and discount, an order ticket, and an order state.
 * The obj helper casts the parse result, so a test fails with ClassCastException if its text is
 * not a JSON object.
 */
package com.caltevel.nezalab.agakoti.domain.shop

import com.caltevel.nezalab.agakoti.core.json.Json
import com.caltevel.nezalab.agakoti.core.json.JsonObject
import com.caltevel.nezalab.agakoti.domain.model.OrderStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ShopCatalogTest {

    private fun obj(text: String) = Json.parse(text) as JsonObject

    @Test
    fun catalogueKeepsValidPlansAndReadsAccount() {
        val cat = ShopCatalog.parseCatalogue(
            obj(
                """{"plans":[{"id":3,"name":"Year","price":"99.5","traffic":"120","days":365,"class":2,"devices":0},
                   {"id":0,"name":"zero"},{"name":"no id"},"junk"],
                   "account":{"userid":7,"email":"a@b.example","money":12.5,"days":4,"class":1,"allowed_devices":3},
                   "discount":{"name":"sale","percentage":"0"}}""",
            ),
        )
        // Only the first plan survives, because id 0, a missing id and the bare string "junk" are
        // all dropped; single() throws if any other count remains.
        val plan = cat.plans.single()
        assertEquals(3, plan.id)
        assertEquals("99.5", plan.price)
        // Traffic arrives as the string "120" and is read as the Int 120, while price stays the
        // text "99.5".
        assertEquals(120, plan.trafficGb)
        assertEquals(2, plan.planClass)
        // A zero device count reads as "no tier".
        assertNull(plan.devices)
        // The numeric money 12.5 becomes the string "12.5".
        assertEquals("12.5", cat.account.money)
        assertEquals(3, cat.account.allowedDevices)
        // A zero percentage is no discount.
        assertNull(cat.discount)
    }

    @Test
    fun orderTicketNeedsTradeNoAndHttpCashier() {
        val ticket = ShopCatalog.parseOrderTicket(obj("""{"tradeno":"T1","pay_url":"HTTPS://pay.example/x","amount":"9.90","reused":true}"""))
        // The scheme check ignores case, since HTTPS in capitals is accepted.
        assertEquals("HTTPS://pay.example/x", ticket.payUrl)
        assertEquals("9.90", ticket.amount)
        assertTrue(ticket.reused)
        // A missing tradeno and a pay_url with a non-HTTP scheme such as alipays both fail as
        // BAD_RESPONSE of kind Network.
        for (bad in listOf("""{"pay_url":"https://pay.example/x"}""", """{"tradeno":"T1","pay_url":"alipays://x"}""")) {
            val e = runCatching { ShopCatalog.parseOrderTicket(obj(bad)) }.exceptionOrNull() as PayApiException
            assertEquals("BAD_RESPONSE", e.code)
            assertEquals(PayApiException.Kind.Network, e.kind)
        }
    }

    @Test
    fun orderStateReadsStatusAndFallsBack() {
        val paid = ShopCatalog.parseOrderState(obj("""{"tradeno":"T2","order_status":"paid","shopid":4,"paid_at":1700000000}"""), "T9")
        assertEquals(OrderStatus.Paid, paid.status)
        assertEquals("T2", paid.tradeNo)
        assertEquals(4, paid.shopId)
        assertEquals(1700000000L, paid.paidAt)
        val unknown = ShopCatalog.parseOrderState(obj("""{"order_status":"refunded"}"""), "T9")
        // An unknown status such as refunded falls back to Pending, and with no tradeno the second
        // argument T9 is used.
        assertEquals(OrderStatus.Pending, unknown.status)
        assertEquals("T9", unknown.tradeNo)
    }
}
