/*
 * Renders a scrollable profile page: a header with the name, e-mail and a days-left line, then a
 * column of action rows for subscriptions, the store, device management and preferences, a switch
 * row for interrupting existing connections, and a centred logout row. Apart from the scroll
 * position, the screen keeps no state of its own. Every value arrives as a parameter, and every
 * tap or switch flip goes back through a callback, so the caller owns navigation and the stored
 * setting. devicesTrailing turns the two nullable device counts into the short text at the end of
 * the devices row.
 */
package com.caltevel.nezalab.agakoti.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caltevel.nezalab.agakoti.R
import com.caltevel.nezalab.agakoti.ui.components.ActionLine
import com.caltevel.nezalab.agakoti.ui.components.daysLeftColor
import com.caltevel.nezalab.agakoti.ui.components.daysLeftLabel
import com.caltevel.nezalab.agakoti.ui.theme.AgakotiDimens
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors

/**
 * The switch is fully controlled: checked comes only from interruptExistingConnections, and a flip
 * only calls onToggleInterruptConnections, so the switch stays where it is until the caller
 * recomposes with the new value.
 */
@Composable
fun ProfileScreen(
    name: String,
    email: String,
    daysLeft: Int,
    expiringToday: Boolean = false,
    interruptExistingConnections: Boolean,
    onlineDevices: Int?,
    allowedDevices: Int?,
    onOpenSubscriptions: () -> Unit,
    onOpenStore: () -> Unit,
    onOpenManageDevices: () -> Unit,
    onOpenPreferences: () -> Unit,
    onToggleInterruptConnections: (Boolean) -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The palette is read from the nearest LocalAgakotiColors provider, so this screen must sit
    // inside the app theme that supplies it.
    val colors = LocalAgakotiColors.current
    // verticalScroll comes before padding, so the padding belongs to the scrolled content; the
    // 96.dp at the bottom lets the logout row scroll up clear of the screen's lower edge.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = AgakotiDimens.padding)
            .padding(top = AgakotiDimens.padding, bottom = 96.dp)
    ) {
        // En-tête : nom, e-mail et jours restants.
        Column(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = name,
                color = colors.text,
                fontSize = AgakotiDimens.titleMedium,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = email,
                color = colors.text.copy(alpha = 0.8f),
                fontSize = AgakotiDimens.body
            )
            Spacer(modifier = Modifier.height(6.dp))
            // The label and colour are both computed from the same daysLeft and expiringToday
            // pair; the subscription row below calls daysLeftLabel with the same arguments, so
            // both places show identical text, but only the header applies the colour.
            val leftLabel = daysLeftLabel(daysLeft, expiringToday)
            val leftColor = daysLeftColor(daysLeft, expiringToday)
            Text(leftLabel, color = leftColor, fontSize = AgakotiDimens.body, fontWeight = FontWeight.SemiBold)
        }
        // Groups are separated by 1.5 times the base padding, while the rows inside the list use
        // 0.7 times.
        Spacer(modifier = Modifier.height(AgakotiDimens.padding * 1.5f))

        ActionLine(
            title = stringResource(R.string.subscription),
            iconRes = R.drawable.ic_lucide_shopping_cart,
            trailing = daysLeftLabel(daysLeft, expiringToday),
            onClick = onOpenSubscriptions
        )
        Spacer(modifier = Modifier.height(AgakotiDimens.padding * 0.7f))

        ActionLine(
            title = stringResource(R.string.store_title),
            iconRes = R.drawable.ic_lucide_credit_card,
            onClick = onOpenStore
        )
        Spacer(modifier = Modifier.height(AgakotiDimens.padding * 0.7f))

        // The trailing text comes from devicesTrailing and is null when onlineDevices is null;
        // with 2 online and 5 allowed it reads "2/5".
        ActionLine(
            title = stringResource(R.string.manage_devices),
            iconRes = R.drawable.ic_lucide_monitor_smartphone,
            trailing = devicesTrailing(onlineDevices, allowedDevices),
            onClick = onOpenManageDevices
        )
        Spacer(modifier = Modifier.height(AgakotiDimens.padding * 0.7f))

        ActionLine(
            title = stringResource(R.string.preferences),
            iconRes = R.drawable.ic_lucide_sliders_horizontal,
            onClick = onOpenPreferences
        )
        Spacer(modifier = Modifier.height(AgakotiDimens.padding * 0.7f))

        // Réglage : interrompre ou non les connexions existantes.
        ActionLine(
            title = stringResource(R.string.interrupt_connections),
            iconRes = R.drawable.ic_lucide_activity,
            trailingContent = {
                Switch(
                    checked = interruptExistingConnections,
                    onCheckedChange = onToggleInterruptConnections,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = colors.white,
                        checkedTrackColor = colors.primary
                    )
                )
            }
        )
        Spacer(modifier = Modifier.height(AgakotiDimens.padding * 1.5f))

        // Déconnexion : ligne cliquable en pleine largeur, icône et texte en rouge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onLogout)
                .padding(vertical = AgakotiDimens.padding * 0.8f),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The contentDescription is null because the text beside the icon already names the
            // action, and the whole row handles the click.
            Icon(
                painter = painterResource(R.drawable.ic_logout),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.red
            )
            Spacer(modifier = Modifier.width(AgakotiDimens.padding * 0.8f))
            Text(
                text = stringResource(R.string.logout),
                color = colors.red,
                fontSize = AgakotiDimens.titleMedium,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * "x/y" quand le nombre d'appareils autorisés est connu et positif,
 * sinon simple compteur. Null si online inconnu.
 */
private fun devicesTrailing(online: Int?, allowed: Int?): String? {
    // An unknown online count returns null straight away, whatever allowed holds, so the row gets
    // no trailing text.
    val o = online ?: return null
    // The total is shown only when it is known and above zero: (3, 5) gives "3/5", while (3, 0)
    // and (3, null) both give "3".
    return if (allowed != null && allowed > 0) "$o/$allowed" else o.toString()
}
