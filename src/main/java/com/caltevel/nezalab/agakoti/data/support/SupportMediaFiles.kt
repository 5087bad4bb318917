/*
 * Turns content URIs the user picked into app-owned files for support attachments. describe reads
 * the display name and size into a PickedFile. That size drives the early rejection in copyRaw and
 * the keep-original checks in compressImage. compressImage either falls back to copyRaw or
 * decodes, downsamples, rotates, flattens onto white and re-encodes the image as JPEG.
 * videoThumbnail reads an already-copied local file rather than a URI, and every suspend function
 * switches to Dispatchers.IO itself.
 */
package com.caltevel.nezalab.agakoti.data.support

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val COMPRESS_FORMAT_QUALITY = 85
/**
 * Long-edge limit in pixels for video thumbnails.
 */
private const val MAX_VIDEO_THUMB_DIMENSION = 240
private const val VIDEO_THUMB_QUALITY = 80

/** 피커에서 고른 원본 파일을 앱 소유 임시 파일로 확보하고 압축한다. Dispatchers.IO. */
object SupportMediaFiles {

    /** ContentResolver에서 표시 정보(이름·크기·타입)를 조회. 조회 실패 시 fallbackName과 크기 -1을 쓴다. */
    fun describe(context: Context, uri: Uri, fallbackName: String): PickedFile {
        // These stay null and -1 when the cursor is empty or when runCatching swallows a query
        // exception.
        var name: String? = null
        var size = -1L
        runCatching {
            context.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null,
                null,
                null,
            )?.use {
                if (it.moveToFirst()) {
                    val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                    if (nameIndex >= 0) name = it.getString(nameIndex)
                    // A provider may report a null size, which leaves -1 meaning unknown.
                    if (sizeIndex >= 0 && !it.isNull(sizeIndex)) size = it.getLong(sizeIndex)
                }
            }
        }

        // A blank display name also falls back, and reportedMime is whatever getType returns,
        // possibly null.
        return PickedFile(
            uri = uri,
            name = name?.takeIf { it.isNotBlank() } ?: fallbackName,
            size = size,
            reportedMime = context.contentResolver.getType(uri),
        )
    }

    /** 20MB 초과 시 읽기 도중 중단한다. Dispatchers.IO. */
    suspend fun copyRaw(
        context: Context,
        picked: PickedFile,
        extension: String,
    ): File = withContext(Dispatchers.IO) {
        // This early check only uses the reported size, so an unknown size of -1 passes and the
        // running total below enforces the limit instead.
        if (picked.size > 20_971_520L) throw SupportAttachmentRejectedException("too large")
        val out = SupportAttachmentCache.newOutgoingFile(context, extension)
        val input = context.contentResolver.openInputStream(picked.uri) ?: throw IOException("cannot open")
        var total = 0L
        input.use { inputStream ->
            out.outputStream().use { outputStream ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = inputStream.read(buffer)
                    if (read < 0) break
                    total += read
                    // The total is checked before writing, so the chunk that crosses the limit is
                    // never written and the partial file is removed.
                    if (total > 20_971_520L) {
                        out.delete()
                        throw SupportAttachmentRejectedException("too large")
                    }
                    outputStream.write(buffer, 0, read)
                }
            }
        }
        // A source that yields no bytes is rejected after copying, and its file is deleted.
        if (total == 0L) {
            out.delete()
            throw SupportAttachmentRejectedException("empty")
        }
        out
    }

    /**
     * 이미지를 크기 축소·EXIF 회전 반영·품질 85로 압축한다.
     * 1× 원본을 디코딩하지 않도록 inSampleSize로 (대략) 2560px 이하 길이로 줄인다.
     * 압축 결과가 원본보다 커지면 원본을 그대로 쓴다(HEIC는 항상 압축본을 쓴다).
     * GIF는 압축하지 않고, 애니메이션 보존을 위해 원본을 그대로 쓴다.
     */
    suspend fun compressImage(
        context: Context,
        picked: PickedFile,
        mimeType: String,
    ): Pair<File, String> = withContext(Dispatchers.IO) {
        // The extension comes from the display name, lowercased, with "jpg" when there is no dot,
        // e.g. "IMG_1.HEIC" gives "heic".
        val extension = picked.name.substringAfterLast('.', "jpg").lowercase()
        if (mimeType == "image/gif") return@withContext copyRaw(context, picked, "gif") to mimeType

        // Bounds-only decoding reads the dimensions without allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(picked.uri)?.use {
            BitmapFactory.decodeStream(it, null, bounds)
        }
        val width = bounds.outWidth
        val height = bounds.outHeight
        // Images whose size can't be read are sent unchanged.
        if (width <= 0 || height <= 0) {
            return@withContext copyRaw(context, picked, extension) to mimeType
        }
        val longEdge = maxOf(width, height)
        // 이미 한도 길이이고 2MB 이하이며 HEIC가 아니면 재인코딩하지 않는다.
        val alreadySmall = longEdge <= 2560 &&
            picked.size in 1..2_097_152L &&
            mimeType != "image/heic"

        if (alreadySmall) {
            return@withContext copyRaw(context, picked, extension) to mimeType
        }

        // 디코딩 결과 비트맵이 한도 길이 아래로 내려가지 않는 선에서 절반씩 줄인다.
        var sampleSize = 1
        // For a long edge of 8000, 8000/2=4000 is at least 2560, so sampleSize becomes 2. Then
        // 8000/4=2000 stops the loop, giving a decode of about 4000px.
        while (longEdge / (sampleSize * 2) >= 2560) sampleSize *= 2

        // The stream is reopened because the bounds pass consumed the previous one.
        val decoded = context.contentResolver.openInputStream(picked.uri)?.use { input ->
            val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            BitmapFactory.decodeStream(input, null, decodeOptions)
        } ?: return@withContext copyRaw(context, picked, extension) to mimeType

        // EXIF 회전을 픽셀에 반영한다.
        val degrees = context.contentResolver.openInputStream(picked.uri)?.use { input ->
            val exif = runCatching { ExifInterface(input) }.getOrNull()
            // Mirrored and transposed orientations fall to 0, so only pure rotations are applied.
            when (exif?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } ?: 0f

        // Continuing the example, 2560/4000 gives 0.64 and a 2560px long edge. Smaller bitmaps
        // keep scale 1 and are never upscaled.
        val scale = minOf(1f, 2560f / maxOf(decoded.width, decoded.height))
        // Scaling is applied before rotation, and createBitmap sizes the result to the rotated
        // bounds.
        val matrix = Matrix().apply {
            postScale(scale, scale)
            if (degrees != 0f) postRotate(degrees)
        }
        val transformed = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        // 알파 채널 이미지는 JPEG 변환 시 검게 변하지 않도록 흰색 바탕을 깐다.
        val flattened = Bitmap.createBitmap(transformed.width, transformed.height, Bitmap.Config.ARGB_8888)
        android.graphics.Canvas(flattened).apply {
            drawColor(Color.WHITE)
            drawBitmap(transformed, 0f, 0f, null)
        }
        // createBitmap can return the source itself, so transformed is recycled only when it is a
        // separate bitmap.
        if (transformed !== decoded) transformed.recycle()
        decoded.recycle()

        val out = SupportAttachmentCache.newOutgoingFile(context, "jpg")
        out.outputStream().use { flattened.compress(Bitmap.CompressFormat.JPEG, COMPRESS_FORMAT_QUALITY, it) }
        flattened.recycle()

        // 원본보다 커졌다면(HEIC 제외) 원본을 그대로 보낸다.
        val rawSize = picked.size
        // If a 1.5MB original re-encodes to 1.8MB, the JPEG is dropped and the original goes with
        // its own MIME type. With an unknown size, the JPEG is always kept.
        if (rawSize in 1..20_971_520L && out.length() >= rawSize && mimeType != "image/heic") {
            out.delete()
            copyRaw(context, picked, extension) to mimeType
        } else {
            out to "image/jpeg"
        }
    }

    /** 동영상 첫 프레임을 JPEG 썸네일로 뽑는다. 실패 시 null. */
    suspend fun videoThumbnail(context: Context, file: File): File? = withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.absolutePath)
            // Time 0 is in microseconds, asking for a frame at the very start.
            val frame = retriever.getFrameAtTime(0) ?: return@withContext null
            // A 1920x1080 frame gets scale 0.125 and becomes 240x135, and maxOf(1, …) keeps each
            // side at least one pixel.
            val scale = minOf(1f, MAX_VIDEO_THUMB_DIMENSION.toFloat() / maxOf(frame.width, frame.height))
            val scaled = Bitmap.createScaledBitmap(
                frame,
                maxOf(1, (frame.width * scale).roundToInt()),
                maxOf(1, (frame.height * scale).roundToInt()),
                true,
            )
            val out = SupportAttachmentCache.newOutgoingFile(context, "thumb.jpg")
            out.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, VIDEO_THUMB_QUALITY, it) }
            if (scaled !== frame) scaled.recycle()
            frame.recycle()
            out
        } catch (_: Exception) {
            null
        } finally {
            // Release runs on every path, and any exception it throws is ignored.
            runCatching { retriever.release() }
        }
    }
}
