package com.caltevel.nezalab.agakoti.core.json

/**
 * Thrown by [Json.parse] for text that is not valid JSON; the message names the offset.
 */
class JsonParseException(message: String) : IllegalArgumentException(message)
