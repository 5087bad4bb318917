package com.caltevel.nezalab.agakoti.domain.support

import java.util.Locale

/** Which files support chat takes, what they are, and how big they may be. */
object SupportAttachmentRules {
    /** Longest video that is sent. */
    const val maxVideoMinutes = 5

    /** Accepted extensions and their MIME types. */
    val extensionMime: Map<String, String> = linkedMapOf(
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "png" to "image/png",
        "gif" to "image/gif",
        "webp" to "image/webp",
        "heic" to "image/heic",
        "mp4" to "video/mp4",
        "mov" to "video/quicktime",
        "webm" to "video/webm",
        "3gp" to "video/3gpp",
        "m4a" to "audio/mp4",
        "mp3" to "audio/mpeg",
        "aac" to "audio/aac",
        "ogg" to "audio/ogg",
        "wav" to "audio/wav",
        "pdf" to "application/pdf",
        "txt" to "text/plain",
        "log" to "text/plain",
        "csv" to "text/csv",
        "zip" to "application/zip",
        "doc" to "application/msword",
        "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "xls" to "application/vnd.ms-excel",
        "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
    )

    /** The MIME type to upload under: the reported one when accepted, else the extension's;
     *  null when neither is accepted. */
    fun resolveMime(name: String, reportedMime: String?): String? {
        val reported = reportedMime?.lowercase(Locale.ROOT)?.substringBefore(';')?.trim()
        if (reported != null && reported in extensionMime.values) return reported
        val extension = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return extensionMime[extension]
    }

    fun kind(mime: String): SupportAttachment.Kind =
        when {
            mime.startsWith("image/") -> SupportAttachment.Kind.Image
            mime.startsWith("video/") -> SupportAttachment.Kind.Video
            mime.startsWith("audio/") -> SupportAttachment.Kind.Audio
            else -> SupportAttachment.Kind.File
        }

    /** "820 B", "14.2 KB", "3.1 MB"; empty when the size is unknown. */
    fun formatSize(bytes: Long?): String {
        if (bytes == null || bytes < 0) return ""
        if (bytes < 1024) return "$bytes B"
        val kb = bytes / 1024.0
        if (kb < 1024) return String.format(Locale.US, "%.1f KB", kb)
        return String.format(Locale.US, "%.1f MB", kb / 1024.0)
    }
}
