package com.caltevel.nezalab.agakoti.data.api

/** A raw HTTP reply: the body string and its status code. */
internal data class RawResponse(val body: String, val statusCode: Int)
