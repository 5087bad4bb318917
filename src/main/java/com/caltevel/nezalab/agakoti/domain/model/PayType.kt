/*
 * Lists payment channels, each paired with its lowercase wire string.
 */
package com.caltevel.nezalab.agakoti.domain.model

/** The payment channel. */
enum class PayType(val wireValue: String) {
    Alipay("alipay"),
    WxPay("wxpay"),
    ;
}
