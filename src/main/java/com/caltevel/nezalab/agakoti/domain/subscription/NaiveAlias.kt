/*
 * Marks a ws VMess node whose path is naive as a Naive alias, with a fixed username.
 */
package com.caltevel.nezalab.agakoti.domain.subscription

import com.caltevel.nezalab.agakoti.domain.model.VmessNetwork
import com.caltevel.nezalab.agakoti.domain.model.VmessNode

const val NAIVE_USERNAME = "agakoti"

fun VmessNode.isNaiveAlias(): Boolean {
    return network == VmessNetwork.Ws && normalizeAliasPath(path) == "naive"
}
