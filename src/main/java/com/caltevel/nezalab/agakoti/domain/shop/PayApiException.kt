/*
 * Carries a payment error code and a Kind; direct construction defaults to Api, while both factory
 * helpers produce the Network kind with fixed codes.
 */
package com.caltevel.nezalab.agakoti.domain.shop

class PayApiException(
    val code: String,
    message: String,
    val kind: Kind = Kind.Api,
) : RuntimeException(message) {

    enum class Kind { Api, Network }

    companion object {
        fun badResponse(message: String): PayApiException =
            PayApiException(code = "BAD_RESPONSE", message = message, kind = Kind.Network)

        fun network(message: String): PayApiException =
            PayApiException(code = "NETWORK_ERROR", message = message, kind = Kind.Network)
    }
}
