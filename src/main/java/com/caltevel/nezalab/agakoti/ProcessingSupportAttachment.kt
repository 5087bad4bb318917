package com.caltevel.nezalab.agakoti

/** A support attachment being processed, with its progress. */
data class ProcessingSupportAttachment(
    val key: Long,
    val name: String,
    val progress: Float = 0f,
)
