/*
 * Ranks RemoteTechnicalDemand values by priority, ignoring case, into three tiers. Demands in the
 * same tier compare equal, which leaves room for the chained codigo and sequence comparators.
 */
package com.example.firebase

import java.util.Comparator

internal class TechnicalDemandPriorityComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // "alta" sorts first, "baixa" last, anything else in between
        val rankA = when ((a as RemoteTechnicalDemand).priority.lowercase()) {
            "alta" -> 0
            "baixa" -> 2
            else -> 1
        }
        val rankB = when ((b as RemoteTechnicalDemand).priority.lowercase()) {
            "alta" -> 0
            "baixa" -> 2
            else -> 1
        }
        // For example, "Baixa" against "alta" gives ranks 2 and 0, so the result is positive.
        return compareValues(rankA, rankB)
    }
}
