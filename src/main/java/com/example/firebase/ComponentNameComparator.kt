/*
 * Orders values by the nome of RemoteComponent, casting both arguments; any other type throws
 * ClassCastException.
 */
package com.example.firebase

import java.util.Comparator

internal class ComponentNameComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as RemoteComponent).nome, (b as RemoteComponent).nome)
    }
}
