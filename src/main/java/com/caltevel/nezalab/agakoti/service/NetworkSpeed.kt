/*
 * Holds preformatted download and upload rate text; Idle shows zero for both.
 */
package com.caltevel.nezalab.agakoti.service

data class NetworkSpeed(
    val downloadText: String,
    val uploadText: String
) {
    companion object {
        val Idle = NetworkSpeed(downloadText = "0.00 KB/s", uploadText = "0.00 KB/s")
    }
}
