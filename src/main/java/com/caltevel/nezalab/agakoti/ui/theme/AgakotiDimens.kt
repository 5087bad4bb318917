/*
 * Holds shared spacing, corner-radius and maximum-width values in dp and text sizes in sp as plain
 * constants, with no colors included.
 */
package com.caltevel.nezalab.agakoti.ui.theme

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 寸法・余白・角丸の共通値。色はLocalAgakotiColorsで参照 */
object AgakotiDimens {
    val padding = 20.dp
    val smallRadius = 10.dp
    val inputRadius = 20.dp
    val radius = 30.dp
    val bigRadius = 40.dp
    val contentMaxWidth = 540.dp

    val caption = 11.sp
    val body = 14.sp
    val titleSmall = 14.sp
    val titleMedium = 16.sp
    val titleLarge = 18.sp
}
