/*
 * Registers an account with name, email, password and code, then calls onSuccess only if the API
 * call returns without throwing.
 */
package com.caltevel.nezalab.agakoti

internal class RegisterTask(
    private val model: AgakotiViewModel,
    private val trimmedName: String,
    private val trimmedEmail: String,
    private val password: String,
    private val trimmedCode: String,
    private val onSuccess: () -> Unit
) {
    suspend fun run() {
        model.apiClient.register(trimmedName, trimmedEmail, password, trimmedCode)
        onSuccess()
    }
}
