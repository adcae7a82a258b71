/*
 * Defines one row of the Room table "transactions", holding a money movement along with its
 * recurrence, payment and cancellation state. Most columns have defaults, so a caller must supply
 * only title, amount, category and type.
 */
package com.example.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Each default is evaluated separately on every construction, so id, dateMillis and updatedAt each
 * read the clock on their own and may differ slightly.
 */
@Entity(tableName = "transactions")
data class TransactionEntity(
    // Current time scaled up, plus a random three-digit suffix to avoid clashes within the same millisecond
    @PrimaryKey
    val id: Long = System.currentTimeMillis() * 1000 + (100..999).random(),
    val title: String,
    val amount: Double,
    val category: String,
    val type: TransactionType,
    val dateMillis: Long = System.currentTimeMillis(),
    val accountName: String = "Cuenta Principal",
    val note: String? = null,
    val isRecurring: Boolean = false,
    val recurrenceFrequency: String = "MONTHLY",
    val recurrenceEndType: String = "NEVER",
    val recurrenceEndDateMillis: Long? = null,
    val recurrenceMaxOccurrences: Int? = null,
    val isPaid: Boolean = true,
    val recurringRuleId: Long? = null,
    val isCancelled: Boolean = false,
    val updatedAt: Long = System.currentTimeMillis(),
    val isOccurrence: Boolean = false,
    val isAutomated: Boolean = false
)
