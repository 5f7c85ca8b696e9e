package com.example

import com.example.database.Company

/**
 * Mapeia uma posição do LazyColumn para o tipo de conteúdo do item correspondente.
 *
 * Aplica a função `contentType` ao item `items[index]`.
 */
internal class CompanyItemsContentType(
    private val contentType: (Company) -> Any?,
    private val items: List<Company>
) : (Int) -> Any? {
    /**
     * An index outside the captured list throws IndexOutOfBoundsException, so indexes must match
     * it.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
