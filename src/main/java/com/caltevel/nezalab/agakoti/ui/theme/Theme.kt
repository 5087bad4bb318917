/*
 * Defines fixed light and dark AgakotiColors palettes and a theme composable that picks one of
 * them. It publishes the chosen palette through a composition local and maps a few of its colors
 * into a Material 3 color scheme. Callers read app colors from LocalAgakotiColors and Material
 * colors from MaterialTheme, and both come from the same light or dark choice.
 */
package com.caltevel.nezalab.agakoti.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

private val LightAgakotiColors = AgakotiColors(
    primary = Color(0xFF2861E8),
    background = Color(0xFFF3F9FF),
    text = Color(0xFF2F2E41),
    indicator = Color(0xFF3F3D56),
    card = Color(0xFFEBF3FD),
    red = Color(0xFFD32F2F),
    green = Color(0xFF4CAF50),
    gray = Color(0xFF5F5F5F),
    grey = Color(0xFFD9D9D9),
    white = Color(0xFFFFFFFF),
    isDark = false
)

private val DarkAgakotiColors = AgakotiColors(
    primary = Color(0xFF2861E8),
    background = Color(0xFF23213E),
    text = Color(0xFFF3F9FF),
    indicator = Color(0xFF434268),
    card = Color(0xFF151230),
    red = Color(0xFFD32F2F),
    green = Color(0xFF4CAF50),
    gray = Color(0xFF5F5F5F),
    grey = Color(0xFFD9D9D9),
    white = Color(0xFFFFFFFF),
    isDark = true
)

/**
 * Defaults to the light palette, so reads outside AgakotiTheme get light colors. Because it is
 * static, changing the provided value recomposes the whole subtree, not only the readers.
 */
val LocalAgakotiColors = staticCompositionLocalOf { LightAgakotiColors }

@Composable
fun AgakotiTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    /** テーマ固定表示用。null ならシステム追従(darkTheme)が適用される */
    forceDark: Boolean? = null,
    content: @Composable () -> Unit
) {
    // forceDark wins whenever it is non-null. For example, forceDark = false on a dark system
    // still gives the light palette.
    val isDark = forceDark ?: darkTheme
    val agakoti = if (isDark) DarkAgakotiColors else LightAgakotiColors
    // Only primary, background, surface and their on-colors are overridden. Every other Material
    // role keeps the library default for the chosen mode.
    val scheme: ColorScheme = if (isDark) {
        darkColorScheme(
            primary = agakoti.primary,
            onPrimary = agakoti.white,
            background = agakoti.background,
            onBackground = agakoti.text,
            surface = agakoti.background,
            onSurface = agakoti.text
        )
    } else {
        lightColorScheme(
            primary = agakoti.primary,
            onPrimary = agakoti.white,
            background = agakoti.background,
            onBackground = agakoti.text,
            surface = agakoti.background,
            onSurface = agakoti.text
        )
    }
    CompositionLocalProvider(LocalAgakotiColors provides agakoti) {
        MaterialTheme(
            colorScheme = scheme,
            content = content
        )
    }
}
