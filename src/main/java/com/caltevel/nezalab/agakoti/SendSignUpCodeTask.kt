/*
 * Requests a sign-up code through the API client, then calls onSuccess only if that call returns
 * normally.
 */
package com.caltevel.nezalab.agakoti

internal class SendSignUpCodeTask(
    private val model: AgakotiViewModel,
    private val trimmed: String,
    private val onSuccess: () -> Unit
) {
    suspend fun run() {
        model.apiClient.sendSignUpCode(trimmed)
        onSuccess()
    }
}
