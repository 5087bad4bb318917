/*
 * The four delivery states a SupportMessage can carry; its deliveryStatus field may also be null.
 */
package com.caltevel.nezalab.agakoti.domain.support

enum class SupportDeliveryStatus {
    Sending,
    Sent,
    Read,
    Failed,
}
