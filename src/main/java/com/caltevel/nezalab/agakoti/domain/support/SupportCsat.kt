/*
 * Pairs a SupportCsatDisplayType with an optional rating and feedback, both null by default.
 */
package com.caltevel.nezalab.agakoti.domain.support

data class SupportCsat(
    val displayType: SupportCsatDisplayType,
    val submittedRating: Int? = null,
    val submittedFeedback: String? = null,
)
