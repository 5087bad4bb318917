/*
 * Checks that inferCountryCode picks the most specific country in a node name, even when another
 * country's name appears within it.
 */
package com.caltevel.nezalab.agakoti.ui.components

import org.junit.Assert.assertEquals
import org.junit.Test

class CountryFlagTest {
    @Test
    fun nodeNamesNameTheirCountry() {
        assertEquals("ID", inferCountryCode("印度尼西亚 01"))
        assertEquals("IN", inferCountryCode("印度 孟买"))
        assertEquals("HK", inferCountryCode("China Hong Kong"))
    }
}
