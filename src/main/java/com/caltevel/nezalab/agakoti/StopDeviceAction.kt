/*
 * Stops one device session through the view model's API client, then removes that device from the
 * UI state's device list and sets a success message.
 */
package com.caltevel.nezalab.agakoti

import android.app.Application
import com.caltevel.nezalab.agakoti.domain.model.DeviceSession
import kotlinx.coroutines.flow.update

class StopDeviceAction(
    private val viewModel: AgakotiViewModel,
    private val device: DeviceSession
) {
    suspend fun run() {
        // If this call throws, the state update below never runs.
        viewModel.apiClient.stopDevice(device)
        
        // When maxDevices is null it stays null and only the message changes, and devices are
        // matched by id.
        viewModel._uiState.update { 
            it.copy(
                maxDevices = it.maxDevices?.copy(
                    devices = it.maxDevices.devices.filter { d -> d.id != device.id }
                ),
                message = viewModel.getApplication<Application>().getString(R.string.stopped_successfully)
            )
        }
    }
}
