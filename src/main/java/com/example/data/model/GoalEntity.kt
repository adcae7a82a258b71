package com.example.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A savings goal: deposits raise currentAmount towards targetAmount. */
@Entity(tableName = "goals")
data class GoalEntity(
    @PrimaryKey
    val id: Long = System.currentTimeMillis() * 1000 + (100..999).random(),
    val title: String,
    val targetAmount: Double,
    val currentAmount: Double = 0.0,
    val category: String = "AHORRO",
    val updatedAt: Long = System.currentTimeMillis()
)
