package com.caltevel.nezalab.agakoti.ui.theme

import androidx.compose.ui.graphics.Color

/** アプリ独自の色定義 */
data class AgakotiColors(
    val primary: Color,
    val background: Color,
    val text: Color,
    val indicator: Color,
    val card: Color,
    val red: Color,
    val green: Color,
    val gray: Color,
    val grey: Color,
    val white: Color,
    val isDark: Boolean,
)
