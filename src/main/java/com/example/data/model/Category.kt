/*
 * Fixed categories, each with the Spanish label shown to users. Callers match stored strings
 * against name and fall back when nothing matches.
 */
package com.example.data.model

/** Transaction categories; TransactionEntity and BudgetEntity store the enum name. */
enum class Category(private val displayName: String) {
    ALIMENTACION("Alimentación"),
    TRANSPORTE("Transporte"),
    VIVIENDA("Vivienda"),
    SERVICIOS("Servicios"),
    SALUD("Salud"),
    ENTRETENIMIENTO("Entretenimiento"),
    EDUCACION("Educación"),
    COMPRAS("Compras"),
    SALARIO("Salario"),
    INVERSIONES("Inversiones"),
    AHORRO("Ahorro"),
    OTROS("Otros");

    fun getDisplayName(): String = displayName
}
