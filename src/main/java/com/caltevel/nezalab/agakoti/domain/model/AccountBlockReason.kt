/*
 * Reasons an account can be blocked: Connect or Disconnected.
 */
package com.caltevel.nezalab.agakoti.domain.model

enum class AccountBlockReason {
    Connect,
    Disconnected,
}
