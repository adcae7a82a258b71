/*
 * Saves an edited transaction with a fresh updatedAt stamp, then recalculates account balances and
 * syncs with the cloud.
 */
package com.example.ui.viewmodel

import com.example.data.model.TransactionEntity

suspend fun FinanceViewModel.updateTransaction(newTransaction: TransactionEntity) {
    val currentTime = System.currentTimeMillis()
    val updatedTx = newTransaction.copy(updatedAt = currentTime)
    
    repository.updateTransaction(updatedTx)
    recalculateAllAccountBalances()
    syncDataWithCloud()
}
