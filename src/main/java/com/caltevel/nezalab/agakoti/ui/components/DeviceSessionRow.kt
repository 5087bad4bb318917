/*
 * Renders one device session as a row with an icon chosen from the device's text fields, its name,
 * its last-active time, an optional version line and a stop button. The caller owns both busy and
 * onStop, and the row only reads them. Clicking the button calls onStop, and while busy is true
 * the button is disabled so clicks never reach it. The last-active text comes from
 * formatLastActive, and the icon comes from deviceIcon, both defined below.
 */
package com.caltevel.nezalab.agakoti.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltevel.nezalab.agakoti.R
import com.caltevel.nezalab.agakoti.domain.model.DeviceSession
import com.caltevel.nezalab.agakoti.ui.theme.AgakotiDimens
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun DeviceSessionRow(
    device: DeviceSession,
    busy: Boolean,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalAgakotiColors.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(deviceIcon(device)),
            contentDescription = null,
            modifier = Modifier.size(26.dp),
            tint = colors.text,
        )
        Spacer(Modifier.width(14.dp))
        // Giving the text column weight(1f) lets it take whatever width is left after the icon,
        // spacers and fixed 74dp button, so long names and times ellipsize instead of pushing the
        // button off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = device.displayName,
                color = colors.text,
                fontSize = AgakotiDimens.titleMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = "${stringResource(R.string.last_active)}: ${formatLastActive(device)}",
                color = colors.text.copy(alpha = 0.65f),
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank version drops this line entirely, so a row shows either two or three text
            // lines.
            if (device.version.isNotBlank()) {
                Text(
                    text = "${stringResource(R.string.app_version)}: ${device.version}",
                    color = colors.text.copy(alpha = 0.65f),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        Button(
            onClick = onStop,
            modifier = Modifier
                .width(74.dp)
                .height(36.dp),
            enabled = !busy,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = colors.primary),
            contentPadding = PaddingValues(0.dp),
        ) {
            Text(
                text = stringResource(R.string.stop),
                color = colors.white,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Joins name, realName and type with spaces, lowercases them with Locale.ROOT so matching ignores
 * the user's locale, and returns the smartphone icon if the result contains any listed keyword.
 * For example, type "Android" matches "android", while "Windows Desktop" matches none and falls
 * back to the monitor icon.
 */
private fun deviceIcon(device: DeviceSession): Int {
    val source = "${device.name} ${device.realName} ${device.type}".lowercase(Locale.ROOT)
    return when {
        source.contains("android") ||
                source.contains("iphone") ||
                source.contains("ios") ||
                source.contains("phone") -> R.drawable.ic_lucide_smartphone

        else -> R.drawable.ic_lucide_monitor_smartphone
    }
}

/**
 * Falls back to lastLogin only when lastActive is blank, then trims the value. It returns "-" when
 * both fields are empty, formats a whole-number string as an epoch time, and returns any other
 * text unchanged. For example, "1700000000" is at most 10^12, so it is multiplied to 1700000000000
 * milliseconds before formatting.
 */
private fun formatLastActive(device: DeviceSession): String {
    val raw = device.lastActive.ifBlank { device.lastLogin }.trim()
    if (raw.isBlank()) return "-"
    val timestamp = raw.toLongOrNull()
    if (timestamp != null) {
        // Values up to 10^12 are treated as seconds, larger ones as milliseconds.
        val millis = if (timestamp <= 1_000_000_000_000L) timestamp * 1000L else timestamp
        return DISPLAY_FORMAT.format(Date(millis))
    }
    return raw
}

/**
 * The formatter is built once and shared by every call. It reads the default locale and time zone
 * when the property is initialized, so month names follow the locale in effect at that moment.
 */
private val DISPLAY_FORMAT = SimpleDateFormat("MMM d, yyyy HH:mm", Locale.getDefault())
