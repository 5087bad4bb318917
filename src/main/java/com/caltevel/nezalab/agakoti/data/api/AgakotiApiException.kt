/*
 * An unchecked exception that carries only a message, with no cause.
 */
package com.caltevel.nezalab.agakoti.data.api

class AgakotiApiException(message: String) : RuntimeException(message)
