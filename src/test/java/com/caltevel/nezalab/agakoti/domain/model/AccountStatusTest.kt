/*
 * Pins resolveAccountStatus for each pair of its two nullable Int arguments. For example, 4 with
 * null gives Active, 0 with null Unknown, 0 with 0 Expired and 0 with 2 ExpiringToday, so a zero
 * first argument depends on the second.
 */
package com.caltevel.nezalab.agakoti.domain.model

import org.junit.Assert.assertEquals
import org.junit.Test

class AccountStatusTest {
    @Test
    fun resolvesEachBranch() {
        assertEquals(AccountStatus.Active, resolveAccountStatus(4, null))
        assertEquals(AccountStatus.ExpiringSoon, resolveAccountStatus(3, 0))
        assertEquals(AccountStatus.ExpiringSoon, resolveAccountStatus(1, null))
        assertEquals(AccountStatus.Unknown, resolveAccountStatus(null, null))
        assertEquals(AccountStatus.Unknown, resolveAccountStatus(0, null))
        assertEquals(AccountStatus.Expired, resolveAccountStatus(0, 0))
        assertEquals(AccountStatus.Expired, resolveAccountStatus(null, -1))
        assertEquals(AccountStatus.ExpiringToday, resolveAccountStatus(0, 2))
    }
}
