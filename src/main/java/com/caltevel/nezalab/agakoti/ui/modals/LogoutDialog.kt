package com.caltevel.nezalab.agakoti.ui.modals

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.caltevel.nezalab.agakoti.R
import com.caltevel.nezalab.agakoti.ui.theme.AgakotiDimens
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors

/**
 * Asks before signing out. Confirm calls [onConfirm]; cancel, back and outside taps call
 * [onDismiss].
 */
@Composable
fun LogoutDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = LocalAgakotiColors.current
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = colors.background,
        title = { Text(stringResource(R.string.confirm_logout), color = colors.text, fontSize = AgakotiDimens.titleLarge, fontWeight = FontWeight.SemiBold) },
        text = { Text(stringResource(R.string.logout_message), color = colors.text.copy(alpha = 0.75f), fontSize = AgakotiDimens.body) },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(stringResource(R.string.yes), color = colors.red, fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.cancel), color = colors.text)
            }
        },
    )
}
