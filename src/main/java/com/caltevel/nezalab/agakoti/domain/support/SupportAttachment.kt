package com.caltevel.nezalab.agakoti.domain.support

/**
 * One file on a support message. Server rows carry dataUrl/thumbUrl; an optimistic send or its
 * echo carries localPath, the file on this device. A null size means the server gave none.
 */
data class SupportAttachment(
    val id: Int,
    val kind: Kind,
    val name: String,
    val size: Long? = null,
    val dataUrl: String? = null,
    val thumbUrl: String? = null,
    val localPath: String? = null,
) {
    enum class Kind {
        Image,
        Audio,
        Video,
        File,
    }
}
