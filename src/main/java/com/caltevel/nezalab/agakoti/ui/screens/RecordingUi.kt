/*
 * Immutable value pairing an elapsed time in milliseconds with a cancel flag, compared by value.
 */
package com.caltevel.nezalab.agakoti.ui.screens

internal data class RecordingUi(val elapsedMs: Long, val cancelIntent: Boolean)
