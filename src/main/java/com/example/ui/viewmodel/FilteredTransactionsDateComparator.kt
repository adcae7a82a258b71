package com.example.ui.viewmodel

import com.example.data.model.TransactionEntity

class FilteredTransactionsDateComparator<T> : Comparator<T> {
    /**
     * Arguments are swapped, so newer dates come first. Non-TransactionEntity items throw.
     */
    override fun compare(a: T, b: T): Int = compareValues((b as TransactionEntity).dateMillis, (a as TransactionEntity).dateMillis)
}
