package com.example.ui

import com.example.firebase.RemoteTechnicalDemand

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Desempate da ordenação pela data de criação: entre demandas empatadas, a mais recente vem primeiro.
 */
class DateTieBreakComparator<T>(
    private val comparator: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val first = comparator.compare(a, b)
        return if (first != 0) {
            first
        } else {
            compareValues(
                (b as RemoteTechnicalDemand).criadoEm ?: 0L,
                (a as RemoteTechnicalDemand).criadoEm ?: 0L
            )
        }
    }
}
