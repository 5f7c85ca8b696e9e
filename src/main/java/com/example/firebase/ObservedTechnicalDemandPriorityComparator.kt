/*
 * Ranks RemoteTechnicalDemand values by priority, ignoring case, into three tiers. Demands in the
 * same tier compare equal, which leaves room for the chained codigo and sequence comparators.
 */
package com.example.firebase

import java.util.Comparator

internal class ObservedTechnicalDemandPriorityComparator<T> : Comparator<T> {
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
        // For example, "ALTA" against "media" gives ranks 0 and 1, so the result is negative.
        return compareValues(rankA, rankB)
    }
}
