/*
 * Wraps another comparator and, only when it reports a tie, orders by atendimentoInicioEm newest
 * first.
 */
package com.example.ui

import com.example.firebase.RemoteTechnicalDemand

class ThenByAtendimentoInicioDescendingComparator(
    private val comparator: Comparator<RemoteTechnicalDemand>
) : Comparator<RemoteTechnicalDemand> {
    override fun compare(
        a: RemoteTechnicalDemand,
        b: RemoteTechnicalDemand
    ): Int {
        val first = comparator.compare(a, b)
        if (first != 0) {
            return first
        }

        // Swapped arguments give descending order, and a null time counts as 0L, so it falls after
        // positive timestamps.
        return java.lang.Long.compare(
            b.atendimentoInicioEm ?: 0L,
            a.atendimentoInicioEm ?: 0L
        )
    }
}
