/*
 * Renders a device-session management screen purely from state passed in by the caller and reports
 * back, refresh and stop actions through callbacks, keeping no state of its own.
 * ManageDevicesScreen picks one of three bodies under a shared header: a full-screen spinner, an
 * EmptyState with a message and retry button, or a scrolling list with a count line, a refresh
 * control and a card of DeviceSessionRow entries. countText formats that count, and both the retry
 * button and the refresh control call the same onRefresh.
 */
package com.caltevel.nezalab.agakoti.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caltevel.nezalab.agakoti.R
import com.caltevel.nezalab.agakoti.domain.model.DeviceSession
import com.caltevel.nezalab.agakoti.ui.components.DeviceSessionRow
import com.caltevel.nezalab.agakoti.ui.theme.AgakotiDimens
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors

/** Manage Devices content: header, device list with refresh, and loading / empty states. */
@Composable
fun ManageDevicesScreen(
    devices: List<DeviceSession>,
    loading: Boolean,
    error: String?,
    stoppingDeviceId: Int?,
    allowedDevices: Int?,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onStop: (DeviceSession) -> Unit,
) {
    // Theme colours come from a composition local, so this composable and EmptyState each read
    // them from whatever provider encloses the screen.
    val colors = LocalAgakotiColors.current

    Column(modifier = Modifier.fillMaxSize().padding(AgakotiDimens.padding)) {
        // Header: [back] [title centred over full width] [right spacer]
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The 40dp tap target for back is matched by the 40dp spacer at the end of the row.
            Box(
                modifier = Modifier.size(40.dp).clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Outlined.ArrowBack,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = colors.text,
                )
            }
            // This spacer and the one after the title take equal shares of the leftover width, so
            // the title sits centred between the back box and the trailing spacer.
            Spacer(Modifier.weight(1f))
            Text(
                stringResource(R.string.manage_devices),
                color = colors.text,
                fontSize = AgakotiDimens.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.weight(1f))
            Spacer(Modifier.size(40.dp)) // balances the back button width
        }
        Spacer(Modifier.height(AgakotiDimens.padding))

        when {
            // Order matters here: loading is checked only while the list is empty. With devices
            // already shown, a refresh keeps the list on screen and only swaps the refresh icon
            // for a small spinner.
            devices.isEmpty() && loading -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = colors.primary)
                }
            }
            // Reached when the list is empty and nothing is loading. A non-null error replaces the
            // default text, and error is read only in this branch, so it is not shown while
            // devices is non-empty.
            devices.isEmpty() -> {
                EmptyState(error ?: stringResource(R.string.no_devices_found), onRetry = onRefresh)
            }
            else -> {
                // The whole list scrolls as one column and rows are built with forEach, so every
                // device row is composed at once.
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    // List header: device count left, refresh right
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = countText(devices.size, allowedDevices),
                            color = colors.text.copy(alpha = 0.7f),
                            fontSize = AgakotiDimens.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.weight(1f),
                        )
                        // Disabling the click while loading means repeated taps cannot call
                        // onRefresh again until the caller clears loading.
                        Box(
                            modifier = Modifier.size(36.dp).clickable(enabled = !loading, onClick = onRefresh),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (loading) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    color = colors.primary,
                                    strokeWidth = 2.dp,
                                )
                            } else {
                                Icon(
                                    imageVector = Icons.Outlined.Refresh,
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                    tint = colors.primary,
                                )
                            }
                        }
                    }
                    // The gap is 60% of the standard padding, which is tighter than the gap under
                    // the screen header.
                    Spacer(Modifier.height(AgakotiDimens.padding * 0.6f))

                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(AgakotiDimens.smallRadius))
                            .background(colors.card)
                            .padding(horizontal = AgakotiDimens.padding, vertical = 8.dp),
                    ) {
                        // busy is true for every row while any stop is pending, because the id is
                        // only checked against null and never compared with each device, so all
                        // rows are blocked together.
                        devices.forEach { device ->
                            DeviceSessionRow(
                                device = device,
                                busy = stoppingDeviceId != null,
                                onStop = { onStop(device) },
                            )
                        }
                    }
                }
            }
        }
    }
}

// Shows "count / allowed" when a positive device limit is known, otherwise just the count.
private fun countText(count: Int, allowed: Int?): String =
    if (allowed != null && allowed > 0) "$count / $allowed" else "$count"

/**
 * The box fills the space left below the header and centres the message with its retry button. The
 * message is either the caller's error or the fallback string.
 */
@Composable
private fun EmptyState(message: String, onRetry: () -> Unit) {
    val colors = LocalAgakotiColors.current
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // spacedBy puts one standard padding between the message and the button.
        Column(verticalArrangement = Arrangement.spacedBy(AgakotiDimens.padding), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(message, color = colors.text.copy(alpha = 0.7f), fontSize = AgakotiDimens.body)
            // clip comes before background and clickable, so both the fill and the touch feedback
            // follow the rounded shape. padding comes after clickable, so the padded area also
            // takes taps.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(AgakotiDimens.radius))
                    .background(colors.primary)
                    .clickable(onClick = onRetry)
                    .padding(horizontal = AgakotiDimens.padding * 2, vertical = 12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(stringResource(R.string.retry), color = colors.white, fontSize = AgakotiDimens.titleMedium, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
