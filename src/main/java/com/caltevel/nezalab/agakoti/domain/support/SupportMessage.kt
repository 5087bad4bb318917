/*
 * One support message: content, agent and activity flags, optional time, sender name, SupportCsat
 * and delivery status; attachments default to empty and fromBot to false.
 */
package com.caltevel.nezalab.agakoti.domain.support

data class SupportMessage(
    val id: Int,
    val content: String,
    val fromAgent: Boolean,
    val isActivity: Boolean,
    val createdAt: Long? = null,
    val senderName: String? = null,
    val csat: SupportCsat? = null,
    val deliveryStatus: SupportDeliveryStatus? = null,
    val attachments: List<SupportAttachment> = emptyList(),
    val fromBot: Boolean = false,
)
