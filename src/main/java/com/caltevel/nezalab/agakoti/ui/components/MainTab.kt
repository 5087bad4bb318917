package com.caltevel.nezalab.agakoti.ui.components

/**
 * Tabs of the main shell, in the order BottomBar draws them.
 */
enum class MainTab {
    Home,
    Signals,
    Profile,
}
