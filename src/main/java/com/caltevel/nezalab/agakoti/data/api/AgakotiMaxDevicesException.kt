/*
 * An unchecked exception that carries a MaxDevicesState and reuses its message.
 */
package com.caltevel.nezalab.agakoti.data.api

import com.caltevel.nezalab.agakoti.domain.model.MaxDevicesState

class AgakotiMaxDevicesException(val state: MaxDevicesState) : RuntimeException(state.message)
