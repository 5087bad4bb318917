package com.caltevel.nezalab.agakoti.domain.support

/**
 * Delivery and read-state rules for the visitor's own messages.
 *
 * A saved visitor message is 'Sent'; it steps up to 'Read' once it was created at or before the
 * read watermark: the agent's last-seen marker, raised by the newest human agent reply in the list.
 * Pure functions, no I/O.
 */
object SupportReceipts {
    /** A reply written by a human agent: not a bot, an activity row or a rating card. */
    private fun isHumanReply(m: SupportMessage): Boolean =
        m.fromAgent && !m.fromBot && !m.isActivity && m.csat == null

    private fun isVisitorMessage(m: SupportMessage): Boolean =
        !m.fromAgent && !m.isActivity && m.csat == null

    /**
     * Stamp every visitor message whose delivery is settled ('Sent' or 'Read'). In-flight sends and
     * failures keep their stage. Agent, activity and rating rows pass through untouched.
     */
    fun stamp(
        messages: List<SupportMessage>,
        agentLastSeenAt: Long?,
    ): List<SupportMessage> {
        // With no last-seen marker and no human reply, the watermark stays at Long.MIN_VALUE, so
        // every settled visitor message stays 'Sent'.
        var watermark = agentLastSeenAt ?: Long.MIN_VALUE
        // Raise the watermark to the newest human agent reply.
        for (m in messages) {
            val createdAt = m.createdAt ?: continue
            // Bot replies, activity rows and rating cards do not count as the agent having read
            // anything.
            if (isHumanReply(m) && createdAt > watermark) watermark = createdAt
        }
        return messages.map { m ->
            if (!isVisitorMessage(m) ||
                m.deliveryStatus == SupportDeliveryStatus.Sending ||
                m.deliveryStatus == SupportDeliveryStatus.Failed
            ) {
                return@map m
            }
            val createdAt = m.createdAt
            // A visitor message with no createdAt can't be placed against the watermark, so it
            // stays 'Sent'. Equality counts as read: created at 5000 with a watermark of 5000
            // gives 'Read'.
            val computed = if (createdAt == null || createdAt > watermark) SupportDeliveryStatus.Sent else SupportDeliveryStatus.Read
            // The original instance is returned when nothing changes, so unchanged rows keep their
            // identity.
            if (m.deliveryStatus == computed) m else m.copy(deliveryStatus = computed)
        }
    }

    /** Whether a shown list still holds a message that is saved ('Sent') but not yet 'Read'. */
    fun hasUnread(messages: List<SupportMessage>): Boolean = messages.any { it.deliveryStatus == SupportDeliveryStatus.Sent }
}
