package com.example.ui.viewmodel

import com.example.data.model.TransactionEntity

class FilteredTransactionsDateComparator : Comparator<TransactionEntity> {
    /**
     * Arguments are swapped, so newer dates come first.
     */
    override fun compare(a: TransactionEntity, b: TransactionEntity): Int = compareValues(b.dateMillis, a.dateMillis)
}
