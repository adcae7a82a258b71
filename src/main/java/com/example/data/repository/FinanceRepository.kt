/*
 * Passes calls from the view-model layer straight to the four DAOs. Each table exposes a live Flow
 * plus suspend reads, writes and deletes that call the matching DAO method unchanged. Conflict
 * handling and ordering therefore come entirely from the DAO queries.
 */
package com.example.data.repository

import com.example.data.local.AccountDao
import com.example.data.local.BudgetDao
import com.example.data.local.GoalDao
import com.example.data.local.TransactionDao
import com.example.data.model.AccountEntity
import com.example.data.model.BudgetEntity
import com.example.data.model.GoalEntity
import com.example.data.model.TransactionEntity

/**
 * Takes its DAOs from outside, so one database instance can back it and other implementations can
 * be passed in.
 */
class FinanceRepository(
    private val transactionDao: TransactionDao,
    private val budgetDao: BudgetDao,
    private val goalDao: GoalDao,
    private val accountDao: AccountDao
) {
    /**
     * These Flows are created once with the repository; Room runs their queries when they are
     * collected, not here.
     */
    val allTransactions = transactionDao.getAll()
    val allBudgets = budgetDao.getAll()
    val allGoals = goalDao.getAll()
    val allAccounts = accountDao.getAll()

    suspend fun getAllTransactionsList() = transactionDao.getAllList()
    suspend fun getTransactionById(id: Long) = transactionDao.getById(id)
    /**
     * Returns the row id Room reports. With REPLACE, an existing id is overwritten rather than
     * rejected.
     */
    suspend fun insertTransaction(transaction: TransactionEntity) = transactionDao.insert(transaction)
    suspend fun updateTransaction(transaction: TransactionEntity) = transactionDao.update(transaction)
    suspend fun deleteTransaction(transaction: TransactionEntity) = transactionDao.delete(transaction)
    suspend fun deleteTransactionById(id: Long) = transactionDao.deleteById(id)

    /**
     * Budgets, goals and accounts repeat the transaction set exactly, with no cross-table rules;
     * deleting an account here leaves its transactions untouched.
     */
    suspend fun getAllBudgetsList() = budgetDao.getAllList()
    suspend fun getBudgetById(id: Long) = budgetDao.getById(id)
    suspend fun insertBudget(budget: BudgetEntity) = budgetDao.insert(budget)
    suspend fun updateBudget(budget: BudgetEntity) = budgetDao.update(budget)
    suspend fun deleteBudget(budget: BudgetEntity) = budgetDao.delete(budget)
    suspend fun deleteBudgetById(id: Long) = budgetDao.deleteById(id)

    suspend fun getAllGoalsList() = goalDao.getAllList()
    suspend fun getGoalById(id: Long) = goalDao.getById(id)
    suspend fun insertGoal(goal: GoalEntity) = goalDao.insert(goal)
    suspend fun updateGoal(goal: GoalEntity) = goalDao.update(goal)
    suspend fun deleteGoal(goal: GoalEntity) = goalDao.delete(goal)
    suspend fun deleteGoalById(id: Long) = goalDao.deleteById(id)

    suspend fun getAllAccountsList() = accountDao.getAllList()
    suspend fun getAccountById(id: Long) = accountDao.getById(id)
    suspend fun insertAccount(account: AccountEntity) = accountDao.insert(account)
    suspend fun updateAccount(account: AccountEntity) = accountDao.update(account)
    suspend fun deleteAccount(account: AccountEntity) = accountDao.delete(account)
    suspend fun deleteAccountById(id: Long) = accountDao.deleteById(id)
}
