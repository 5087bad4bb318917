package com.caltevel.nezalab.agakoti.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caltevel.nezalab.agakoti.ui.theme.AgakotiDimens
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors

/**
 * Header of a pushed screen: [back] [title centred over the full width] [action or spacer], the
 * same layout as the Preferences and Manage Devices headers.
 */
@Composable
internal fun ScreenHeader(
    title: String,
    onBack: () -> Unit,
    action: (@Composable () -> Unit)? = null,
) {
    // The 40dp box is the tap target for back; the 22dp arrow sits centred inside it.
    val colors = LocalAgakotiColors.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier.size(40.dp).clickable(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Outlined.ArrowBack, contentDescription = null, modifier = Modifier.size(22.dp), tint = colors.text)
        }
        // Equal weights split the leftover width evenly on both sides, so with two 40dp side boxes
        // the title lands on the row's centre. A title that fills the row leaves both spacers at
        // zero width.
        Spacer(Modifier.weight(1f))
        Text(title, color = colors.text, fontSize = AgakotiDimens.titleLarge, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.weight(1f))
        // The action box has the back button's width, so the title stays centred either way.
        Box(modifier = Modifier.size(40.dp), contentAlignment = Alignment.Center) { action?.invoke() }
    }
}
