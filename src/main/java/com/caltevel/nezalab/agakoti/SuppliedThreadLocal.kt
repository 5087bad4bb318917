/*
 * Gives each thread its starting value from the supplier on that thread's first get.
 */
package com.caltevel.nezalab.agakoti

import java.util.function.Supplier

internal class SuppliedThreadLocal(
    private val initialValueSupplier: Supplier<*>
) : ThreadLocal<Any?>() {
    override fun initialValue(): Any? = initialValueSupplier.get()
}
