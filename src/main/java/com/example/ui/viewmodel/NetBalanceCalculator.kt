/*
 * Sums account balances when any accounts exist. It falls back to paid transaction totals only
 * when the account list is empty.
 */
package com.example.ui.viewmodel

import com.example.data.model.AccountEntity
import com.example.data.model.AccountType
import com.example.data.model.TransactionEntity
import com.example.data.model.TransactionType

/** Computes the current net balance. */
internal class NetBalanceCalculator {
    operator fun invoke(
        accList: List<AccountEntity>,
        txList: List<TransactionEntity>,
    ): Double {
        return if (accList.isNotEmpty()) {
            accList.fold(0.0) { sum, account ->
                if (account.type == AccountType.CREDIT_CARD) {
                    // Credit card balances are left out. Accounts of 100.0 and 50.0 plus a card at
                    // -40.0 give 150.0.
                    sum
                } else {
                    sum + account.balance
                }
            }
        } else {
            val incomes = txList.filter { it.type == TransactionType.INCOME && it.isPaid }.sumOf { it.amount }
            val expenses = txList.filter { it.type == TransactionType.EXPENSE && it.isPaid }.sumOf { it.amount }
            // Unpaid transactions count on neither side. Paid income of 500 and paid expenses of
            // 120 give 380.
            incomes - expenses
        }
    }
}
