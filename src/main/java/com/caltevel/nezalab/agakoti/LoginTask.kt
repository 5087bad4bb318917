/*
 * Performs an email-and-password login through the model's API client, then passes the result back
 * to the model.
 */
package com.caltevel.nezalab.agakoti

internal class LoginTask(
    private val model: AgakotiViewModel,
    private val email: String,
    private val password: String
) {
    suspend fun run() {
        val result = model.apiClient.login(
            email = email,
            password = password,
            devicePayload = model.devicePayloadFactory.create(email)
        )
        model.completeLogin(result, email, password)
    }
}
