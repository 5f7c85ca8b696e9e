package com.example

import com.example.database.FieldCheckRecord

/**
 * Mapeia uma posição do LazyColumn para o tipo de conteúdo do item correspondente.
 *
 * Aplica a função `contentType` ao item `items[index]`.
 */
internal class LoggedHistoryItemsContentType(
    private val contentType: (FieldCheckRecord) -> Any?,
    private val items: List<FieldCheckRecord>
) : (Int) -> Any? {
    /**
     * The captured list is indexed directly, so an index beyond its size throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
