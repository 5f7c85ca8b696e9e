/*
 * Tie-breaker for RemoteTechnicalDemand values: the wrapped comparator decides first, and codigo
 * is compared only when it ties.
 */
package com.example.firebase

import java.util.Comparator

internal class TechnicalDemandCodigoComparator<T>(private val previousComparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previousComparator.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues((a as RemoteTechnicalDemand).codigo, (b as RemoteTechnicalDemand).codigo)
    }
}
