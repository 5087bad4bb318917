package com.caltevel.nezalab.agakoti.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle

/**
 * One alternative per inline form, tried left to right: [label](url), **bold**, *italic*, `code`
 * and a bare http(s) URL.
 */
private val INLINE_PATTERN = Regex(
    """\[([^\]]+)]\((https?://[^)\s]+)\)|\*\*(.+?)\*\*|\*(.+?)\*|`([^`]+)`|(https?://[^\s)]+)"""
)

/**
 * Renders the inline markdown agents use in chat. Links are tappable and drawn in [accent]; other
 * text keeps the caller's colour. Unmatched markers stay as typed.
 */
fun inlineMarkdown(text: String, accent: Color): AnnotatedString = buildAnnotatedString {
    val linkStyles = TextLinkStyles(SpanStyle(color = accent, textDecoration = TextDecoration.Underline))
    var last = 0
    for (match in INLINE_PATTERN.findAll(text)) {
        append(text, last, match.range.first)
        val g = match.groups
        when {
            g[1] != null -> withLink(LinkAnnotation.Url(g[2]!!.value, linkStyles)) { append(g[1]!!.value) }
            g[3] != null -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(g[3]!!.value) }
            g[4] != null -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(g[4]!!.value) }
            g[5] != null -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace)) { append(g[5]!!.value) }
            else -> withLink(LinkAnnotation.Url(g[6]!!.value, linkStyles)) { append(g[6]!!.value) }
        }
        last = match.range.last + 1
    }
    append(text, last, text.length)
}
