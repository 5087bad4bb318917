package com.caltevel.nezalab.agakoti.ui.components

import androidx.compose.ui.text.style.TextOverflow

/**
 * Overflow for file names. The Compose version in use has no middle ellipsis of its own, so this
 * is the end ellipsis; the name is still cut on one line.
 */
val TextOverflow.Companion.MiddleEllipsis: TextOverflow
    get() = TextOverflow.Ellipsis
