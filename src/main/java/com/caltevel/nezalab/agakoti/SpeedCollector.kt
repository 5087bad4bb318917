/*
 * Collects network speed values from a flow and writes each one into the model's UI state, leaving
 * the other fields unchanged.
 */
package com.caltevel.nezalab.agakoti

import com.caltevel.nezalab.agakoti.service.NetworkSpeed
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SpeedCollector(
    private val model: AgakotiViewModel
) : FlowCollector<NetworkSpeed> {
    override suspend fun emit(value: NetworkSpeed) {
        model._uiState.update { it.copy(networkSpeed = value) }
    }
}
