/*
 * Deletes a transaction according to the chosen recurring scope, writing to the local repository
 * and to cloud sync through the view model. A plain transaction is deleted outright. For an
 * occurrence linked to a rule, ONLY_THIS and THIS_AND_FUTURE store a cancelled marker row, and
 * THIS_AND_FUTURE then either deletes the rule or ends it early. ALL removes the rule together
 * with every row linked to it. Paired local and cloud deletes run under the view model's
 * syncMutex, and every path finishes by recalculating balances and syncing.
 */
package com.example.ui.viewmodel

import com.example.data.model.TransactionEntity
import com.example.ui.components.RecurringScopeOption
import kotlinx.coroutines.sync.withLock

class DeleteOccurrenceWithScopeAction(
    private val occurrence: TransactionEntity,
    private val viewModel: FinanceViewModel,
    private val scope: RecurringScopeOption
) {
    suspend fun execute() {
        // Parent rule id: the occurrence's recurringRuleId, or its own id when it is itself a recurring rule.
        val rootTemplateId = occurrence.recurringRuleId ?: occurrence.takeIf { it.id > 0 && it.isRecurring }?.id
        val now = System.currentTimeMillis()

        // With no parent rule the transaction is a plain one. An id of 0 or less means it was
        // never stored, so nothing is deleted, but balances and sync still run below.
        if (rootTemplateId == null) {
            if (occurrence.id > 0L) {
                viewModel.syncMutex.withLock {
                    viewModel.repository.deleteTransaction(occurrence)
                    viewModel.firebaseSync.deleteTransactionFromCloud(occurrence.id)
                }
            }
        } else {
            when (scope) {
                RecurringScopeOption.ONLY_THIS -> {
                    // A stored occurrence keeps its own id for the marker. An unsaved occurrence,
                    // or the rule itself, gets a new id of the current millis times 1000 plus a
                    // random 100 to 999, so millis 5 gives an id from 5100 to 5999.
                    val docId = if (occurrence.id > 0L && occurrence.id != rootTemplateId) {
                        occurrence.id
                    } else {
                        System.currentTimeMillis() * 1000 + (100..999).random()
                    }
                    // The marker keeps the link to the rule but has isCancelled true and
                    // isRecurring false, so it records the cancelled occurrence as a non-recurring
                    // row.
                    viewModel.repository.insertTransaction(
                        TransactionEntity(
                            id = docId,
                            title = occurrence.title,
                            amount = occurrence.amount,
                            category = occurrence.category,
                            type = occurrence.type,
                            dateMillis = occurrence.dateMillis,
                            accountName = occurrence.accountName,
                            note = occurrence.note,
                            isRecurring = false,
                            recurrenceFrequency = occurrence.recurrenceFrequency,
                            isAutomated = false,
                            recurringRuleId = rootTemplateId,
                            isCancelled = true,
                            isPaid = false,
                            updatedAt = now
                        )
                    )
                }

                RecurringScopeOption.THIS_AND_FUTURE -> {
                    // As with ONLY_THIS, the marker takes the place of a stored occurrence.
                    val cancelledId = if (occurrence.id > 0L && occurrence.id != rootTemplateId) occurrence.id else System.currentTimeMillis() * 1000 + (100..999).random()
                    viewModel.repository.insertTransaction(
                        TransactionEntity(
                            id = cancelledId,
                            title = occurrence.title,
                            amount = occurrence.amount,
                            category = occurrence.category,
                            type = occurrence.type,
                            dateMillis = occurrence.dateMillis,
                            accountName = occurrence.accountName,
                            note = occurrence.note,
                            isRecurring = false,
                            recurrenceFrequency = occurrence.recurrenceFrequency,
                            isAutomated = false,
                            recurringRuleId = rootTemplateId,
                            isCancelled = true,
                            isPaid = false,
                            updatedAt = now
                        )
                    )

                    // Resolve template from repository
                    val template = viewModel.repository.getTransactionById(rootTemplateId)
                    // The rule is deleted when its date is on or after this occurrence. An earlier
                    // rule stays and ends just before this occurrence.
                    if (template != null && template.dateMillis >= occurrence.dateMillis) {
                        viewModel.syncMutex.withLock {
                            viewModel.repository.deleteTransaction(template)
                            viewModel.firebaseSync.deleteTransactionFromCloud(template.id)
                        }
                    } else if (template != null) {
                        // The end date is one millisecond before this occurrence, so an occurrence
                        // at 5000 gives UNTIL_DATE 4999 and the rule covers only earlier dates.
                        viewModel.repository.updateTransaction(template.copy(recurrenceEndType = "UNTIL_DATE", recurrenceEndDateMillis = occurrence.dateMillis - 1, updatedAt = now))
                    }
                }

                RecurringScopeOption.ALL -> {
                    // Fetch all transactions and keep the rule itself and everything linked to it
                    val allLocal = viewModel.repository.getAllTransactionsList()
                    // This matches the rule row by its id and any row whose recurringRuleId points
                    // to the rule, including cancelled markers written by the other scopes.
                    val affectedNodes = allLocal.filter { tx ->
                        (rootTemplateId != null && tx.id == rootTemplateId) || tx.recurringRuleId == rootTemplateId
                    }
                    // The whole loop runs under one lock, so each local delete and its cloud
                    // delete happen with no other holder of syncMutex in between.
                    viewModel.syncMutex.withLock {
                        affectedNodes.forEach { 
                            viewModel.repository.deleteTransaction(it)
                            viewModel.firebaseSync.deleteTransactionFromCloud(it.id)
                        }
                    }
                }
            }
        }
        // This runs after all writes on every path, even when nothing was deleted, so the
        // recalculated balances and the cloud sync both see the changes.
        viewModel.recalculateAllAccountBalances()
        viewModel.syncDataWithCloud()
    }
}
