/*
 * Tells whether a node is chosen manually or automatically.
 */
package com.caltevel.nezalab.agakoti.domain.model

enum class NodeSelectionMode {
    Manual,
    Auto,
}
