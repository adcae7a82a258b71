/*
 * Saves a new transaction entered by the user. It stores either a one-off entry or a recurring
 * rule, and adds a first paid occurrence when the recurring entry is already paid. Each path then
 * recalculates all account balances and syncs with the cloud, so balances reflect the insert
 * before syncing.
 */
package com.example.ui.viewmodel

import com.example.data.model.Category
import com.example.data.model.TransactionEntity
import com.example.data.model.TransactionType

/**
 * recurrenceEndType, recurrenceEndDateMillis and recurrenceMaxOccurrences are only stored when
 * isRecurring is true. The one-off path ignores them.
 */
suspend fun FinanceViewModel.addTransaction(
        isRecurring: Boolean,
        category: Category,
        title: String,
        amount: Double,
        type: TransactionType,
        dateMillis: Long,
        accountName: String,
        note: String,
        recurrenceFrequency: String,
        recurrenceEndType: String,
        recurrenceEndDateMillis: Long?,
        recurrenceMaxOccurrences: Int?,
        isPaid: Boolean
    ) {
        // One timestamp is shared as updatedAt by every row written in this call.
        val now = System.currentTimeMillis()
        if (isRecurring) {
            // The rule row is always stored unpaid, whatever isPaid says. Payment is recorded only
            // on separate occurrence rows linked back to it.
            val ruleEntity = TransactionEntity(
                title = title,
                amount = amount,
                category = category.name,
                type = type,
                dateMillis = dateMillis,
                accountName = accountName,
                note = note,
                isRecurring = true,
                recurrenceFrequency = recurrenceFrequency,
                recurrenceEndType = recurrenceEndType,
                recurrenceEndDateMillis = recurrenceEndDateMillis,
                recurrenceMaxOccurrences = recurrenceMaxOccurrences,
                isPaid = false,
                recurringRuleId = null,
                isOccurrence = false,
                updatedAt = now
            )
            // The value returned by the insert becomes the recurringRuleId of the first occurrence
            // below.
            val ruleId = repository.insertTransaction(ruleEntity)
            
            // Inserts the first occurrence at once when the entry is already paid
            if (isPaid) {
                // Copies the rule's date and recurrence settings, but with isRecurring false and
                // isPaid true. This keeps it from being read as a second rule.
                val firstOccurrence = TransactionEntity(
                    title = title,
                    amount = amount,
                    category = category.name,
                    type = type,
                    dateMillis = dateMillis,
                    accountName = accountName,
                    note = note,
                    isRecurring = false,
                    recurrenceFrequency = recurrenceFrequency,
                    recurrenceEndType = recurrenceEndType,
                    recurrenceEndDateMillis = recurrenceEndDateMillis,
                    recurrenceMaxOccurrences = recurrenceMaxOccurrences,
                    isPaid = true,
                    isOccurrence = false,
                    recurringRuleId = ruleId,
                    updatedAt = now
                )
                repository.insertTransaction(firstOccurrence)
            }
        } else {
            // In the one-off path, the recurrence end settings keep their defaults and isPaid is
            // taken from the caller unchanged.
            val entity = TransactionEntity(
                title = title,
                amount = amount,
                category = category.name,
                type = type,
                dateMillis = dateMillis,
                accountName = accountName,
                note = note,
                isRecurring = false,
                recurrenceFrequency = recurrenceFrequency,
                isPaid = isPaid,
                recurringRuleId = null,
                isOccurrence = false,
                updatedAt = now
            )
            repository.insertTransaction(entity)
        }
        // Runs after both paths so that balances include the rows just inserted before the data is
        // synced.
        recalculateAllAccountBalances()
        syncDataWithCloud()
    }
