/*
 * Adds a deposit to a savings goal's current amount. When a source account is named, it also
 * records the money leaving that account as an automated one-time expense dated now. The goal is
 * updated first and the expense row is written next. Balances are recalculated and synced
 * afterwards so that the new expense is counted.
 */
package com.example.ui.viewmodel

import com.example.data.model.GoalEntity
import com.example.data.model.TransactionEntity
import com.example.data.model.TransactionType

class DepositToGoalAction(
    private val goal: GoalEntity,
    private val amount: Double,
    private val viewModel: FinanceViewModel,
    private val sourceAccountName: String?
) {
    suspend fun execute() {
        val updated = goal.copy(
            currentAmount = goal.currentAmount + amount,
            updatedAt = System.currentTimeMillis()
        )
        viewModel.repository.updateGoal(updated)
        // A null or blank account name records no expense, so only the goal amount grows.
        if (!sourceAccountName.isNullOrBlank()) {
            val now = System.currentTimeMillis()
            viewModel.repository.insertTransaction(
                TransactionEntity(
                    title = "Abono a meta: ${goal.title}",
                    amount = amount,
                    category = "OTROS",
                    type = TransactionType.EXPENSE,
                    dateMillis = now,
                    accountName = sourceAccountName,
                    note = "Abono a meta de ahorro",
                    isRecurring = false,
                    recurrenceFrequency = "ONCE",
                    isAutomated = true,
                    updatedAt = now
                )
            )
        }
        viewModel.recalculateAllAccountBalances()
        viewModel.syncDataWithCloud()
    }
}
