/*
 * Measures how long a TCP connect to a host and port takes, in milliseconds. It returns null for a
 * blank host, an out-of-range port, a timeout or any connection error.
 */
package com.caltevel.nezalab.agakoti.service

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class LatencyTester(private val timeoutMs: Int = 3000) {
    suspend fun test(host: String, port: Int): Int? {
        if (host.isBlank() || port !in 1..65535) return null
        return withContext(Dispatchers.IO) {
            withTimeoutOrNull(timeoutMs.toLong()) {
                runCatching {
                    val socket = Socket()
                    val started = System.nanoTime()
                    socket.connect(InetSocketAddress(host, port), timeoutMs)
                    // The elapsed time is truncated to whole milliseconds, with a floor of 1, so a
                    // 0.4 ms local connect reports 1 and never 0.
                    val latency = ((System.nanoTime() - started) / 1_000_000L).toInt().coerceAtLeast(1)
                    runCatching { socket.close() }
                    latency
                }.getOrNull()
            }
        }
    }
}
