/*
 * Holds an item id, a shop id and a Long datetime.
 */
package com.caltevel.nezalab.agakoti.domain.model

data class BoughtItem(
    val id: Int,
    val shopId: Int,
    val datetime: Long,
)
