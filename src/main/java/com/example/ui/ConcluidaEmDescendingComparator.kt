/*
 * Orders remote technical demands by concluidaEm, newest first, treating a null concluidaEm as 0L.
 */
package com.example.ui

import com.example.firebase.RemoteTechnicalDemand

class ConcluidaEmDescendingComparator :
    Comparator<RemoteTechnicalDemand> {
    override fun compare(
        a: RemoteTechnicalDemand,
        b: RemoteTechnicalDemand
    ): Int {
        return java.lang.Long.compare(
            b.concluidaEm ?: 0L,
            a.concluidaEm ?: 0L
        )
    }
}
