/*
 * Merges remote transaction changes and deletes removed ids. It then recomputes account balances,
 * all in one locked step.
 */
package com.example.ui.viewmodel

import com.example.data.model.TransactionEntity
import kotlinx.coroutines.sync.withLock

/** Realtime sync of transactions under syncMutex. */
private class RealtimeTransactionSync(
    private val model: FinanceViewModel,
    private val updatedTxs: List<TransactionEntity>,
    private val removedIds: List<Long>,
) {
    suspend fun run() {
        model.syncMutex.withLock {
            model.mergeRemoteTransactions(updatedTxs)
            removedIds.forEach { model.repository.deleteTransactionById(it) }
            // Runs last, after the merge and the deletions, so balances reflect the final set of
            // transactions.
            model.recalculateAllAccountBalances()
        }
    }
}
