package com.caltevel.nezalab.agakoti

import com.caltevel.nezalab.agakoti.domain.support.SupportAttachment
import com.caltevel.nezalab.agakoti.domain.support.SupportOutgoingFile

/** A file staged as a support attachment, with an optional preview path. */
data class StagedSupportAttachment(
    val key: Long,
    val file: SupportOutgoingFile,
    val kind: SupportAttachment.Kind,
    val previewPath: String? = null,
)
