/*
 * Renders an in-chat satisfaction prompt for a support message, plus a private five-star row
 * helper. CsatCard reads the message's csat data and picks one of two modes. If a rating is
 * already recorded on the message, it shows read-only stars, any stored feedback and a thanks
 * line. Otherwise it keeps the chosen rating, the typed feedback, a submitting flag and an error
 * flag in remembered state, and passes them to the caller's suspend onSubmit when the button is
 * tapped. Stars draws both modes, and each tap reports a 1-based star index.
 */
package com.caltevel.nezalab.agakoti.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltevel.nezalab.agakoti.R
import com.caltevel.nezalab.agakoti.domain.support.SupportMessage
import com.caltevel.nezalab.agakoti.ui.theme.AgakotiDimens
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors
import kotlinx.coroutines.launch

/**
 * Tint for filled stars; stars that are not filled use the text colour at 40% alpha instead.
 */
private val StarColor = Color(0xFFF5A623)

/** In-chat CSAT prompt. Once a rating is submitted, the input is replaced by
 *  a thanks confirmation. */
@Composable
fun CsatCard(message: SupportMessage, onSubmit: suspend (Int, Int, String) -> Unit) {
    val colors = LocalAgakotiColors.current
    // When the message has no csat data the card returns before emitting anything, so nothing is
    // drawn for it.
    val csat = message.csat ?: return
    val scope = rememberCoroutineScope()
    // Zero means no star has been chosen yet; canSubmit requires at least 1.
    var rating by remember { mutableIntStateOf(0) }
    var feedback by remember { mutableStateOf("") }
    // Set true on tap and reset only on failure, so after a successful call the button stays
    // disabled while this state is remembered.
    var submitting by remember { mutableStateOf(false) }
    // Drives the red error line; each new attempt clears it before calling onSubmit.
    var error by remember { mutableStateOf(false) }

    Row(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .clip(RoundedCornerShape(16.dp))
                .background(colors.card.copy(alpha = 0.92f))
                .padding(14.dp),
        ) {
            // An empty message body falls back to the default question string.
            val question = message.content.ifEmpty {
                stringResource(R.string.support_csat_question)
            }
            Text(question, color = colors.text, fontSize = 14.sp)
            Spacer(Modifier.size(12.dp))
            // The mode comes from the message's stored rating, not from the local rating state.
            if (csat.submittedRating != null) {
                // With interactive false no click handlers are attached, so the empty lambda is
                // never called.
                Stars(filledUpTo = csat.submittedRating, interactive = false) {}
                // Copying the value into a local lets the null check below smart-cast it.
                val submittedFeedback = csat.submittedFeedback
                if (submittedFeedback != null) {
                    Spacer(Modifier.size(6.dp))
                    Text(
                        submittedFeedback,
                        color = colors.text.copy(alpha = 0.6f),
                        fontSize = 12.sp,
                    )
                }
                Spacer(Modifier.size(6.dp))
                Text(
                    stringResource(R.string.support_csat_thanks),
                    color = colors.text.copy(alpha = 0.6f),
                    fontSize = 12.sp,
                )
            } else {
                // Tapping star i sets rating to i; for example, tapping the third star fills stars
                // 1 to 3 and makes rating 3.
                Stars(filledUpTo = rating, interactive = true) { rating = it }
                Spacer(Modifier.size(12.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(AgakotiDimens.smallRadius))
                        .background(colors.background)
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                ) {
                    // The placeholder sits under the text field in the same Box and disappears
                    // once any character is typed, including a space.
                    if (feedback.isEmpty()) {
                        Text(
                            stringResource(R.string.support_csat_feedback_placeholder),
                            color = colors.text.copy(alpha = 0.4f),
                            fontSize = 13.sp,
                        )
                    }
                    BasicTextField(
                        value = feedback,
                        onValueChange = { feedback = it },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(color = colors.text, fontSize = 13.sp),
                        cursorBrush = SolidColor(colors.primary),
                    )
                }
                if (error) {
                    Spacer(Modifier.size(6.dp))
                    Text(
                        stringResource(R.string.support_csat_error),
                        color = colors.red,
                        fontSize = 12.sp,
                    )
                }
                Spacer(Modifier.size(12.dp))
                // For example, rating 0 gives a disabled button at half alpha, while rating 4 with
                // no call in flight enables it.
                val canSubmit = rating >= 1 && !submitting
                Box(
                    modifier = Modifier
                        .align(Alignment.End)
                        .clip(RoundedCornerShape(AgakotiDimens.smallRadius))
                        .background(colors.primary.copy(alpha = if (canSubmit) 1f else 0.5f))
                        .clickable(enabled = canSubmit) {
                            // Set before launching, so the recomposition disables the click and a
                            // second tap cannot start a parallel call.
                            submitting = true
                            error = false
                            scope.launch {
                                try {
                                    // Sends the message id, the rating and the trimmed feedback,
                                    // so "  ok " becomes "ok" and whitespace-only input becomes an
                                    // empty string.
                                    onSubmit(message.id, rating, feedback.trim())
                                } catch (_: Exception) {
                                    // Any Exception lands here, including cancellation when the
                                    // scope leaves composition; it shows the error and re-enables
                                    // the button.
                                    error = true
                                    submitting = false
                                }
                            }
                        }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                ) {
                    Text(
                        stringResource(R.string.support_csat_submit),
                        color = colors.white,
                        fontSize = 13.sp,
                    )
                }
            }
        }
        // Leaves a 20dp gap to the right of the card, which takes 90% of the row width.
        Spacer(Modifier.width(20.dp))
    }
}

@Composable
private fun Stars(filledUpTo: Int, interactive: Boolean, onTap: (Int) -> Unit) {
    val colors = LocalAgakotiColors.current
    Row {
        // A filledUpTo of 0 leaves all five stars outlined, and any value of 5 or more fills them
        // all.
        for (i in 1..5) {
            val icon = if (i <= filledUpTo) Icons.Filled.Star else Icons.Outlined.StarBorder
            val tint = if (i <= filledUpTo) StarColor else colors.text.copy(alpha = 0.4f)
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier
                    .size(28.dp)
                    .then(if (interactive) Modifier.clickable { onTap(i) } else Modifier),
                tint = tint,
            )
            // Added after every star, including the last one.
            Spacer(Modifier.width(4.dp))
        }
    }
}
