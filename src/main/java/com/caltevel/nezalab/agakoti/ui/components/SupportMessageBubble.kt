/*
 * Renders one support-chat message in Compose. Activity events stop early as a plain caption.
 * Every other message is placed by whether an agent sent it, stacking sender name, attachments,
 * the text bubble and a meta row. SupportMessageBubble derives `mine` from fromAgent and passes it
 * to the attachment renderer and to MetaRow, so the sender side drives alignment, colours and
 * whether status icons appear. MetaRow formats the timestamp and, for a failed message, sends a
 * tap back to the caller's onResend with the message id. All colours come from LocalAgakotiColors.
 */
package com.caltevel.nezalab.agakoti.ui.components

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.DoneAll
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltevel.nezalab.agakoti.R
import com.caltevel.nezalab.agakoti.SupportViewModel
import com.caltevel.nezalab.agakoti.domain.support.SupportDeliveryStatus
import com.caltevel.nezalab.agakoti.domain.support.SupportMessage
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors
import java.text.DateFormat
import java.util.Date

/**
 * One support message: a centered faded line for activity events, otherwise a
 * coloured bubble (primary for the visitor on the right, card colour for the agent
 * on the left) with optional attachments and a meta row carrying time + delivery status.
 */
@Composable
fun SupportMessageBubble(
    message: SupportMessage,
    onResend: (Int) -> Unit,
    support: SupportViewModel,
) {
    val colors = LocalAgakotiColors.current

    // Activity events return before the attachment, bubble and meta-row code, so they never show
    // attachments, time or delivery status.
    if (message.isActivity) {
        Text(
            text = message.content,
            color = colors.text.copy(alpha = 0.6f),
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        return
    }

    val agent = message.fromAgent
    // Any message not flagged fromAgent counts as the visitor's own, and that choice decides
    // colours, alignment and status icons below.
    val mine = !agent

    Box(
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Capping the column at 85% of the row leaves at least 15% of empty space on the opposite
        // side. The Box alignment pins the column left for agents and right for the visitor.
        Column(
            horizontalAlignment = if (agent) Alignment.Start else Alignment.End,
            verticalArrangement = Arrangement.Top,
            modifier = Modifier
                .align(if (agent) Alignment.TopStart else Alignment.TopEnd)
                .fillMaxWidth(0.85f),
        ) {
            // Only agent messages show a sender line, so a visitor message never shows a name even
            // when senderName is set.
            if (agent && message.senderName != null) {
                Text(
                    text = message.senderName,
                    color = colors.text.copy(alpha = 0.6f),
                    fontSize = 11.sp,
                )
                Spacer(Modifier.size(3.dp))
            }

            // Each attachment gets a 4dp spacer after it, including the last one, so there is a
            // gap before the bubble or the meta row.
            message.attachments.forEach { att ->
                SupportAttachmentContent(att, mine, support)
                Spacer(Modifier.size(4.dp))
            }

            // Empty content skips the bubble, so an attachment-only message shows just its
            // attachments and the meta row.
            if (message.content.isNotEmpty()) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(if (mine) colors.primary else colors.card.copy(alpha = 0.92f))
                        .padding(horizontal = 12.dp, vertical = 9.dp),
                ) {
                    // The accent passed to inlineMarkdown is white on the visitor's
                    // primary-coloured bubble and primary on the agent's card-coloured bubble.
                    val accent = if (mine) colors.white else colors.primary
                    Text(
                        text = inlineMarkdown(message.content, accent),
                        color = if (mine) colors.white else colors.text,
                        fontSize = 14.sp,
                    )
                }
            }

            Spacer(Modifier.size(3.dp))
            MetaRow(message, mine = mine, onResend = onResend)
        }
    }
}

@Composable
private fun MetaRow(message: SupportMessage, mine: Boolean, onResend: (Int) -> Unit) {
    val colors = LocalAgakotiColors.current
    // The time stays null when createdAt is null. It is read as epoch milliseconds and formatted
    // in the device locale's short time style. remember is keyed on the timestamp, so formatting
    // runs again only when createdAt changes.
    val time = message.createdAt?.let {
        remember(it) { DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(it)) }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // With no time and no visible status, the row is empty but still takes its place after the
        // 3dp spacer.
        if (!time.isNullOrEmpty()) {
            Text(text = time, color = colors.text.copy(alpha = 0.6f), fontSize = 10.sp)
        }
        // Status icons appear only on the visitor's own messages. A null status or an agent
        // message leaves only the time, and the leading spacer sits inside the check so no stray
        // gap appears.
        message.deliveryStatus?.let { status ->
            if (mine) {
                Spacer(Modifier.width(4.dp))
                when (status) {
                    SupportDeliveryStatus.Sending -> Icon(
                        imageVector = Icons.Outlined.Schedule,
                        contentDescription = null,
                        tint = colors.text.copy(alpha = 0.6f),
                        modifier = Modifier.size(12.dp),
                    )
                    SupportDeliveryStatus.Sent -> Icon(
                        imageVector = Icons.Outlined.Check,
                        contentDescription = stringResource(R.string.support_sent),
                        tint = colors.text.copy(alpha = 0.6f),
                        modifier = Modifier.size(12.dp),
                    )
                    // Read uses a larger icon and the primary tint to set it apart from the single
                    // Sent check.
                    SupportDeliveryStatus.Read -> Icon(
                        imageVector = Icons.Outlined.DoneAll,
                        contentDescription = stringResource(R.string.support_read),
                        tint = colors.primary,
                        modifier = Modifier.size(14.dp),
                    )
                    // The icon and the retry label form one clickable row. Tapping it only calls
                    // onResend with the message id; the row stays until the message's
                    // deliveryStatus changes.
                    SupportDeliveryStatus.Failed -> Row(
                        modifier = Modifier.clickable { onResend(message.id) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.ErrorOutline,
                            contentDescription = null,
                            tint = colors.red,
                            modifier = Modifier.size(12.dp),
                        )
                        Spacer(Modifier.width(3.dp))
                        Text(text = stringResource(R.string.retry), color = colors.red, fontSize = 10.sp)
                    }
                }
            }
        }
    }
}
