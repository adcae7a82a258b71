/*
 * Turns each transaction list passing through a flow into the rule list for the downstream
 * collector. The whole list is filtered and sorted, then forwarded in a single emit, so an empty
 * result still reaches downstream as an empty list.
 */
package com.example.ui.viewmodel

import com.example.data.model.TransactionEntity
import kotlinx.coroutines.flow.FlowCollector

class RecurringRulesCollector(
    private val downstream: FlowCollector<List<TransactionEntity>>,
) : FlowCollector<List<TransactionEntity>> {
    override suspend fun emit(value: List<TransactionEntity>) {
        // Keeps only recurring, uncancelled transactions with no recurringRuleId, ordered by
        // RecurringRulesDateComparator.
        downstream.emit(
            value.filter { it.isRecurring && it.recurringRuleId == null && !it.isCancelled }
                .sortedWith(RecurringRulesDateComparator())
        )
    }
}
