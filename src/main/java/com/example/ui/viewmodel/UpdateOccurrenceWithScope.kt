/*
 * Applies an edit to one transaction, using the chosen scope to decide how far the edit reaches
 * into its recurring series. A standalone transaction is simply updated, or inserted if it has no
 * stored id. A recurring one is detached as a single override, split into a new rule from this
 * date onward, or has its master rule rewritten. Every path then recalculates account balances and
 * syncs with the cloud, in that order.
 */
package com.example.ui.viewmodel

import com.example.data.model.TransactionEntity
import com.example.ui.components.RecurringScopeOption

suspend fun FinanceViewModel.updateOccurrenceWithScope(
    oldOccurrence: TransactionEntity,
    updatedData: TransactionEntity,
    scope: RecurringScopeOption
) {
    // The series origin is the occurrence's parent rule when it has one, else the transaction
    // itself if it is a stored rule; null means the transaction is standalone.
    val originId = oldOccurrence.recurringRuleId ?: (if (oldOccurrence.id > 0 && oldOccurrence.isRecurring) oldOccurrence.id else null)
    val currentTime = System.currentTimeMillis()

    if (originId == null) {
        val updatedTx = updatedData.copy(updatedAt = currentTime)
        // An id above zero is taken as already stored, so the row is updated under its old id;
        // otherwise the edit is inserted as a new row.
        if (oldOccurrence.id > 0) {
            repository.updateTransaction(updatedTx.copy(id = oldOccurrence.id))
        } else {
            repository.insertTransaction(updatedTx)
        }
    } else {
        when (scope) {
            RecurringScopeOption.ONLY_THIS -> {
                // Detach occurrence
                val newId = if (oldOccurrence.id > 0 && oldOccurrence.id != originId) {
                    oldOccurrence.id
                } else {
                    // Editing the rule row itself, or an unsaved occurrence, needs a fresh id:
                    // current millis times 1000 plus a random 100 to 999, so millis 5 gives an id
                    // between 5100 and 5999.
                    System.currentTimeMillis() * 1000 + (100..999).random()
                }
                // The override keeps the original date and links to the rule but is not recurring
                // itself, so it stands in for just this one date.
                val occurrenceTx = updatedData.copy(
                    id = newId,
                    isRecurring = false,
                    recurringRuleId = originId,
                    dateMillis = oldOccurrence.dateMillis,
                    isCancelled = false,
                    updatedAt = currentTime
                )
                repository.insertTransaction(occurrenceTx)
            }
            RecurringScopeOption.THIS_AND_FUTURE -> {
                // Spawn new rule starting from this date
                val newRuleId = System.currentTimeMillis() * 1000 + (100..999).random()
                // The new rule takes the edited fields and has no parent link, so it acts as an
                // independent series.
                val newRule = updatedData.copy(
                    id = newRuleId,
                    isRecurring = true,
                    dateMillis = oldOccurrence.dateMillis,
                    recurringRuleId = null,
                    isCancelled = false,
                    updatedAt = currentTime
                )
                // The new rule starts at this occurrence's date, and the existing rule ends just
                // before it, so no date is shown twice.
                repository.insertTransaction(newRule)
                // If the original rule can no longer be found, only the new rule is written.
                repository.getTransactionById(originId)?.let { oldRule ->
                    repository.updateTransaction(oldRule.copy(recurrenceEndType = "UNTIL_DATE", recurrenceEndDateMillis = oldOccurrence.dateMillis - 1, updatedAt = currentTime))
                }
            }
            RecurringScopeOption.ALL -> {
                // Update master rule profile
                val master = repository.getTransactionById(originId)
                // Only the listed fields are copied, so the master keeps its id and start date; a
                // missing master leaves the data unchanged.
                if (master != null) {
                    val updatedMaster = master.copy(
                        title = updatedData.title,
                        amount = updatedData.amount,
                        category = updatedData.category,
                        type = updatedData.type,
                        accountName = updatedData.accountName,
                        note = updatedData.note,
                        recurrenceFrequency = updatedData.recurrenceFrequency,
                        recurrenceEndType = updatedData.recurrenceEndType,
                        recurrenceEndDateMillis = updatedData.recurrenceEndDateMillis,
                        recurrenceMaxOccurrences = updatedData.recurrenceMaxOccurrences,
                        updatedAt = currentTime
                    )
                    repository.updateTransaction(updatedMaster)
                }
            }
        }
    }

    recalculateAllAccountBalances()
    syncDataWithCloud()
}
