/*
 * Holds a code string together with its list of keyword strings.
 */
package com.caltevel.nezalab.agakoti.ui.components

internal data class FlagRule(
    val code: String,
    val keywords: List<String>,
)
