package com.example.ui.viewmodel

import com.example.data.model.TransactionEntity
import kotlinx.coroutines.flow.FlowCollector

class FinanceViewModelSpecialMapCollector<T>(
    private val downstream: FlowCollector<List<TransactionEntity>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val list = value as List<TransactionEntity>
        // Keeps only recurring, uncancelled transactions with no recurringRuleId, ordered by
        // RecurringRulesDateComparator.
        downstream.emit(
            list.filter { it.isRecurring && it.recurringRuleId == null && !it.isCancelled }
                .sortedWith(RecurringRulesDateComparator())
        )
    }
}
