package com.caltevel.nezalab.agakoti.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caltevel.nezalab.agakoti.R
import com.caltevel.nezalab.agakoti.ui.theme.AgakotiDimens
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors

/**
 * Live download and upload speeds, side by side. The texts arrive formatted with their unit.
 */
@Composable
fun InternetSpeed(
    downloadText: String,
    uploadText: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SpeedCell(R.drawable.ic_lucide_arrow_down_to_line, stringResource(R.string.download), downloadText)
        SpeedCell(R.drawable.ic_lucide_arrow_up_to_line, stringResource(R.string.upload), uploadText)
    }
}

@Composable
private fun RowScope.SpeedCell(@DrawableRes iconRes: Int, label: String, value: String) {
    val colors = LocalAgakotiColors.current
    Row(
        modifier = Modifier.weight(1f),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = colors.primary,
        )
        Spacer(Modifier.width(8.dp))
        Column {
            Text(label, color = colors.text.copy(alpha = 0.7f), fontSize = AgakotiDimens.caption)
            Text(value, color = colors.text, fontSize = AgakotiDimens.titleSmall, fontWeight = FontWeight.SemiBold)
        }
    }
}
