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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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
import com.caltevel.nezalab.agakoti.ui.theme.AgakotiDimens
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors

/** Asked while an order is pending: the user reports the payment as done, or closes the dialog. */
@Composable
fun PayConfirmDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = LocalAgakotiColors.current

    // Back press and taps outside the dialog call onDismiss, the same as the Close button.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(AgakotiDimens.inputRadius))
                .background(colors.background)
                .padding(AgakotiDimens.padding * 1.2f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.store_pay_dialog_title),
                color = colors.text,
                fontSize = AgakotiDimens.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )

            Spacer(Modifier.height(8.dp))

            Text(
                text = stringResource(R.string.store_pay_dialog_body),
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

                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(AgakotiDimens.smallRadius))
                        .background(colors.primary)
                        .clickable(onClick = onConfirm)
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.store_pay_done),
                        color = colors.white,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}
