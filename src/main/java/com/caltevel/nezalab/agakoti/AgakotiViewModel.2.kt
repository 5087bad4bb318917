package com.caltevel.nezalab.agakoti

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caltevel.nezalab.agakoti.data.api.AgakotiApiClient
import com.caltevel.nezalab.agakoti.domain.model.DeviceSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AgakotiViewModel(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(AgakotiUiState())
    private val apiClient = AgakotiApiClient()

    fun loginWithCode(email: String, code: String) {
        val cleanEmail = email.trim()
        val cleanCode = code.trim()
        // Codes shorter than six characters after trimming are rejected locally with the same
        // message as a wrong code, without a network call.
        if (cleanEmail.isBlank() || cleanCode.length < 6) {
            _uiState.update { it.copy(errorMessage = getApplication<Application>().getString(R.string.invalid_code)) }
            return
        }
        viewModelScope.launch { runBusy { loginWithCodeAction(cleanEmail, cleanCode) } }
    }

    fun sendSignUpCode(email: String, onSuccess: () -> Unit) {
        val value = email.trim()
        if (value.isBlank()) {
            _uiState.update { it.copy(errorMessage = getApplication<Application>().getString(R.string.required_email_or_phone)) }
            return
        }
        viewModelScope.launch { runBusy { sendSignUpCodeAction(value, onSuccess) } }
    }

    fun register(name: String, email: String, password: String, code: String, onSuccess: () -> Unit) {
        val cleanName = name.trim()
        val cleanEmail = email.trim()
        val cleanCode = code.trim()
        val error = when {
            cleanName.length < 3 -> getApplication<Application>().getString(R.string.invalid_name)
            cleanEmail.isBlank() -> getApplication<Application>().getString(R.string.required_email_or_phone)
            // The password is checked untrimmed, so surrounding spaces count toward the
            // six-character minimum and are sent as typed.
            password.length < 6 -> getApplication<Application>().getString(R.string.password_invalid)
            cleanCode.length < 6 -> getApplication<Application>().getString(R.string.invalid_code)
            else -> null
        }
        if (error != null) {
            _uiState.update { it.copy(errorMessage = error) }
            return
        }
        viewModelScope.launch { runBusy { registerAction(cleanName, cleanEmail, password, cleanCode, onSuccess) } }
    }

    fun stopDevice(device: DeviceSession) {
        viewModelScope.launch { runBusy { stopDeviceAction(device) } }
    }

    fun dismissMaxDevices() {
        _uiState.update { it.copy(maxDevices = null) }
    }

    fun loadManagedDevices() {
        // The guard stops a second fetch while one is in flight; devicesLoading is set before
        // launching, so repeated calls after that point return here until the result or failure
        // clears it.
        if (_uiState.value.devicesLoading) return
        // The token is read once and trimmed, so a token changed mid-request does not affect this
        // fetch; a null or whitespace-only token skips the request without touching loading or
        // error state.
        val currentToken = _uiState.value.token?.trim().orEmpty()
        if (currentToken.isBlank()) return

        _uiState.update { it.copy(devicesLoading = true, devicesError = null) }
        viewModelScope.launch {
            val response = runCatching { apiClient.fetchDevices(currentToken) }
            response.onSuccess { devices ->
                if (devices.isNotEmpty()) {
                    updateDeviceSummary(devices.size)
                }
                _uiState.update { state ->
                    state.copy(
                        devices = devices,
                        devicesLoading = false
                    )
                }
            }
            response.onFailure { error ->
                if (isAuthError(error)) {
                    // On an auth error no devicesError is shown; handleAuthFailure runs first and
                    // the loading flag is cleared afterwards so the spinner never stays on.
                    handleAuthFailure()
                    _uiState.update { it.copy(devicesLoading = false) }
                } else {
                    _uiState.update {
                        it.copy(
                            devicesLoading = false,
                            devicesError = error.message ?: getApplication<Application>().getString(R.string.request_failed)
                        )
                    }
                }
            }
        }
    }

}
