/*
 * Four connection lifecycle states, including the connecting and disconnecting transitions.
 */
package com.caltevel.nezalab.agakoti

enum class AppConnectionState {
    Disconnected,
    Connecting,
    Connected,
    Disconnecting
}
