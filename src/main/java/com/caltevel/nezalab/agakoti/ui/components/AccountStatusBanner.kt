/*
 * Shows a tinted, rounded row warning that the account has expired or will expire soon, with a
 * pill-shaped renew action that calls onRenew. The message is chosen from the status first, and
 * when none applies the composable emits nothing, so callers can place it without checking the
 * status themselves. Expired gets the red tint and an error icon, while the other shown states get
 * the primary tint and a clock icon.
 */
package com.caltevel.nezalab.agakoti.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltevel.nezalab.agakoti.R
import com.caltevel.nezalab.agakoti.domain.model.AccountStatus
import com.caltevel.nezalab.agakoti.ui.theme.AgakotiDimens
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors

@Composable
fun AccountStatusBanner(
    status: AccountStatus,
    daysLeft: Int?,
    onRenew: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Active and Unknown yield null, and so does ExpiringSoon when daysLeft is null, so the elvis
    // return exits before any layout. For example, ExpiringSoon with daysLeft = 3 formats 3 into
    // the message, but with null no banner appears.
    val text = when (status) {
        AccountStatus.Expired -> stringResource(R.string.account_banner_expired)
        AccountStatus.ExpiringToday -> stringResource(R.string.account_banner_expiring_today)
        AccountStatus.ExpiringSoon -> daysLeft?.let { stringResource(R.string.account_banner_expiring_soon, it) }
        AccountStatus.Active, AccountStatus.Unknown -> null
    } ?: return

    val colors = LocalAgakotiColors.current
    // One tint drives the 12% alpha background, the icon, the message and the renew pill fill.
    val tint = if (status == AccountStatus.Expired) colors.red else colors.primary

    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AgakotiDimens.smallRadius))
            .background(tint.copy(alpha = 0.12f))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative with a null contentDescription, since the message text carries
        // the meaning.
        Icon(
            imageVector = if (status == AccountStatus.Expired) Icons.Outlined.ErrorOutline else Icons.Outlined.Schedule,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = tint,
        )
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the message the leftover width, keeping the renew pill at the end.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = tint,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.width(10.dp))
        // clickable comes after clip and background but before padding, so the tap area covers the
        // whole pill including its padding.
        Text(
            text = stringResource(R.string.account_renew),
            modifier = Modifier
                .clip(CircleShape)
                .background(tint)
                .clickable(onClick = onRenew)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            color = colors.white,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
