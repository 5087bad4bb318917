package com.caltevel.nezalab.agakoti.data.support

import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** One shared player for voice notes: one clip plays at a time; tapping it again stops it. */
class SupportVoicePlayer(private val scope: CoroutineScope) {
    /** The attachment playing (null when none) and how far it got, 0..1. */
    data class State(val playingId: Int? = null, val progress: Float = 0f)

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private var player: MediaPlayer? = null
    private var progressJob: Job? = null

    fun toggle(id: Int, file: File) {
        val wasPlaying = _state.value.playingId == id
        stop()
        if (wasPlaying) return
        val next = MediaPlayer()
        try {
            next.setDataSource(file.absolutePath)
            next.prepare()
            next.start()
        } catch (_: Exception) {
            next.release()
            return
        }
        next.setOnCompletionListener { stop() }
        player = next
        _state.value = State(playingId = id)
        progressJob = scope.launch {
            while (isActive) {
                val active = player ?: break
                val duration = active.duration
                if (duration > 0) _state.update { it.copy(progress = active.currentPosition.toFloat() / duration) }
                delay(100)
            }
        }
    }

    fun stop() {
        progressJob?.cancel()
        progressJob = null
        player?.let {
            runCatching { it.stop() }
            it.release()
        }
        player = null
        _state.value = State()
    }

    companion object {
        /** The clip's length in milliseconds; null when it can't be read. */
        fun durationMs(file: File): Long? {
            val retriever = MediaMetadataRetriever()
            return try {
                retriever.setDataSource(file.absolutePath)
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
            } catch (_: Exception) {
                null
            } finally {
                runCatching { retriever.release() }
            }
        }
    }
}
