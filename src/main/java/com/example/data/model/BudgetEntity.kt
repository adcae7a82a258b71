package com.example.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A monthly spending limit for one category (stored by Category name). */
@Entity(tableName = "budgets")
data class BudgetEntity(
    @PrimaryKey
    val id: Long = System.currentTimeMillis() * 1000 + (100..999).random(),
    val category: String,
    val monthlyLimit: Double,
    val updatedAt: Long = System.currentTimeMillis()
)
