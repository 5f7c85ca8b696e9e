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
     * index must be a valid index into items, and the key function receives that record.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
