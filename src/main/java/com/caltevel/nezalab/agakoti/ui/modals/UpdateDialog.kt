/*
 * Shows a modal for an update plan with its version name and optional release notes, followed by
 * either two action buttons or, while a download runs, a progress bar and a status line. The
 * dialog holds no state of its own. The caller passes the plan, the downloading flag and the
 * progress, handles onConfirm and onDismiss, and the dialog recomposes when those inputs change.
 * One dismissible flag drives the back-press, outside-tap and dismiss-request paths, so all three
 * lock and unlock together.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.caltevel.nezalab.agakoti.R
import com.caltevel.nezalab.agakoti.service.AppUpdatePlan
import com.caltevel.nezalab.agakoti.ui.theme.AgakotiDimens
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors

/**
 * Update modal: lets the user start or postpone the update download.
 * [progress] is shown as 0f while null, otherwise 0f..1f.
 * Non-forced updates can be deferred; forced updates and running downloads cannot be dismissed.
 */
@Composable
fun UpdateDialog(
    plan: AppUpdatePlan,
    downloading: Boolean,
    progress: Float?,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = LocalAgakotiColors.current
    // True only when the plan is not forced and no download is running. For example, forced =
    // false with downloading = true gives false, so the user cannot back out of a download already
    // started.
    val dismissible = !plan.forced && !downloading
    Dialog(
        onDismissRequest = { if (dismissible) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = dismissible,
            dismissOnClickOutside = dismissible,
        ),
    ) {
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(AgakotiDimens.inputRadius))
                .background(colors.background)
                .padding(AgakotiDimens.padding * 1.2f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.update_available_title),
                color = colors.text,
                fontSize = AgakotiDimens.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.update_to_version, plan.versionName),
                color = colors.text.copy(alpha = 0.7f),
                fontSize = AgakotiDimens.body,
            )
            // isNotBlank skips notes that are empty or only whitespace, and their spacer goes with
            // them, so no empty gap is left above the actions.
            if (plan.whatsNew.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = plan.whatsNew,
                    color = colors.text.copy(alpha = 0.7f),
                    fontSize = AgakotiDimens.body,
                )
            }
            Spacer(Modifier.height(AgakotiDimens.padding))
            // The progress bar takes the place of the button row, so onConfirm cannot be triggered
            // again while a download runs. The dialog does not switch into this state itself: it
            // only does so once the caller passes downloading = true.
            if (downloading) {
                LinearProgressIndicator(
                    progress = { progress ?: 0f },
                    modifier = Modifier.fillMaxWidth(),
                    color = colors.primary,
                    trackColor = colors.card,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.update_downloading),
                    color = colors.text.copy(alpha = 0.7f),
                    fontSize = AgakotiDimens.body,
                )
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // For a forced plan the Later button and its spacer are left out, and the
                    // Update now box, with weight 1f, fills the whole row. Otherwise both boxes
                    // have weight 1f and split the row equally, with half the padding between
                    // them.
                    if (!plan.forced) {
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
                                text = stringResource(R.string.update_later),
                                color = colors.text,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                        Spacer(Modifier.width(AgakotiDimens.padding / 2))
                    }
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
                            text = stringResource(R.string.update_now),
                            color = colors.white,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
    }
}
