/*
 * Applies one remote budget change set to the view model, merging updated budgets before deleting
 * each removed id.
 */
package com.example.ui.viewmodel

import com.example.data.model.BudgetEntity
import kotlinx.coroutines.sync.withLock

internal class FinanceViewModelBudgetSync(
    private val model: FinanceViewModel,
    private val updatedBudgets: List<BudgetEntity>,
    private val removedIds: List<Long>,
) {
    suspend fun invoke() {
        // Holding syncMutex keeps the merge and deletes from interleaving with other code that
        // takes this lock.
        model.syncMutex.withLock {
            model.mergeRemoteBudgets(updatedBudgets)
            removedIds.forEach { model.repository.deleteBudgetById(it) }
        }
    }
}
