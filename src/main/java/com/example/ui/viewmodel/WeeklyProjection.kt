/*
 * Builds a summary of the current Monday-to-Sunday week: a short label, income and expense totals,
 * and a projected balance. Paid, non-cancelled transactions dated in the week are merged with the
 * recurring occurrences projected for the same range. The totals come from that merged list, while
 * the projected balance adds only the projected amounts to the given balance.
 */
package com.example.ui.viewmodel

import com.example.data.domain.RecurringProjectionEngine
import com.example.data.model.TransactionEntity
import com.example.data.model.TransactionType

import java.util.Calendar

fun weeklyProjection(
    transactions: List<TransactionEntity>,
    currentNetBalance: Double
): FinanceViewModel.WeeklyProjection {
    // With Monday as the first day of the week, setting DAY_OF_WEEK to Monday moves back to this
    // week's Monday, truncated to midnight.
    val cal = Calendar.getInstance().apply {
        firstDayOfWeek = Calendar.MONDAY
        set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    val weekStart = cal.timeInMillis
    val startDay = cal.get(Calendar.DAY_OF_MONTH)
    val startMonth = cal.get(Calendar.MONTH)

    // Six days after Monday is Sunday, and its end is set to the last millisecond so the inclusive
    // range covers the whole day.
    cal.add(Calendar.DAY_OF_WEEK, 6)
    cal.set(Calendar.HOUR_OF_DAY, 23)
    cal.set(Calendar.MINUTE, 59)
    cal.set(Calendar.SECOND, 59)
    cal.set(Calendar.MILLISECOND, 999)
    val weekEnd = cal.timeInMillis
    val endDay = cal.get(Calendar.DAY_OF_MONTH)
    val endMonth = cal.get(Calendar.MONTH)

    val monthsNames = arrayOf("Ene", "Feb", "Mar", "Abr", "May", "Jun", "Jul", "Ago", "Sep", "Oct", "Nov", "Dic")
    // Days 3 to 9 of month index 4 give "3 - 9 May"; a week that spans two months names both
    // months.
    val label = if (startMonth == endMonth) {
        "$startDay - $endDay ${monthsNames[startMonth]}"
    } else {
        "$startDay ${monthsNames[startMonth]} - $endDay ${monthsNames[endMonth]}"
    }

    // Filter existing transactions in this week that are paid (non-cancelled)
    val historicalPaidTxsThisWeek = transactions.filter {
        it.dateMillis in weekStart..weekEnd && it.isPaid && !it.isCancelled
    }

    // Project recurring transactions due in this week
    val projectedOccurrencesThisWeek = RecurringProjectionEngine.projectOccurrences(transactions, weekStart, weekEnd)

    // Combine and keep one entry per id so nothing is counted twice
    val allWeekTxs = (historicalPaidTxsThisWeek + projectedOccurrencesThisWeek).distinctBy { it.id }

    // distinctBy keeps the first entry for each id, so a paid transaction wins over a projection
    // with the same id.
    val income = allWeekTxs.filter { it.type == TransactionType.INCOME }.sumOf { it.amount }
    val expense = allWeekTxs.filter { it.type == TransactionType.EXPENSE }.sumOf { it.amount }

    // Only pending projections count toward the projected balance
    val pendingIncome = projectedOccurrencesThisWeek.filter { it.type == TransactionType.INCOME }.sumOf { it.amount }
    val pendingExpense = projectedOccurrencesThisWeek.filter { it.type == TransactionType.EXPENSE }.sumOf { it.amount }

    // A balance of 1000 with 200 pending income and 50 pending expense projects to 1150.
    val projectedBalance = currentNetBalance + pendingIncome - pendingExpense

    return FinanceViewModel.WeeklyProjection(income, expense, projectedBalance, label)
}
