/*
 * Sums the amounts of paid expense transactions in a list; an empty list or no match gives 0.0.
 */
package com.example.ui.viewmodel

import com.example.data.model.TransactionEntity
import com.example.data.model.TransactionType

internal class FinanceViewModelTotalExpense {
    suspend operator fun invoke(list: List<TransactionEntity>, searchQuery: String): Double {
        // Unpaid expenses are left out, so [50 paid, 20 unpaid] totals 50.0.
        val transactions = list.filter { it.type == TransactionType.EXPENSE && it.isPaid }
        return transactions.sumOf { it.amount }
    }
}
