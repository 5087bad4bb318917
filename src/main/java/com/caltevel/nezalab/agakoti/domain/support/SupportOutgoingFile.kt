/*
 * Describes an outgoing file by name, MIME type and filesystem path.
 */
package com.caltevel.nezalab.agakoti.domain.support

import java.io.File

data class SupportOutgoingFile(
    val name: String,
    val mimeType: String,
    val path: String,
) {
    /**
     * Read from disk on every access; File.length() gives 0 when the path does not exist.
     */
    val size: Long get() = File(path).length()
}
