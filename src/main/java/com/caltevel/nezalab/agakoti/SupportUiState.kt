package com.caltevel.nezalab.agakoti

import com.caltevel.nezalab.agakoti.domain.support.SupportConversation
import com.caltevel.nezalab.agakoti.domain.support.SupportMessage

/** Where the support chat stands: no identity yet, resolving the contact, usable, or failed. */
enum class SupportStatus {
    Idle,
    Connecting,
    Ready,
    Error,
}

/**
 * Support chat as the screens read it. `conversationId` null means a new conversation starts with
 * the next send; `visibleMessages` is the open conversation with un-echoed sends merged in;
 * `unreadCount` / `unreadIds` count agent replies not yet seen (the badge and NEW markers).
 */
data class SupportUiState(
    val status: SupportStatus = SupportStatus.Idle,
    val conversations: List<SupportConversation> = emptyList(),
    val conversationId: Int? = null,
    val visibleMessages: List<SupportMessage> = emptyList(),
    val unreadCount: Int = 0,
    val unreadIds: List<Int> = emptyList(),
)

/** The composer's attachments: staged cards, videos still being prepared, and the last error. */
data class SupportComposerState(
    val staged: List<StagedSupportAttachment> = emptyList(),
    val processing: List<ProcessingSupportAttachment> = emptyList(),
    val error: String? = null,
)
