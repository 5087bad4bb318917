package com.caltevel.nezalab.agakoti.data.api

/** A raw HTTP reply: the body string and its status code. */
private data class RawResponse(val body: String, val statusCode: Int)
