/*
 * Logs in with an emailed code through the model's API client, then hands the result to the model
 * to finish login.
 */
package com.caltevel.nezalab.agakoti

internal class LoginWithCodeTask(
    private val model: AgakotiViewModel,
    private val trimmedEmail: String,
    private val trimmedCode: String
) {
    suspend fun run() {
        val result = model.apiClient.loginWithCode(
            email = trimmedEmail,
            code = trimmedCode,
            devicePayload = model.devicePayloadFactory.create(trimmedEmail)
        )
        // This path has no password, so null is passed in its place.
        model.completeLogin(result, trimmedEmail, null)
    }
}
