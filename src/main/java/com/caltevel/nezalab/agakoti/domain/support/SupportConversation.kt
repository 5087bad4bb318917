/*
 * Summarizes one support conversation: an id, nullable status, last-activity time and preview,
 * plus agent message ids.
 */
package com.caltevel.nezalab.agakoti.domain.support

data class SupportConversation(
    val id: Int,
    val status: String? = null,
    val lastActivityAt: Long? = null,
    val preview: String? = null,
    val latestAgentMessageId: Int,
    val agentMessageIds: List<Int>,
    val agentLastSeenAt: Long? = null,
)
