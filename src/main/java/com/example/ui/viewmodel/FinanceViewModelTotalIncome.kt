/*
 * Sums the amounts of paid income transactions in a list; an empty list or no match gives 0.0.
 */
package com.example.ui.viewmodel

import com.example.data.model.TransactionEntity
import com.example.data.model.TransactionType

internal class FinanceViewModelTotalIncome {
    suspend operator fun invoke(list: List<TransactionEntity>, searchQuery: String): Double {
        // Both type and paid flag must match; unpaid income adds nothing to the total.
        val transactions = list.filter { it.type == TransactionType.INCOME && it.isPaid }
        return transactions.sumOf { it.amount }
    }
}
