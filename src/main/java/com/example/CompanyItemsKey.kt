package com.example

import com.example.database.Company

/**
 * Maps a list index to the item `key` used by `LazyListScope.items`.
 *
 * Applies the given `key` function to `items[index]`.
 */
internal class CompanyItemsKey(
    private val key: (Company) -> Any,
    private val items: List<Company>
) : (Int) -> Any {
    /**
     * index must be a valid index into items, because the key comes from that element.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
