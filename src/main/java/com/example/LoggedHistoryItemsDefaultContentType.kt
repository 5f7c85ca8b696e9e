package com.example

/**
 * Default `contentType` producer for `LazyListScope.items`.
 *
 * Returning `null` indicates no special content type is required.
 */
internal object LoggedHistoryItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * This ignores its argument and returns null for every record.
     */
    override fun invoke(item: Any?): Nothing? = null
}
