/*
 * Renders the support chat from the SupportViewModel state and composer flows. SupportScreen marks
 * the view model active while it is composed, and chooses between a connecting view, an error view
 * with retry, the conversation list and a single chat, based on the status and a saved showList
 * flag. Chat lists visibleMessages and places Composer under them. Composer keeps the draft text,
 * the input mode, the attach menu and a RecordingUi locally, and sends text, picked files and
 * voice notes through the view model. A voice note follows this path: a press checks the
 * microphone permission and starts voiceRecorder, a timer effect updates the elapsed time every
 * 200 ms and finishes the note at MAX_VOICE_MS, and the release either cancels the recording or
 * finishes it through finishVoice.
 */
package com.caltevel.nezalab.agakoti.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.caltevel.nezalab.agakoti.R
import com.caltevel.nezalab.agakoti.SupportStatus
import com.caltevel.nezalab.agakoti.SupportViewModel
import com.caltevel.nezalab.agakoti.domain.support.SupportConversation
import com.caltevel.nezalab.agakoti.ui.components.CsatCard
import com.caltevel.nezalab.agakoti.ui.components.ProcessingAttachmentChip
import com.caltevel.nezalab.agakoti.ui.components.StagedAttachmentChip
import com.caltevel.nezalab.agakoti.ui.components.SupportMessageBubble
import com.caltevel.nezalab.agakoti.ui.theme.AgakotiDimens
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay

/** Longest voice note; the recorder itself stops a little later. */
private const val MAX_VOICE_MS = 60_000L

/** Shorter notes are dropped with the too-short notice. */
private const val MIN_VOICE_MS = 1_000L

/**
 * Support chat: the conversation list, or one conversation with its messages and the composer
 * (attachments, text, hold-to-talk). The chat counts as presented while this screen is shown.
 */
@Composable
fun SupportScreen(
    support: SupportViewModel,
    onBack: () -> Unit,
) {
    // Collecting the StateFlow here makes the screen recompose each time the view model emits a
    // new state.
    val state by support.state.collectAsState()
    // The list opens first only when no conversation is selected but some exist; otherwise the
    // selected (or a new) conversation is shown.
    var showList by rememberSaveable { mutableStateOf(state.conversationId == null && state.conversations.isNotEmpty()) }

    // The effect is keyed on the view model, so a different instance gets setActive(false) on the
    // old one and setActive(true) on the new one. Leaving the screen also calls setActive(false).
    DisposableEffect(support) {
        support.setActive(true)
        onDispose { support.setActive(false) }
    }

    // Back from a conversation returns to the list when there is one; from the list it leaves.
    val backToList = !showList && state.conversations.isNotEmpty()
    // The header arrow and the system back both use this lambda, so they behave alike. backToList
    // is read again on each composition, so the lambda follows the current state.
    val onHeaderBack = {
        if (backToList) {
            support.startNewConversation()
            showList = true
        } else {
            onBack()
        }
    }
    // When backToList is false, system back is not intercepted here and passes on to the enclosing
    // handlers, not to onHeaderBack.
    BackHandler(enabled = backToList, onBack = onHeaderBack)

    Column(modifier = Modifier.fillMaxSize().padding(AgakotiDimens.padding)) {
        ScreenHeader(stringResource(R.string.support_title), onHeaderBack)
        Spacer(Modifier.height(AgakotiDimens.padding * 0.6f))
        // showList is kept across status changes, so after a reconnect or a retry the same view
        // returns. Any status other than Ready and Error shows the connecting view.
        when (state.status) {
            SupportStatus.Ready -> if (showList) {
                // Opening a conversation and starting a new one both tell the view model first and
                // then leave the list.
                ConversationList(
                    conversations = state.conversations,
                    unreadIds = state.unreadIds,
                    onOpen = { id ->
                        support.selectConversation(id)
                        showList = false
                    },
                    onNew = {
                        support.startNewConversation()
                        showList = false
                    },
                )
            } else {
                Chat(support)
            }
            // Retry is passed as a method reference to the view model.
            SupportStatus.Error -> ErrorState(onRetry = support::retry)
            else -> ConnectingState()
        }
    }
}

/**
 * Shows a centred spinner with a dimmed connecting message.
 */
@Composable
private fun ConnectingState() {
    val colors = LocalAgakotiColors.current
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(color = colors.primary)
            Spacer(Modifier.height(AgakotiDimens.padding * 0.6f))
            Text(stringResource(R.string.support_connecting), color = colors.text.copy(alpha = 0.7f), fontSize = AgakotiDimens.body)
        }
    }
}

/**
 * Shows a centred error title, a message and a retry button.
 */
@Composable
private fun ErrorState(onRetry: () -> Unit) {
    val colors = LocalAgakotiColors.current
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.support_error_title), color = colors.text, fontSize = AgakotiDimens.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.support_error_message), color = colors.text.copy(alpha = 0.7f), fontSize = AgakotiDimens.body, textAlign = TextAlign.Center)
            Spacer(Modifier.height(8.dp))
            PillButton(stringResource(R.string.retry), onRetry)
        }
    }
}

/**
 * The caller's modifier comes first, so a width such as fillMaxWidth applies to the outside of the
 * rounded, clickable area, while the padding sits inside it.
 */
@Composable
private fun PillButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val colors = LocalAgakotiColors.current
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(AgakotiDimens.radius))
            .background(colors.primary)
            .clickable(onClick = onClick)
            .padding(horizontal = AgakotiDimens.padding * 2, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = colors.white, fontSize = AgakotiDimens.titleMedium, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Lays out a full-width New button above a lazy list of conversation rows; tapping a row passes
 * that conversation's id to onOpen.
 */
@Composable
private fun ConversationList(
    conversations: List<SupportConversation>,
    unreadIds: List<Int>,
    onOpen: (Int) -> Unit,
    onNew: () -> Unit,
) {
    val colors = LocalAgakotiColors.current
    Column(Modifier.fillMaxSize()) {
        PillButton(stringResource(R.string.support_new_conversation), onNew, Modifier.fillMaxWidth())
        Spacer(Modifier.height(AgakotiDimens.padding * 0.6f))
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each row holds a title built from the id, an optional one-line preview, an optional
            // time, and an unread dot.
            items(conversations) { conv ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(AgakotiDimens.smallRadius))
                        .background(colors.card)
                        .clickable { onOpen(conv.id) }
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        // The conversation id is formatted into the support_conversation string
                        // resource.
                        Text(stringResource(R.string.support_conversation, conv.id), color = colors.text, fontSize = AgakotiDimens.titleSmall, fontWeight = FontWeight.SemiBold)
                        // A null or blank preview adds no line, so the row does not leave an empty
                        // gap.
                        conv.preview?.takeIf { it.isNotBlank() }?.let {
                            Text(it, color = colors.text.copy(alpha = 0.7f), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        conv.lastActivityAt?.let {
                            // Date(long) takes the value as epoch milliseconds and formats it in
                            // the default locale's short date and time. The remember call keyed on
                            // the timestamp formats it again only when lastActivityAt changes.
                            val time = remember(it) { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(it)) }
                            Text(time, color = colors.text.copy(alpha = 0.5f), fontSize = 11.sp)
                        }
                    }
                    // A dot marks conversations with agent replies not seen yet.
                    if (conv.id in unreadIds) {
                        Spacer(Modifier.width(8.dp))
                        Box(Modifier.size(10.dp).clip(CircleShape).background(colors.red))
                    }
                }
            }
        }
    }
}

/**
 * Shows the visible messages, or an empty-state message when there are none, with the composer
 * fixed below them.
 */
@Composable
private fun Chat(support: SupportViewModel) {
    val colors = LocalAgakotiColors.current
    val state by support.state.collectAsState()
    val messages = state.visibleMessages
    val listState = rememberLazyListState()
    // Keeps the newest message in view whenever one is added.
    LaunchedEffect(messages.size) {
        // scrollToItem jumps to the item without animating. Because the effect is keyed on the
        // list size, a change that keeps the count the same does not scroll.
        if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex)
    }
    Column(Modifier.fillMaxSize()) {
        // The weight gives the message area all the height the composer leaves over, which keeps
        // the composer at the bottom.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (messages.isEmpty()) {
                Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.support_empty_title), color = colors.text, fontSize = AgakotiDimens.titleMedium, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    Text(stringResource(R.string.support_empty_message), color = colors.text.copy(alpha = 0.7f), fontSize = AgakotiDimens.body, textAlign = TextAlign.Center)
                }
            } else {
                LazyColumn(
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    contentPadding = PaddingValues(vertical = 8.dp),
                ) {
                    // A message with CSAT data is drawn as a rating card that submits through
                    // submitCsat; every other message is drawn as a bubble that is given resend
                    // and the view model.
                    items(messages) { message ->
                        if (message.csat != null) {
                            CsatCard(message, support::submitCsat)
                        } else {
                            SupportMessageBubble(message, support::resend, support)
                        }
                    }
                }
            }
        }
        Composer(support)
    }
}

/**
 * The draft text and the input mode use rememberSaveable, so they survive configuration changes.
 * The open menu and an active recording use plain remember and do not.
 */
@Composable
private fun Composer(support: SupportViewModel) {
    val colors = LocalAgakotiColors.current
    val context = LocalContext.current
    val composer by support.composer.collectAsState()
    var text by rememberSaveable { mutableStateOf("") }
    var voiceMode by rememberSaveable { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    var recording by remember { mutableStateOf<RecordingUi?>(null) }

    // The strings are read here because stringResource can be called only during composition, and
    // the permission and gesture callbacks below run outside it.
    val micDenied = stringResource(R.string.support_mic_denied)
    val voiceFailed = stringResource(R.string.support_voice_failed)
    val voiceTooShort = stringResource(R.string.support_voice_too_short)
    // Picked URIs are handed to addPicked with raw set to false. A cancelled pick returns an empty
    // list, which is passed on unchanged.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        support.addPicked(uris, raw = false)
    }
    // A grant does nothing else here; the user has to press the talk button again to start
    // recording.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) support.showComposerError(micDenied)
    }

    // Stops the recorder and sends the clip; a failed or too short clip only shows its notice.
    val finishVoice = {
        recording = null
        val clip = support.voiceRecorder.stop()
        when {
            // Setting recording to null before stop ends both the ticking loop and the gesture's
            // wait for it, and it also tells the gesture that the note is already handled.
            clip == null -> support.showComposerError(voiceFailed)
            // Example: a clip of 800 ms is under the 1 000 ms minimum, so its file is deleted and
            // only the too-short notice is shown.
            clip.durationMs < MIN_VOICE_MS -> {
                clip.file.delete()
                support.showComposerError(voiceTooShort)
            }
            else -> support.sendVoice(clip)
        }
    }

    // Ticks the elapsed time while recording and sends the note once the limit is reached.
    LaunchedEffect(recording != null) {
        // The effect is keyed on whether a recording exists. It starts when recording becomes
        // non-null and is cancelled when recording becomes null again.
        while (recording != null) {
            delay(200)
            // The elapsed time is read from the recorder, not counted here, so a missed tick does
            // not make the displayed time drift.
            val elapsed = support.voiceRecorder.elapsedMs
            // Example: when the 300th tick reads 60 000 ms, finishVoice sends the note and clears
            // recording, and the loop stops.
            if (elapsed >= MAX_VOICE_MS) finishVoice() else recording = recording?.copy(elapsedMs = elapsed)
        }
    }

    // The panel appears above the error and the input row only while a recording exists.
    recording?.let { RecordingPanel(it) }

    // Tapping the error text clears it.
    composer.error?.let { error ->
        Text(
            text = error,
            modifier = Modifier.fillMaxWidth().clickable { support.clearComposerError() }.padding(vertical = 6.dp),
            color = colors.red,
            fontSize = 12.sp,
        )
    }

    // The chip row is composed only when some item is processing or staged. Processing chips come
    // first, and each chip removes its own item by key.
    if (composer.processing.isNotEmpty() || composer.staged.isNotEmpty()) {
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(top = 8.dp, bottom = 4.dp, end = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            composer.processing.forEach { item -> ProcessingAttachmentChip(item) { support.cancelProcessing(item.key) } }
            composer.staged.forEach { item -> StagedAttachmentChip(item) { support.removeStaged(item.key) } }
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The Box anchors the dropdown menu to the attach icon.
        Box {
            ComposerIcon(
                icon = { Icon(Icons.Outlined.AttachFile, contentDescription = stringResource(R.string.support_attach), tint = colors.primary) },
                onClick = { menuOpen = true },
            )
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                listOf(
                    R.string.support_attach_image to "image/*",
                    R.string.support_attach_video to "video/*",
                    R.string.support_attach_file to "*/*",
                ).forEach { (label, mime) ->
                    DropdownMenuItem(
                        text = { Text(stringResource(label)) },
                        onClick = {
                            menuOpen = false
                            picker.launch(mime)
                        },
                    )
                }
            }
        }
        // Switching to voice mode keeps the draft text, because text is separate state and comes
        // back when keyboard mode returns.
        ComposerIcon(
            icon = {
                if (voiceMode) {
                    Icon(Icons.Outlined.Keyboard, contentDescription = stringResource(R.string.support_keyboard_mode), tint = colors.primary)
                } else {
                    Icon(Icons.Outlined.Mic, contentDescription = stringResource(R.string.support_voice_mode), tint = colors.primary)
                }
            },
            onClick = { voiceMode = !voiceMode },
        )
        Spacer(Modifier.width(6.dp))
        if (voiceMode) {
            // The hold area turns a light primary tint while a recording exists.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp)
                    .clip(RoundedCornerShape(AgakotiDimens.inputRadius))
                    .background(if (recording != null) colors.primary.copy(alpha = 0.2f) else colors.card)
                    .pointerInput(support) {
                        // awaitEachGesture handles one press at a time, and each press makes its
                        // own permission check.
                        awaitEachGesture {
                            val down = awaitFirstDown()
                            // Without the permission, the press only asks for it and then ends;
                            // nothing is recorded.
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                micPermission.launch(Manifest.permission.RECORD_AUDIO)
                                return@awaitEachGesture
                            }
                            // An exception thrown from start is caught and shown as the
                            // voice-failed notice, and no recording state is set.
                            if (runCatching { support.voiceRecorder.start() }.isFailure) {
                                support.showComposerError(voiceFailed)
                                return@awaitEachGesture
                            }
                            // A non-null recording shows the panel and starts the ticking effect
                            // above.
                            recording = RecordingUi(0L, false)
                            // Sliding the finger above the button turns the release into a cancel.
                            val cancelLine = -60.dp.toPx()
                            // Only the latest position counts, so sliding back down before release
                            // clears the cancel.
                            var cancel = false
                            while (true) {
                                // Only the first pointer is followed. If it drops out of the
                                // event, the loop ends as though the finger were released.
                                val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                                if (!change.pressed) break
                                // The position is measured from the box's top, so the cancel
                                // begins more than 60 dp above the box. For example, at a density
                                // of 2 the threshold is -120 px.
                                cancel = change.position.y < cancelLine
                                recording = recording?.copy(cancelIntent = cancel)
                            }
                            // A null recording means the length limit already sent the note.
                            if (recording == null) return@awaitEachGesture
                            // A cancel discards the recording through the recorder without sending
                            // anything.
                            if (cancel) {
                                recording = null
                                support.voiceRecorder.cancel()
                            } else {
                                finishVoice()
                            }
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The label follows the recording state: idle shows hold-to-talk, a pending cancel
                // shows release-to-cancel, and otherwise it shows release-to-send.
                val label = when {
                    recording == null -> R.string.support_hold_to_talk
                    recording?.cancelIntent == true -> R.string.support_release_to_cancel
                    else -> R.string.support_release_to_send
                }
                Text(stringResource(label), color = colors.text, fontSize = AgakotiDimens.body, fontWeight = FontWeight.SemiBold)
            }
        } else {
            // The draft is cleared only when sendComposer returns true, so a rejected send keeps
            // what the user typed.
            val send = { if (support.sendComposer(text)) text = "" }
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 44.dp)
                    .clip(RoundedCornerShape(AgakotiDimens.inputRadius))
                    .background(colors.card)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder is drawn beneath the field in the same box and shows only while
                // the text is empty.
                if (text.isEmpty()) {
                    Text(stringResource(R.string.support_placeholder), color = colors.text.copy(alpha = 0.4f), fontSize = AgakotiDimens.body)
                }
                // The field grows to at most four lines, and the keyboard's Send action runs the
                // same send as the icon.
                BasicTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = colors.text, fontSize = AgakotiDimens.body),
                    cursorBrush = SolidColor(colors.primary),
                    maxLines = 4,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { send() }),
                )
            }
            Spacer(Modifier.width(6.dp))
            // The send icon uses the same send lambda, so both ways of sending clear the draft
            // under the same rule.
            ComposerIcon(
                icon = { Icon(Icons.Outlined.Send, contentDescription = null, tint = colors.primary) },
                onClick = send,
            )
        }
    }
}

/**
 * The circle clip keeps the ripple round within the 40 dp touch target.
 */
@Composable
private fun ComposerIcon(icon: @Composable () -> Unit, onClick: () -> Unit) {
    Box(
        modifier = Modifier.size(40.dp).clip(CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { icon() }
}

/**
 * Example: at 52 300 ms elapsed, seconds is 52 and the time reads "0:52". remaining is (60 000 −
 * 52 300) / 1 000, which is 7 after truncation, so the countdown shows.
 */
@Composable
private fun RecordingPanel(recording: RecordingUi) {
    val colors = LocalAgakotiColors.current
    val seconds = recording.elapsedMs / 1000
    // After the limit the difference is negative, and coerceAtLeast holds it at 0 rather than
    // showing a negative count.
    val remaining = ((MAX_VOICE_MS - recording.elapsedMs) / 1000).coerceAtLeast(0)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AgakotiDimens.smallRadius))
            .background(if (recording.cancelIntent) colors.red.copy(alpha = 0.12f) else colors.card)
            .padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Example: 75 seconds gives 75 / 60 = 1 and 75 % 60 = 15, so the time reads "1:15".
        Text("%d:%02d".format(seconds / 60, seconds % 60), color = colors.text, fontSize = AgakotiDimens.titleMedium, fontWeight = FontWeight.SemiBold)
        // The countdown appears for the last ten seconds only.
        if (remaining <= 10) {
            // remaining is a Long, so it is converted to Int for the format argument.
            Text(stringResource(R.string.support_recording_remaining, remaining.toInt()), color = colors.red, fontSize = 12.sp)
        }
        Text(stringResource(R.string.support_recording_hint), color = colors.text.copy(alpha = 0.6f), fontSize = 12.sp)
    }
}
