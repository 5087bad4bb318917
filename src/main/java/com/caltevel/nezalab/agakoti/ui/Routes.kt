/*
 * Groups the app's screen route keys as compile-time string constants, so callers share one
 * spelling per destination.
 */
package com.caltevel.nezalab.agakoti.ui

object Routes {
    const val Main = "main"
    const val Store = "store"
    const val Preferences = "preferences"
    const val Notifications = "notifications"
    const val Support = "support"
    const val Subscriptions = "subscriptions"
    const val ManageDevices = "manage_devices"
}
