/*
 * Room row in the accounts table. It holds balance and colour for every account, plus credit
 * limit, used credit, cut-off and due days and interest rate, which the accounts form saves as
 * zero for banks.
 */
package com.example.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "accounts")
data class AccountEntity(
    @PrimaryKey
    val id: Long = System.currentTimeMillis() * 1000 + (100..999).random(),
    val name: String,
    val type: AccountType = AccountType.BANK,
    val balance: Double = 0.0,
    val initialBalance: Double = 0.0,
    val accountNumber: String = "",
    val colorHex: String = "#10B981",
    val creditLimit: Double = 0.0,
    val usedCredit: Double = 0.0,
    val cutoffDay: Int = 0,
    val paymentDueDay: Int = 0,
    val interestRate: Double = 0.0,
    val updatedAt: Long = System.currentTimeMillis()
)
