package com.example

/**
 * Default `contentType` producer for `LazyListScope.items`.
 *
 * Returning `null` indicates no special content type is required.
 */
internal object CompanyItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * The argument is ignored, and every item gets the same null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
