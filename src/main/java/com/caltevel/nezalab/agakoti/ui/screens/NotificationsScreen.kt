package com.caltevel.nezalab.agakoti.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.caltevel.nezalab.agakoti.R
import com.caltevel.nezalab.agakoti.ui.theme.AgakotiDimens
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors

/**
 * Notifications page reached from Home. The app keeps no notification feed, so it shows the
 * empty state.
 */
@Composable
fun NotificationsScreen(onBack: () -> Unit) {
    val colors = LocalAgakotiColors.current
    Column(modifier = Modifier.fillMaxSize().padding(AgakotiDimens.padding)) {
        ScreenHeader(stringResource(R.string.notifications), onBack)
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                Icon(
                    painter = painterResource(R.drawable.ic_lucide_bell),
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = colors.text.copy(alpha = 0.4f),
                )
                Spacer(Modifier.height(AgakotiDimens.padding * 0.6f))
                Text(stringResource(R.string.no_notifications), color = colors.text, fontSize = AgakotiDimens.titleMedium, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                Text(
                    stringResource(R.string.notifications_message),
                    color = colors.text.copy(alpha = 0.7f),
                    fontSize = AgakotiDimens.body,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
