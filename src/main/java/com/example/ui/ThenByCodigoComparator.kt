package com.example.ui

import com.example.firebase.RemoteTechnicalDemand

/**
 * Applies comparator first; only its ties fall back to ascending codigo.
 */
class ThenByCodigoComparator(
    private val comparator: Comparator<RemoteTechnicalDemand>
) : Comparator<RemoteTechnicalDemand> {

    override fun compare(
        a: RemoteTechnicalDemand,
        b: RemoteTechnicalDemand
    ): Int {

        val first =
            comparator.compare(a, b)

        if (first != 0) {
            return first
        }

        return compareValues(a.codigo, b.codigo)
    }
}
