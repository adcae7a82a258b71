/*
 * Keeps only paid transactions that pass all three optional checks, then returns them newest
 * first. A blank query turns its check off, and so does a null category or type.
 */
package com.example.ui.viewmodel

import com.example.data.model.Category
import com.example.data.model.TransactionEntity
import com.example.data.model.TransactionType

/** Combined filtering of the transaction list, in descending date order. */
internal class FilteredTransactionsFilter {
    operator fun invoke(
        txs: List<TransactionEntity>,
        filterQuery: String,
        selectedCategory: Category?,
        selectedType: TransactionType?,
    ): List<TransactionEntity> {
        // A transaction with a null note can match the search only through its title. For example,
        // the query "rent" matches the title "Monthly Rent", ignoring case.
        return txs.filter { tx ->
            // Only paid transactions are included
            val isPaid = tx.isPaid

            // 1. Search
            val matchesSearch = filterQuery.isBlank() ||
                    tx.title.contains(filterQuery, ignoreCase = true) ||
                    tx.note?.contains(filterQuery, ignoreCase = true) == true

            // 2. Category
            val matchesCategory = selectedCategory == null || tx.category.equals(selectedCategory.name, ignoreCase = true)

            // 3. Type
            val matchesType = selectedType == null || tx.type == selectedType

            // Category compares the stored text against the enum name, ignoring case, so "food"
            // matches FOOD. The sort is stable, so equal dates keep their order from the filter.
            isPaid && matchesSearch && matchesCategory && matchesType
        }.sortedByDescending { it.dateMillis }
    }
}
