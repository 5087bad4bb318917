package com.caltevel.nezalab.agakoti.data.support

import android.net.Uri

/** A file the user picked: its content Uri, display name, size (-1 unknown) and the resolver's MIME type. */
data class PickedFile(
    val uri: Uri,
    val name: String,
    val size: Long,
    val reportedMime: String?,
)
