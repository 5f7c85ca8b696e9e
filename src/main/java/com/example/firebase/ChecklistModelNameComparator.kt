/*
 * Orders values by the nome of RemoteChecklistModel, casting both arguments; any other type throws
 * ClassCastException.
 */
package com.example.firebase

import java.util.Comparator

internal class ChecklistModelNameComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as RemoteChecklistModel).nome, (b as RemoteChecklistModel).nome)
    }
}
