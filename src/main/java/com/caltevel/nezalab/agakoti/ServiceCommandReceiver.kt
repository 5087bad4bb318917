/*
 * Turns a VPN service's ResultReceiver callback into the Boolean result of a suspended coroutine.
 * When a command does not succeed, the service's error text is logged under the action name.
 */
package com.caltevel.nezalab.agakoti

import agakoti.platform.AgakotiVpnService
import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class ServiceCommandReceiver(
    private val continuation: CancellableContinuation<Boolean>,
    private val model: AgakotiViewModel,
    private val action: String,
    handler: Handler
) : ResultReceiver(handler) {
    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        // RESULT_OK carrying STATUS_OK signals success.
        val ok = resultCode == Activity.RESULT_OK && resultData?.getString(AgakotiVpnService.EXTRA_STATUS) == AgakotiVpnService.STATUS_OK
        // A failure with no bundle, or with a blank error message, writes nothing to the log.
        if (!ok && resultData != null) {
            val err = resultData.getString(AgakotiVpnService.EXTRA_ERROR_MESSAGE)?.takeIf { it.isNotBlank() }
            if (err != null) {
                model.appendVpnLog("$action failed: $err")
            }
        }
        // Skips resuming once the continuation is cancelled or already completed, because a second
        // resume would throw.
        if (continuation.isActive) {
            continuation.resume(ok)
        }
    }
}
