/*
 * Pairs the fetched nodes with a summary, which may be null.
 */
package com.caltevel.nezalab.agakoti.domain.model

data class NodeResponse(
    val nodes: List<VmessNode>,
    val summary: NodeSummary? = null,
)
