/*
 * Shows a modal that tells the user their account is blocked, with the body text chosen by the
 * block reason and two equal-width buttons underneath. Close, the back gesture and a tap outside
 * all call onDismiss, while the renew button calls onRenew. The dialog does not remove itself, so
 * the caller has to stop composing it from inside those callbacks.
 */
package com.caltevel.nezalab.agakoti.ui.modals

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.caltevel.nezalab.agakoti.R
import com.caltevel.nezalab.agakoti.domain.model.AccountBlockReason
import com.caltevel.nezalab.agakoti.ui.theme.AgakotiDimens
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors

/**
 * The reason argument only changes which body string is shown; the title, icon and buttons stay
 * the same for every reason.
 */
@Composable
fun AccountExpiredDialog(
    reason: AccountBlockReason,
    onRenew: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Colors come from the theme's composition local, so this dialog has to be composed inside a
    // provider that supplies LocalAgakotiColors.
    val colors = LocalAgakotiColors.current

    // Dismiss requests from the platform go to the same onDismiss callback as the Close button, so
    // the caller handles both in one place.
    Dialog(onDismissRequest = onDismiss) {
        // The clip comes before the background so the fill takes the rounded shape, and the
        // padding comes last so it sits inside that fill. The inner padding is 1.2 times the
        // standard padding.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(AgakotiDimens.inputRadius))
                .background(colors.background)
                .padding(AgakotiDimens.padding * 1.2f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon has a null content description because the title text below already states
            // the meaning.
            Icon(
                imageVector = Icons.Outlined.WarningAmber,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = colors.red,
            )

            Spacer(Modifier.height(8.dp))

            Text(
                text = stringResource(R.string.account_expired_title),
                color = colors.text,
                fontSize = AgakotiDimens.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )

            Spacer(Modifier.height(8.dp))

            // Only AccountBlockReason.Connect selects the connect body; any other reason value
            // falls through to the disconnected body.
            Text(
                text = stringResource(
                    if (reason == AccountBlockReason.Connect) {
                        R.string.account_expired_connect_body
                    } else {
                        R.string.account_expired_disconnected_body
                    }
                ),
                color = colors.text.copy(alpha = 0.7f),
                fontSize = AgakotiDimens.body,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(AgakotiDimens.padding))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Both boxes use weight(1f), so they split the row width left over after the
                // spacer equally. The clickable sits after the clip, so the ripple stays rounded,
                // and before the padding, so the padded area is also tappable.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(AgakotiDimens.smallRadius))
                        .background(colors.card)
                        .clickable(onClick = onDismiss)
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.close),
                        color = colors.text,
                        fontWeight = FontWeight.Medium,
                    )
                }

                Spacer(Modifier.width(AgakotiDimens.padding / 2))

                // The renew button uses the primary fill with white text, which marks it as the
                // emphasized action next to the card-colored Close button.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(AgakotiDimens.smallRadius))
                        .background(colors.primary)
                        .clickable(onClick = onRenew)
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.account_renew),
                        color = colors.white,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}
