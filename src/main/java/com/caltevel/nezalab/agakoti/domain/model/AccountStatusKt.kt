@file:JvmName("AccountStatusKt")

package com.caltevel.nezalab.agakoti.domain.model

/**
 * Remaining days at or below this count as ExpiringSoon, for example 3 days is ExpiringSoon and 4
 * is Active.
 */
const val ACCOUNT_EXPIRING_SOON_DAYS: Int = 3

/**
 * Resolves the account status from the remaining days and the account class.
 *
 * - [days] >= 1: unambiguous remaining days.
 * - [days] null/< 1: only the account class disambiguates: 0 → expired, >0 → expiring today.
 */
fun resolveAccountStatus(days: Int?, accountClass: Int?): AccountStatus = when {
    days != null && days >= 1 -> {
        if (days <= ACCOUNT_EXPIRING_SOON_DAYS) AccountStatus.ExpiringSoon else AccountStatus.Active
    }
    // With no days and no class, the status cannot be told.
    accountClass == null -> AccountStatus.Unknown
    accountClass <= 0 -> AccountStatus.Expired
    else -> AccountStatus.ExpiringToday
}

/** When remaining days are ambiguous, the account class is needed to resolve the status. */
fun needsAccountClassCheck(days: Int?): Boolean = days == null || days < 1
