package com.caltevel.nezalab.agakoti.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltevel.nezalab.agakoti.R
import com.caltevel.nezalab.agakoti.ui.theme.AgakotiDimens
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors
import java.util.Calendar

/**
 * Top row of Home: greeting, account label and days left, then the support button with its unread
 * badge and the notifications button.
 */
@Composable
fun UserStatusBar(
    daysLeft: Int,
    userName: String,
    onOpenNotifications: () -> Unit,
    supportUnread: Int,
    onOpenSupport: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalAgakotiColors.current
    // The greeting follows the hour when the bar is first shown: before 12 morning, before 18
    // afternoon, otherwise evening.
    val greeting = remember {
        when (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
            in 0..11 -> R.string.good_morning
            in 12..17 -> R.string.good_afternoon
            else -> R.string.good_evening
        }
    }
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(stringResource(greeting), color = colors.text.copy(alpha = 0.7f), fontSize = AgakotiDimens.body)
            Text(
                text = userName,
                color = colors.text,
                fontSize = AgakotiDimens.titleMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(daysLeftLabel(daysLeft, false), color = daysLeftColor(daysLeft, false), fontSize = AgakotiDimens.body, fontWeight = FontWeight.SemiBold)
        }
        StatusButton(R.drawable.ic_bubble_left_right, stringResource(R.string.support_title), supportUnread, onOpenSupport)
        Spacer(Modifier.width(8.dp))
        StatusButton(R.drawable.ic_lucide_bell, stringResource(R.string.notifications), 0, onOpenNotifications)
    }
}

@Composable
private fun StatusButton(@DrawableRes iconRes: Int, description: String, badge: Int, onClick: () -> Unit) {
    val colors = LocalAgakotiColors.current
    Box(
        modifier = Modifier.size(44.dp).clip(CircleShape).background(colors.card).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = description,
            modifier = Modifier.size(22.dp),
            tint = colors.text,
        )
        // A count above 99 shows as "99+" so the badge keeps its size.
        if (badge > 0) {
            Text(
                text = if (badge > 99) "99+" else badge.toString(),
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .clip(CircleShape)
                    .background(colors.red)
                    .padding(horizontal = 5.dp),
                color = colors.white,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
