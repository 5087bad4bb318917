/*
 * Renders the home screen as a stateless Compose layout: HomeScreen stacks a user status bar, an
 * optional renewal banner, a mode selector, a centered power button with a status row, a speed
 * readout and a tappable location chip. State arrives only as parameters and user actions leave
 * through callbacks, so the caller owns the connection and the selection. The private
 * ConnectionStatusRow reads the same AppConnectionState as the button, which keeps the badge, the
 * label and the button in step. Theme colors and layout direction are read from composition locals
 * on each recomposition.
 */
package com.caltevel.nezalab.agakoti.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.caltevel.nezalab.agakoti.AppConnectionState
import com.caltevel.nezalab.agakoti.R
import com.caltevel.nezalab.agakoti.domain.model.AccountStatus
import com.caltevel.nezalab.agakoti.ui.components.AccountStatusBanner
import com.caltevel.nezalab.agakoti.ui.components.ConnectionButton
import com.caltevel.nezalab.agakoti.ui.components.CountryFlag
import com.caltevel.nezalab.agakoti.ui.components.InternetSpeed
import com.caltevel.nezalab.agakoti.ui.components.UserStatusBar
import com.caltevel.nezalab.agakoti.ui.components.VpnModeSelector
import com.caltevel.nezalab.agakoti.ui.theme.AgakotiDimens
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors

/**
 * Home screen: user status bar, VPN mode selector, power button + connection
 * status, live speed readout, and the selected-location chip.
 *
 * Connection behavior is delegated (`onToggleConnection`); this screen only
 * renders the [connectionState] it is handed.
 */
@Composable
fun HomeScreen(
    daysLeft: Int,
    userName: String,
    isGlobal: Boolean,
    connectionState: AppConnectionState,
    selectedNodeName: String?,
    selectedCountryCode: String,
    autoSelect: Boolean,
    downloadText: String,
    uploadText: String,
    onToggleConnection: () -> Unit,
    onChangeMode: (Boolean) -> Unit,
    onOpenSignals: () -> Unit,
    onOpenNotifications: () -> Unit = {},
    supportUnread: Int = 0,
    onOpenSupport: () -> Unit = {},
    accountStatus: AccountStatus? = AccountStatus.Unknown,
    onRenew: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val colors = LocalAgakotiColors.current
    val layoutDirection = LocalLayoutDirection.current
    // In dark mode the chevron takes the text color; in light mode it uses a fixed dark tint.
    val chevronTint = if (colors.isDark) colors.text else Color(0xFF23213E)
    // In right-to-left layouts the chevron is flipped horizontally so it points toward the end
    // edge; 1f leaves it unchanged in left-to-right.
    val mirror = if (layoutDirection == LayoutDirection.Rtl) -1f else 1f

    // These flags feed ConnectionButton; enabled is false only while Disconnecting, so taps are
    // accepted in the Disconnected, Connecting and Connected states alike.
    val connecting = connectionState == AppConnectionState.Connecting
    val connected = connectionState == AppConnectionState.Connected
    val enabled = connectionState != AppConnectionState.Disconnecting

    // The second padding adds 96dp at the bottom on top of the uniform AgakotiDimens.padding on
    // every side.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(AgakotiDimens.padding)
            .padding(bottom = 96.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        UserStatusBar(
            daysLeft = daysLeft,
            userName = userName,
            onOpenNotifications = onOpenNotifications,
            supportUnread = supportUnread,
            onOpenSupport = onOpenSupport,
        )
        Spacer(modifier = Modifier.height(AgakotiDimens.padding))

        // Renewal banner for expired or soon-expiring accounts.
        if (accountStatus in setOf(
                AccountStatus.Expired,
                AccountStatus.ExpiringToday,
                AccountStatus.ExpiringSoon,
            )
        ) {
            // The !! cannot fail here: the set holds only non-null statuses, so membership proves
            // accountStatus is not null, but Kotlin does not smart-cast through an `in setOf`
            // check. Null and Unknown fall through and show no banner.
            AccountStatusBanner(status = accountStatus!!, daysLeft = daysLeft, onRenew = onRenew)
            Spacer(modifier = Modifier.height(AgakotiDimens.padding))
        }

        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            VpnModeSelector(isGlobal = isGlobal, onChange = onChangeMode)
        }
        // Double spacing sets the mode selector apart from the power button block.
        Spacer(modifier = Modifier.height(AgakotiDimens.padding * 2f))

        // weight(1f) gives this inner column all vertical space left after the fixed-height rows,
        // so the button and status row sit centered between the selector and the speed readout.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ConnectionButton(
                connecting = connecting,
                connected = connected,
                enabled = enabled,
                onTap = onToggleConnection,
            )
            Spacer(modifier = Modifier.height(AgakotiDimens.padding * 2f))
            ConnectionStatusRow(connectionState = connectionState)
        }

        Spacer(modifier = Modifier.height(AgakotiDimens.padding * 2f))
        InternetSpeed(downloadText = downloadText, uploadText = uploadText)
        Spacer(modifier = Modifier.height(AgakotiDimens.padding * 2f))

        // Selected-location chip → opens the signals list.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(AgakotiDimens.bigRadius))
                .border(
                    BorderStroke(1.dp, colors.indicator),
                    RoundedCornerShape(AgakotiDimens.bigRadius),
                )
                .clickable(onClick = onOpenSignals)
                .padding(AgakotiDimens.padding),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CountryFlag(countryCode = selectedCountryCode, size = 32.dp)
            Spacer(modifier = Modifier.width(14.dp))
            // A null or blank node name both count as "no selection" and fall through to the
            // select-location prompt.
            val nodeName = selectedNodeName?.takeIf { it.isNotBlank() }
            // With autoSelect true and a node named node-7, the label is the auto_select string, a
            // middle dot, then node-7; with autoSelect false it is just node-7.
            val label = if (nodeName != null) {
                if (autoSelect) "${stringResource(R.string.auto_select)} · $nodeName" else nodeName
            } else {
                stringResource(R.string.select_location)
            }
            // weight(1f) lets the label take the width left between the flag and the chevron, so
            // the chevron stays at the end edge and long names are cut to one ellipsized line.
            Text(
                modifier = Modifier.weight(1f),
                text = label,
                color = colors.text,
                fontSize = AgakotiDimens.titleMedium,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // contentDescription is null because the whole row is the click target and its label
            // already names the location.
            Icon(
                modifier = Modifier
                    .size(18.dp)
                    .scale(mirror, 1f),
                imageVector = Icons.Outlined.ChevronRight,
                contentDescription = null,
                tint = chevronTint,
            )
        }
    }
}

@Composable
private fun ConnectionStatusRow(connectionState: AppConnectionState) {
    val colors = LocalAgakotiColors.current
    // The when has no else branch, so each AppConnectionState value needs its own pair; both
    // transitional states show dots in the badge instead of an on/off word.
    val (label, text) = when (connectionState) {
        AppConnectionState.Connecting -> "···" to stringResource(R.string.connecting)
        AppConnectionState.Disconnecting -> "···" to stringResource(R.string.disconnecting)
        AppConnectionState.Connected -> stringResource(R.string.on) to stringResource(R.string.connected)
        AppConnectionState.Disconnected -> stringResource(R.string.off) to stringResource(R.string.disconnected)
    }
    // Connecting, Disconnecting and Connected all count as active and get the primary badge color;
    // only Disconnected uses the indicator color.
    val active = connectionState != AppConnectionState.Disconnected
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge always draws its label in colors.white, relying on both primary and indicator
        // being dark enough to contrast with it.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(AgakotiDimens.smallRadius))
                .background(if (active) colors.primary else colors.indicator)
                .padding(horizontal = 10.dp, vertical = 5.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = label,
                color = colors.white,
                fontSize = AgakotiDimens.caption,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(modifier = Modifier.width(10.dp))
        Text(
            text = text,
            color = colors.text,
            fontSize = AgakotiDimens.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
