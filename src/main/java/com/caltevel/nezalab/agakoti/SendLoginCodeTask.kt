/*
 * Asks the API to send a login code, then runs onSuccess if no exception occurs.
 */
package com.caltevel.nezalab.agakoti

internal class SendLoginCodeTask(
    private val model: AgakotiViewModel,
    private val trimmed: String,
    private val onSuccess: () -> Unit
) {
    suspend fun run() {
        model.apiClient.sendLoginCode(trimmed)
        onSuccess()
    }
}
