/*
 * Marks a transaction as paid. A recurring rule, or an occurrence linked to one, produces a new
 * paid, non-recurring record tied to that rule, while a plain saved transaction is updated in
 * place. Account balances are then recalculated and the data is synced.
 */
package com.example.ui.viewmodel

import com.example.data.model.TransactionEntity

suspend fun FinanceViewModel.accreditOccurrence(occurrence: TransactionEntity) {
        val now = System.currentTimeMillis()
        // An explicit rule link is used first. Failing that, a saved recurring row counts as its
        // own rule. Unsaved or non-recurring rows with no link give null.
        val ruleId = occurrence.recurringRuleId ?: if (occurrence.id > 0L && occurrence.isRecurring) occurrence.id else null
        if (ruleId != null) {
            // A saved occurrence keeps its own id. When the row is the rule itself or is unsaved,
            // a fresh id is built instead: for example, a time of 5000 ms gives 5000000 plus a
            // random 100–999.
            val checkId = if (occurrence.id > 0L && occurrence.id != ruleId) occurrence.id else {
                System.currentTimeMillis() * 1000L + (100..999).random()
            }
            // Recurrence end settings are left at their defaults for the paid occurrence
            val paidClone = TransactionEntity(
                id = checkId,
                title = occurrence.title,
                amount = occurrence.amount,
                category = occurrence.category,
                type = occurrence.type,
                dateMillis = occurrence.dateMillis,
                accountName = occurrence.accountName,
                note = occurrence.note,
                isRecurring = false,
                recurrenceFrequency = occurrence.recurrenceFrequency,
                isPaid = true,
                recurringRuleId = ruleId,
                isOccurrence = false,
                updatedAt = now
            )
            repository.insertTransaction(paidClone)
        } else if (occurrence.id > 0L) {
            val paidOriginal = occurrence.copy(isPaid = true, updatedAt = now)
            repository.updateTransaction(paidOriginal)
        }
        recalculateAllAccountBalances()
        syncDataWithCloud()
    }
