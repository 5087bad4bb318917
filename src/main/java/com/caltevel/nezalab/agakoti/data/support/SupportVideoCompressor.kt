package com.caltevel.nezalab.agakoti.data.support

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.caltevel.nezalab.agakoti.domain.support.SupportAttachmentRules
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Prepares a picked video for upload. It enforces the length limit; no transcoder ships with the
 * app, so a clip within the limit ends in an IOException and the caller uploads the original.
 */
object SupportVideoCompressor {
    suspend fun compress(context: Context, uri: Uri, onProgress: (Float) -> Unit): File = withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        val durationMs = try {
            retriever.setDataSource(context, uri)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        } finally {
            runCatching { retriever.release() }
        }
        if (durationMs != null && durationMs > SupportAttachmentRules.maxVideoMinutes * 60_000L) {
            throw SupportVideoTooLongException(durationMs)
        }
        onProgress(0f)
        throw IOException("No video transcoder available")
    }
}
