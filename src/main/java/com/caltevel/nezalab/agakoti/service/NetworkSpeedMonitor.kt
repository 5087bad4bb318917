/*
 * Samples the device-wide received and transmitted byte totals from TrafficStats on a background
 * coroutine and publishes formatted rates through a StateFlow. start launches the sampling loop
 * and ignores calls while a loop is already active. stop cancels the loop and resets the published
 * value to Idle. Each tick divides the byte change since the previous sample by the measured
 * elapsed time.
 */
package com.caltevel.nezalab.agakoti.service

import android.net.TrafficStats
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class NetworkSpeedMonitor(private val intervalMs: Long = 2_000L) {
    private val _speed = MutableStateFlow(NetworkSpeed.Idle)
    val speed: StateFlow<NetworkSpeed> = _speed.asStateFlow()

    private var scope: CoroutineScope? = null
    private var job: Job? = null

    fun start() {
        if (job?.isActive == true) return
        val newScope = CoroutineScope(Dispatchers.Default)
        scope = newScope
        job = newScope.launch {
            // An unsupported counter reads as -1, so the baseline becomes 0. Later unsupported
            // reads reuse the previous value, which keeps the delta at 0.
            var lastRx = TrafficStats.getTotalRxBytes().takeIf { it != UNSUPPORTED.toLong() } ?: 0L
            var lastTx = TrafficStats.getTotalTxBytes().takeIf { it != UNSUPPORTED.toLong() } ?: 0L
            var lastAt = System.nanoTime()
            delay(intervalMs)
            while (true) {
                val rx = TrafficStats.getTotalRxBytes().takeIf { it != UNSUPPORTED.toLong() } ?: lastRx
                val tx = TrafficStats.getTotalTxBytes().takeIf { it != UNSUPPORTED.toLong() } ?: lastTx
                val now = System.nanoTime()
                val elapsedSeconds = (now - lastAt) / 1_000_000_000.0
                if (elapsedSeconds > 0) {
                    // A negative delta, such as after a counter reset, is clamped to 0. For
                    // example, 2,048,000 bytes over 2.0 s gives 1,024,000 B/s.
                    val downloadSpeed = (rx - lastRx).coerceAtLeast(0L) / elapsedSeconds
                    val uploadSpeed = (tx - lastTx).coerceAtLeast(0L) / elapsedSeconds
                    _speed.value = NetworkSpeed(
                        downloadText = format(downloadSpeed),
                        uploadText = format(uploadSpeed)
                    )
                }
                lastRx = rx
                lastTx = tx
                lastAt = now
                delay(intervalMs)
            }
        }
    }

    /**
     * Cancelling the scope as well as the job means the next start builds a fresh scope.
     */
    fun stop() {
        job?.cancel()
        scope?.cancel()
        job = null
        scope = null
        _speed.value = NetworkSpeed.Idle
    }

    private fun format(bytesPerSecond: Double): String {
        val normalized = bytesPerSecond.coerceAtLeast(0.0)
        // Output switches to MB/s at 1,048,576 B/s. 1,024,000 B/s stays below that and prints
        // "1000.00 KB/s".
        return if (normalized >= 1024 * 1024) {
            "%.2f MB/s".format(normalized / 1024.0 / 1024.0)
        } else {
            "%.2f KB/s".format(normalized / 1024.0)
        }
    }

    private companion object {
        const val UNSUPPORTED = -1
    }
}
