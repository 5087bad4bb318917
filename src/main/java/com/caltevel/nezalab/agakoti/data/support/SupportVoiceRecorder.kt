/*
 * Records a mono AAC voice clip from the microphone into a new outgoing attachment file and
 * returns it with its duration. start opens the recorder, stop finalises the file and returns a
 * Clip, and cancel throws away both the recorder and the file. The recorder, file and start time
 * are shared state, and a non-null recorder is what marks a recording as in progress.
 */
package com.caltevel.nezalab.agakoti.data.support

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Records short support voice notes to an outgoing attachment file. */
class SupportVoiceRecorder(private val context: Context) {
    data class Clip(val file: File, val durationMs: Long)

    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L

    val isRecording: Boolean get() = recorder != null
    val elapsedMs: Long get() = if (recorder == null) 0L else SystemClock.elapsedRealtime() - startedAt

    @Throws(IOException::class)
    fun start() {
        // Any earlier recording is discarded and its file deleted first, so only one recorder is
        // ever held.
        cancel()
        val outputFile = SupportAttachmentCache.newOutgoingFile(context, "m4a")
        val nextRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        try {
            nextRecorder.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioChannels(1)
                setAudioSamplingRate(22_050)
                setAudioEncodingBitRate(32_000)
                // Caps the recording at 60,500 ms, a little over one minute.
                setMaxDuration(60_500)
                setOutputFile(outputFile.absolutePath)
                prepare()
                start()
            }
        } catch (error: Exception) {
            // On failure the recorder is released and the empty file deleted before rethrowing, so
            // the state fields stay unchanged.
            nextRecorder.release()
            outputFile.delete()
            throw error
        }
        // State is set only after start succeeds, so isRecording stays false when setup throws.
        recorder = nextRecorder
        file = outputFile
        startedAt = SystemClock.elapsedRealtime()
    }

    fun stop(): Clip? {
        val active = recorder ?: return null
        val activeFile = file
        // The duration is read before recorder is cleared, because elapsedMs returns 0 once
        // recorder is null.
        val duration = elapsedMs
        recorder = null
        file = null
        val stopped = try {
            active.stop()
            true
        } catch (error: RuntimeException) {
            false
        } finally {
            active.release()
        }
        // A Clip is returned only when stop succeeded and the file has bytes; otherwise the file
        // is deleted and null is returned.
        return if (stopped && activeFile != null && activeFile.isFile && activeFile.length() > 0L) {
            Clip(activeFile, duration)
        } else {
            activeFile?.delete()
            null
        }
    }

    fun cancel() {
        recorder?.let {
            // A failing stop is swallowed so that release still runs.
            runCatching { it.stop() }
            it.release()
        }
        recorder = null
        file?.delete()
        file = null
    }

    companion object {
        /**
         * The name takes the form voice-yyyyMMdd-HHmmss.m4a, formatted with US-locale digits.
         */
        fun fileName(at: Date = Date()): String =
            "voice-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(at) + ".m4a"
    }
}
