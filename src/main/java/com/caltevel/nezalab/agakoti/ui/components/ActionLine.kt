/*
 * Draws one full-width settings-style row: a tinted leading icon, a title that fills the spare
 * width, an optional trailing value, and a chevron when the row is clickable. Colors come from
 * LocalAgakotiColors, so the row follows the theme's dark or light mode.
 */
package com.caltevel.nezalab.agakoti.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.caltevel.nezalab.agakoti.R
import com.caltevel.nezalab.agakoti.ui.theme.AgakotiDimens
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors

/**
 * If both trailing and trailingContent are passed, only trailing is shown. A null onClick gives a
 * row that cannot be tapped and has no chevron.
 */
@Composable
fun ActionLine(
    title: String,
    @DrawableRes iconRes: Int,
    modifier: Modifier = Modifier,
    trailing: String? = null,
    trailingContent: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    val agakotiColors = LocalAgakotiColors.current
    // In dark mode the muted tint reuses the theme text color; in light mode it is a fixed dark
    // shade.
    val mutedTextColor =
        if (agakotiColors.isDark) agakotiColors.text else Color(0xFF23213E)
    // Mirror the chevron horizontally in right-to-left layouts
    val chevronDirection = if (LocalLayoutDirection.current == LayoutDirection.Rtl) -1f else 1f

    // The click modifier is chained only when onClick is present, so rows without it get no click
    // behaviour or ripple. Vertical padding is two fifths of AgakotiDimens.padding; for example,
    // 20.dp would give 8.dp.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(onClick?.let { Modifier.clickable(onClick = it) } ?: Modifier)
            .padding(horizontal = 0.dp, vertical = AgakotiDimens.padding * 2 / 5),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The icon is decorative, so screen readers announce only the title text.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = mutedTextColor,
        )
        Spacer(Modifier.width(10.dp))
        // weight(1f) lets the title take all leftover width, which pushes the trailing items and
        // the chevron to the row's end.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = agakotiColors.text,
            fontSize = AgakotiDimens.titleMedium,
            fontWeight = FontWeight.Normal,
        )
        // The first matching branch wins. When neither trailing option is set, nothing is added,
        // including the 6.dp spacer.
        when {
            trailing != null -> {
                Text(
                    text = trailing,
                    color = agakotiColors.text,
                    fontSize = AgakotiDimens.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.width(6.dp))
            }

            trailingContent != null -> {
                trailingContent()
                Spacer(Modifier.width(6.dp))
            }
        }
        // The scale flips the chevron only on its horizontal axis, and it keeps the same muted
        // tint as the leading icon.
        if (onClick != null) {
            Icon(
                painter = painterResource(R.drawable.ic_lucide_chevron_right),
                contentDescription = null,
                modifier = Modifier
                    .size(20.dp)
                    .scale(chevronDirection, 1f),
                tint = mutedTextColor,
            )
        }
    }
}
