/*
 * Builds a plain-text Spanish prompt that sums up paid, non-cancelled transactions as income,
 * expense and expense per category. It returns the model's reply text from a single
 * generateContent call.
 */
package com.example.data.ai

import com.example.data.model.Category
import com.example.data.model.TransactionEntity
import com.example.data.model.TransactionType
import com.google.ai.client.generativeai.GenerativeModel

/** Asks the Gemini model for advice on the user's transactions. */
class GeminiFinanceAdvisor(
    private val model: GenerativeModel = GenerativeModel(modelName = "gemini-1.5-flash", apiKey = System.getenv("GEMINI_API_KEY") ?: "")
) {
    suspend fun analyzeFinancialHealth(transactions: List<TransactionEntity>, currencySymbol: String): String {
        val paid = transactions.filter { it.isPaid && !it.isCancelled }
        val income = paid.filter { it.type == TransactionType.INCOME }.sumOf { it.amount }
        val expense = paid.filter { it.type == TransactionType.EXPENSE }.sumOf { it.amount }
        // A category string that matches no Category name is printed raw instead of by its display
        // label.
        val byCategory = paid.filter { it.type == TransactionType.EXPENSE }.groupBy { it.category }
            .map { (cat, txs) -> "- ${Category.values().find { it.name == cat }?.getDisplayName() ?: cat}: $currencySymbol${"%.2f".format(txs.sumOf { it.amount })}" }
        val prompt = buildString {
            appendLine("Eres un asesor financiero. Analiza estas finanzas personales y da 3 consejos breves en español.")
            // Amounts get two decimals in the default locale, so 1234.5 prints as 1234.50, or as
            // 1234,50 where the comma is the decimal mark.
            appendLine("Ingresos: $currencySymbol${"%.2f".format(income)}")
            appendLine("Gastos: $currencySymbol${"%.2f".format(expense)}")
            appendLine("Gastos por categoría:")
            byCategory.forEach { appendLine(it) }
        }
        // A reply without text becomes an exception, so callers must handle it alongside anything
        // generateContent itself throws.
        return model.generateContent(prompt).text ?: throw IllegalStateException("La IA no devolvió respuesta")
    }
}
