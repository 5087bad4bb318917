/*
 * The two display styles a SupportCsat can take: Emoji or Star.
 */
package com.caltevel.nezalab.agakoti.domain.support

enum class SupportCsatDisplayType {
    Emoji,
    Star,
}
