package com.caltevel.nezalab.agakoti.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.caltevel.nezalab.agakoti.core.AppVersion
import com.caltevel.nezalab.agakoti.ui.theme.AgakotiDimens
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors

/**
 * The app version the user sees, e.g. "v3.5.2", in small faded text.
 */
@Composable
fun VersionBadge(modifier: Modifier = Modifier) {
    val colors = LocalAgakotiColors.current
    Text(
        text = "v${AppVersion.marketing}",
        modifier = modifier,
        color = colors.text.copy(alpha = 0.4f),
        fontSize = AgakotiDimens.caption,
    )
}
