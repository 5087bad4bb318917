/*
 * Account states chosen from the remaining days and the account class.
 */
package com.caltevel.nezalab.agakoti.domain.model

enum class AccountStatus {
    Active,
    ExpiringSoon,
    ExpiringToday,
    Expired,
    Unknown,
}
