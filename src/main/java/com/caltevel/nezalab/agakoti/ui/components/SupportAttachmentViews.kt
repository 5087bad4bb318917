/*
 * Compose views for attachments in the support chat. SupportAttachmentContent picks an image,
 * video, voice or file view by the attachment's kind. Tapping an image, video or file asks the
 * view model to open it, and passes a callback that shows the open-failed text as a composer
 * error. The voice bubble loads its local file and duration once per attachment id, and it falls
 * back to the file row if either is missing. It shares one player state with every other voice
 * bubble. StagedAttachmentChip and ProcessingAttachmentChip draw 64dp composer chips and share
 * RemoveBadge at their top-right corner.
 */
package com.caltevel.nezalab.agakoti.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.caltevel.nezalab.agakoti.ProcessingSupportAttachment
import com.caltevel.nezalab.agakoti.R
import com.caltevel.nezalab.agakoti.StagedSupportAttachment
import com.caltevel.nezalab.agakoti.SupportViewModel
import com.caltevel.nezalab.agakoti.data.support.SupportAttachmentCache
import com.caltevel.nezalab.agakoti.data.support.SupportVoicePlayer
import com.caltevel.nezalab.agakoti.domain.support.SupportAttachment
import com.caltevel.nezalab.agakoti.domain.support.SupportAttachmentRules
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors
import java.io.File
import kotlin.math.roundToInt

/** Renders one support attachment according to its kind. */
@Composable
fun SupportAttachmentContent(
    attachment: SupportAttachment,
    mine: Boolean,
    support: SupportViewModel,
) {
    // Only the Audio branch receives mine, because only the voice bubble colors itself by who sent
    // it.
    when (attachment.kind) {
        SupportAttachment.Kind.Image -> AttachmentImage(attachment, support)
        SupportAttachment.Kind.Video -> AttachmentVideo(attachment, support)
        SupportAttachment.Kind.Audio -> AttachmentVoice(attachment, mine, support)
        SupportAttachment.Kind.File -> AttachmentFile(attachment, support)
    }
}

@Composable
private fun AttachmentImage(attachment: SupportAttachment, support: SupportViewModel) {
    val colors = LocalAgakotiColors.current
    val context = LocalContext.current
    // Resolved during composition because the clickable lambda is not composable, so
    // stringResource cannot be called inside it.
    val openFailed = stringResource(R.string.support_open_failed)
    // Keyed by attachment.id, so a slot that is reused for a different attachment starts without
    // the earlier attachment's load error.
    var failed by remember(attachment.id) { mutableStateOf(false) }

    // The first non-null source wins: cached local file, then thumbnail URL, then full data URL.
    // For example, with no cached file and a null thumbUrl, dataUrl is loaded.
    val source: Any? = SupportAttachmentCache.localFile(context, attachment)
        ?: attachment.thumbUrl
        ?: attachment.dataUrl
    // The placeholder covers both a missing source and an earlier Coil failure, and the return
    // keeps AsyncImage from being composed.
    if (failed || source == null) {
        Box(
            modifier = Modifier
                .size(width = 160.dp, height = 96.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(colors.card.copy(alpha = 0.92f)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(R.string.support_image_load_failed),
                fontSize = 11.sp,
                color = colors.text.copy(alpha = 0.6f),
            )
        }
        return
    }
    // onError sets failed, which recomposes into the placeholder branch above. The image keeps its
    // aspect ratio within 220dp each way, and a tap opens the whole attachment through the view
    // model, not the source shown here.
    AsyncImage(
        model = source,
        contentDescription = attachment.name,
        onError = { failed = true },
        modifier = Modifier
            .widthIn(max = 220.dp)
            .heightIn(max = 220.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable { support.openAttachment(attachment) { support.showComposerError(openFailed) } },
        contentScale = ContentScale.Fit,
    )
}

@Composable
private fun AttachmentVideo(attachment: SupportAttachment, support: SupportViewModel) {
    val openFailed = stringResource(R.string.support_open_failed)
    val playVideo = stringResource(R.string.support_play_video)
    // Empty when size is null. Otherwise the label becomes the name, a dot separator and the
    // formatted size.
    val sizeText = attachment.size?.let { " · " + SupportAttachmentRules.formatSize(it) }.orEmpty()
    // The whole card is one tap target, and the semantics label stands in for the icon, whose
    // description is null.
    Column(
        modifier = Modifier
            .size(width = 200.dp, height = 120.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.Black.copy(alpha = 0.85f))
            .clickable { support.openAttachment(attachment) { support.showComposerError(openFailed) } }
            .semantics { contentDescription = playVideo },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Icons.Outlined.PlayCircle,
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = Color.White,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = attachment.name + sizeText,
            fontSize = 11.sp,
            color = Color.White.copy(alpha = 0.85f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 10.dp),
        )
    }
}

@Composable
private fun AttachmentVoice(
    attachment: SupportAttachment,
    mine: Boolean,
    support: SupportViewModel,
) {
    val colors = LocalAgakotiColors.current
    // Every voice bubble collects the same player state, so a change of playingId or progress
    // recomposes all of them.
    val playerState by support.voicePlayer.state.collectAsState()
    // file, duration and failed are all keyed by attachment.id, so a new attachment reloads
    // instead of showing the previous clip.
    var file by remember(attachment.id) { mutableStateOf<java.io.File?>(null) }
    var duration by remember(attachment.id) { mutableStateOf<Long?>(null) }
    var failed by remember(attachment.id) { mutableStateOf(false) }

    // Load the local file and read its duration; the bubble width scales
    // with the clip length.
    LaunchedEffect(attachment.id) {
        // The duration is read only when a file came back. Both values must be non-null to be
        // stored; otherwise failed is set and the bubble turns into a file row.
        val loaded = support.attachmentFile(attachment)
        val length = loaded?.let { SupportVoicePlayer.durationMs(it) }
        if (loaded != null && length != null) {
            file = loaded
            duration = length
        } else {
            failed = true
        }
    }

    // The fallback still lets the user open the attachment through the view model.
    if (failed) {
        AttachmentFile(attachment, support)
        return
    }

    val playing = playerState.playingId == attachment.id
    // Rounded to whole seconds with a floor of 1. For example, 400 ms gives 0.4, which rounds to 0
    // and is raised to 1, while 2600 ms gives 3. The value is null while loading.
    val seconds = duration?.let { d -> maxOf(1, ((d / 1000.0).roundToInt())) }
    // 96dp plus 2.4dp per second, counting at most 60 seconds. For example, 3 s gives 103.2dp, any
    // length of 60 s or more gives 240dp, and a bubble still loading is 96dp.
    val width = (96 + minOf(60, seconds ?: 0) * 2.4f).dp
    val contentColor = if (mine) colors.white else colors.primary
    val playVoice = stringResource(R.string.support_play_voice)

    Row(
        modifier = Modifier
            .width(width)
            .clip(RoundedCornerShape(16.dp))
            .background(if (mine) colors.primary else colors.card.copy(alpha = 0.92f))
            .clickable(enabled = file != null) {
                file?.let { support.voicePlayer.toggle(attachment.id, it) }
            }
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .semantics { contentDescription = playVoice },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A spinner stands in for the play icon until the file has loaded.
        if (file == null) {
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                strokeWidth = 2.dp,
                color = contentColor,
            )
        } else {
            Icon(
                if (playing) Icons.Outlined.Pause else Icons.Outlined.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = contentColor,
            )
        }
        Spacer(Modifier.width(8.dp))
        // Playback progress bar.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(4.dp)
                .clip(CircleShape)
                .background(contentColor.copy(alpha = 0.3f)),
        ) {
            // Only the bubble whose id is playing shows progress, and the others draw an empty
            // track. The value is clamped because fillMaxWidth takes a fraction, so 0.5 fills half
            // the track.
            val progress = if (playing) playerState.progress.coerceIn(0f, 1f) else 0f
            Box(
                modifier = Modifier
                    .fillMaxWidth(progress)
                    .height(4.dp)
                    .background(contentColor),
            )
        }
        Spacer(Modifier.width(8.dp))
        // Shows seconds followed by a double-quote mark, for example 3", and stays blank while
        // loading.
        Text(
            text = seconds?.let { "${it}\"" }.orEmpty(),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            color = contentColor,
        )
    }
}

@Composable
private fun AttachmentFile(attachment: SupportAttachment, support: SupportViewModel) {
    val colors = LocalAgakotiColors.current
    val openFailed = stringResource(R.string.support_open_failed)
    // Also used as the fallback for voice clips that failed to load, so it must handle any kind.
    Row(
        modifier = Modifier
            .widthIn(max = 280.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(colors.card.copy(alpha = 0.92f))
            .clickable { support.openAttachment(attachment) { support.showComposerError(openFailed) } }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            iconFor(attachment.kind),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = colors.primary,
        )
        Spacer(Modifier.width(10.dp))
        Column {
            // MiddleEllipsis keeps both the start of the name and its extension visible.
            Text(
                text = attachment.name,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                color = colors.text,
                maxLines = 1,
                overflow = TextOverflow.MiddleEllipsis,
            )
            // Receives size as it is, nullable, whereas the video card leaves the size text out
            // when it is null.
            Text(
                text = SupportAttachmentRules.formatSize(attachment.size),
                fontSize = 11.sp,
                color = colors.text.copy(alpha = 0.6f),
            )
        }
    }
}

/**
 * Image and File both fall through to the generic document icon.
 */
private fun iconFor(kind: SupportAttachment.Kind) = when (kind) {
    SupportAttachment.Kind.Video -> Icons.Outlined.Movie
    SupportAttachment.Kind.Audio -> Icons.Outlined.GraphicEq
    else -> Icons.Outlined.Description
}

/** Preview chip for a picked-but-not-yet-sent attachment, with a remove badge. */
@Composable
fun StagedAttachmentChip(item: StagedSupportAttachment, onRemove: () -> Unit) {
    val colors = LocalAgakotiColors.current
    Box(contentAlignment = Alignment.TopStart) {
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(colors.card.copy(alpha = 0.92f)),
            contentAlignment = Alignment.Center,
        ) {
            // A preview path gives a cropped thumbnail, with a play icon on top for videos.
            // Without one, the chip shows the kind icon and up to two lines of file name.
            when {
                item.previewPath != null -> {
                    AsyncImage(
                        model = File(item.previewPath),
                        contentDescription = item.file.name,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                    if (item.kind == SupportAttachment.Kind.Video) {
                        Icon(
                            Icons.Outlined.PlayCircle,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = Color.White,
                        )
                    }
                }
                else -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        iconFor(item.kind),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = colors.primary,
                    )
                    Text(
                        text = item.file.name,
                        fontSize = 9.sp,
                        color = colors.text,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(horizontal = 4.dp),
                    )
                }
            }
        }
        // Declared after the chip body so it draws on top of it, at the outer box's top-right
        // corner.
        RemoveBadge(onClick = onRemove, modifier = Modifier.align(Alignment.TopEnd))
    }
}

/** Chip shown while an attachment is being compressed, with a cancel badge. */
@Composable
fun ProcessingAttachmentChip(item: ProcessingSupportAttachment, onCancel: () -> Unit) {
    val colors = LocalAgakotiColors.current
    Box(contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(colors.card.copy(alpha = 0.92f))
                .semantics { contentDescription = item.name },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A determinate spinner whose progress is clamped to 0..1.
            CircularProgressIndicator(
                progress = { item.progress.coerceIn(0f, 1f) },
                modifier = Modifier.size(22.dp),
                strokeWidth = 2.dp,
                color = colors.primary,
            )
            Spacer(Modifier.height(4.dp))
            // The percentage uses the unclamped progress. For example, 0.456 becomes 45.6, which
            // rounds to 46.
            Text(
                text = stringResource(
                    R.string.support_compressing,
                    (item.progress * 100).roundToInt(),
                ),
                fontSize = 9.sp,
                color = colors.text,
                maxLines = 1,
            )
        }
        // Same badge as the staged chip, but it triggers cancellation of the compression.
        RemoveBadge(onClick = onCancel, modifier = Modifier.align(Alignment.TopEnd))
    }
}

@Composable
private fun RemoveBadge(onClick: () -> Unit, modifier: Modifier) {
    val removeAttachment = stringResource(R.string.support_remove_attachment)
    Box(
        modifier = modifier
            .offset(x = 6.dp, y = (-6).dp)
            .size(20.dp)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.6f))
            .clickable(onClick = onClick)
            .semantics { contentDescription = removeAttachment },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Outlined.Close,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = Color.White,
        )
    }
}
