// Stand-in for the Gemini SDK (not served here): no network; replies with a short Spanish summary
// computed from the prompt itself (its lines, the amounts in it and the largest of them).
package com.google.ai.client.generativeai

import com.google.ai.client.generativeai.type.GenerateContentResponse
import java.util.Locale

/**
 * modelName and apiKey are stored but never used, so any key works; the public SDK uses both for
 * every request to the Gemini API.
 */
class GenerativeModel(val modelName: String, val apiKey: String) {

    suspend fun generateContent(prompt: String): GenerateContentResponse {
        val lines = prompt.lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.isEmpty()) return GenerateContentResponse(null)
        val found = lines.flatMap { line -> amounts(line).map { it to line.take(80) } }.sortedByDescending { it.first }
        val n = "${lines.size} línea${if (lines.size == 1) "" else "s"}"
        if (found.isEmpty()) return GenerateContentResponse(
            "He leído tu mensaje ($n), pero no trae cifras. Sobre «${lines.first().take(80)}»: comparte montos y te ayudo a analizarlos.")
        val total = found.sumOf { it.first }
        val (top, where) = found.first()
        return GenerateContentResponse(buildString {
            append("He revisado $n con ${found.size} cifra${if (found.size == 1) "" else "s"}. La más alta es ${fmt(top)}, en «$where»")
            found.getOrNull(1)?.let { append(", seguida de ${fmt(it.first)} en «${it.second}»") }
            append(". Suman ${fmt(total)}, con un promedio de ${fmt(total / found.size)}.")
            if (total > 0) append(" Empieza por revisar «$where»: es el ${fmt(top * 100 / total)}% del total.")
        })
    }

    /** Amounts like 1234, 1,234.56, 1.234,56 or 12.5: a separator before 1-2 final digits is decimal. */
    private fun amounts(line: String) = Regex("\\d[\\d.,]*\\d|\\d").findAll(line).mapNotNull { m ->
        val s = m.value
        val cut = s.lastIndexOfAny(charArrayOf('.', ','))
        val dec = cut >= 0 && s.length - cut - 1 <= 2
        "${(if (dec) s.substring(0, cut) else s).filter { it.isDigit() }}.${if (dec) s.substring(cut + 1) else "0"}".toDoubleOrNull()
    }.toList()

    private fun fmt(v: Double) = String.format(Locale("es", "ES"), "%,.2f", v)
}
