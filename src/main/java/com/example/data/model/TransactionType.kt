/*
 * Marks whether a transaction adds or removes money, as used by TransactionEntity.type.
 */
package com.example.data.model

enum class TransactionType {
    INCOME,
    EXPENSE
}
