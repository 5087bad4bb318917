/*
 * An unchecked exception with a message and an optional cause that defaults to null.
 */
package com.caltevel.nezalab.agakoti.data.api

class AgakotiTransportException(
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
