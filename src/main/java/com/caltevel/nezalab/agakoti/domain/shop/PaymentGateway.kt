/*
 * Builds the six form fields for buying a plan and encodes any field map into a UTF-8
 * form-urlencoded body. formFields output can be passed to encodeForm, which joins pairs in map
 * order, and the object keeps no state between calls.
 */
package com.caltevel.nezalab.agakoti.domain.shop

import com.caltevel.nezalab.agakoti.domain.model.PayType
import com.caltevel.nezalab.agakoti.domain.model.ShopPlan
import java.net.URLEncoder

object PaymentGateway {
    const val URL: String = "https://checkout.example/epayapi.php"

    /** The form fields the gateway expects for buying [plan]. */
    fun formFields(userId: Int, plan: ShopPlan, type: PayType, tradeNo: String): Map<String, String> = mapOf(
        "WIDout_trade_no" to tradeNo,
        "WIDsubject" to plan.name,
        "WIDtotal_fee" to plan.price,
        "type" to type.wireValue,
        "userid" to userId.toString(),
        "packageid" to plan.id.toString(),
    )

    /** Encodes [fields] as an `application/x-www-form-urlencoded` UTF-8 body. */
    fun encodeForm(fields: Map<String, String>): ByteArray =
        fields.entries.joinToString("&") { (k, v) -> "${formEncode(k)}=${formEncode(v)}" }
            .toByteArray(Charsets.UTF_8)

    /**
     * Keys and values both pass through here, so "a b" becomes "a+b" and "&" becomes "%26".
     */
    private fun formEncode(s: String): String = URLEncoder.encode(s, Charsets.UTF_8.name())
}
