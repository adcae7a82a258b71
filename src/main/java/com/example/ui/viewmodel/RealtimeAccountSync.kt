/*
 * Applies a batch of remote account updates and deletions locally, then recalculates every account
 * balance.
 */
package com.example.ui.viewmodel

import com.example.data.model.AccountEntity
import kotlinx.coroutines.sync.withLock

/** Realtime sync of accounts. */
private class RealtimeAccountSync(
    private val model: FinanceViewModel,
    private val updatedAccs: List<AccountEntity>,
    private val removedIds: List<Long>,
) {
    suspend fun run() {
        // Holding syncMutex stops the merge, the deletions and the recalculation from interleaving
        // with other holders of the same mutex.
        model.syncMutex.withLock {
            model.mergeRemoteAccounts(updatedAccs)
            removedIds.forEach { model.repository.deleteAccountById(it) }
            model.recalculateAllAccountBalances()
        }
    }
}
