/*
 * Applies one remote goal change set to the view model, merging updated goals before deleting each
 * removed id.
 */
package com.example.ui.viewmodel

import com.example.data.model.GoalEntity
import kotlinx.coroutines.sync.withLock

internal class FinanceViewModelGoalSync(
    private val model: FinanceViewModel,
    private val updatedGoals: List<GoalEntity>,
    private val removedIds: List<Long>,
) {
    suspend fun invoke() {
        // The shared syncMutex serialises this merge-and-delete with other work that locks it.
        model.syncMutex.withLock {
            model.mergeRemoteGoals(updatedGoals)
            removedIds.forEach { model.repository.deleteGoalById(it) }
        }
    }
}
