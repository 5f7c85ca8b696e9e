/*
 * Orders values by the texto of RemoteJustification, casting both arguments; any other type throws
 * ClassCastException.
 */
package com.example.firebase

import java.util.Comparator

internal class JustificationTextComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as RemoteJustification).texto, (b as RemoteJustification).texto)
    }
}
