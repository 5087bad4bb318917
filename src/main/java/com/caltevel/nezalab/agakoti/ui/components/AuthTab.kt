/*
 * Holds one segmented tab's label and its icon drawable resource id.
 */
package com.caltevel.nezalab.agakoti.ui.components

data class AuthTab(val title: String, val iconRes: Int)
