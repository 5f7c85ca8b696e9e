package com.example

import com.example.database.FieldCheckRecord

/**
 * Maps a list index to the item `key` used by `LazyListScope.items`.
 *
 * Applies the given `key` function to `items[index]`.
 */
internal class LoggedHistoryItemsKey(
    private val key: (FieldCheckRecord) -> Any?,
    private val items: List<FieldCheckRecord>
) : (Int) -> Any? {
    /**
     * p1 must be a valid index into items, and the key function receives that record.
     */
    override fun invoke(p1: Int): Any? {
        return key(items[p1])
    }
}
