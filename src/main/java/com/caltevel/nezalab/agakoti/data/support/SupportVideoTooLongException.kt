package com.caltevel.nezalab.agakoti.data.support

/** A video longer than SupportAttachmentRules.maxVideoMinutes. */
class SupportVideoTooLongException(durationMs: Long) : Exception("Video is $durationMs ms long")
