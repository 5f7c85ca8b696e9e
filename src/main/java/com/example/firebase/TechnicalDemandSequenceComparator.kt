/*
 * Tie-breaker for RemoteTechnicalDemand values: the wrapped comparator decides first, and sequence
 * is compared only when it reports a tie.
 */
package com.example.firebase

import java.util.Comparator

internal class TechnicalDemandSequenceComparator<T>(private val previousComparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previousComparator.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues((a as RemoteTechnicalDemand).sequence, (b as RemoteTechnicalDemand).sequence)
    }
}
