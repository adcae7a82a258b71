/*
 * Orders transactions by dateMillis, ascending. For example, 1000 sorts before 2000, and equal
 * timestamps compare as zero.
 */
package com.example.ui.viewmodel

import com.example.data.model.TransactionEntity

import kotlin.comparisons.compareValues

/** Orders transactions by date, ascending. */
internal class RecurringRulesDateComparator : Comparator<TransactionEntity> {
    override fun compare(a: TransactionEntity, b: TransactionEntity): Int {
        return compareValues(a.dateMillis, b.dateMillis)
    }
}
