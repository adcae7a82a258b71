/*
 * Checks the dates RecurringProjectionEngine.generateCandidateDates yields for a single rule up to
 * a limit. days prints each date as year-month-day without zero padding. rule builds a minimal
 * expense rule from a start, a frequency name and an end condition, and is endless by default.
 */
package com.example

import com.example.data.domain.RecurringProjectionEngine
import com.example.data.model.TransactionEntity
import com.example.data.model.TransactionType
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar

class RecurringProjectionEngineTest {
    private fun days(rule: TransactionEntity, until: Long) = RecurringProjectionEngine.generateCandidateDates(rule, until).map {
        Calendar.getInstance().apply { timeInMillis = it }.let { c -> "${c.get(Calendar.YEAR)}-${c.get(Calendar.MONTH) + 1}-${c.get(Calendar.DAY_OF_MONTH)}" }
    }

    private fun rule(start: Long, freq: String, endType: String = "NEVER", max: Int? = null) = TransactionEntity(
        title = "r", amount = 1.0, category = "OTROS", type = TransactionType.EXPENSE, dateMillis = start,
        isRecurring = true, recurrenceFrequency = freq, recurrenceEndType = endType, recurrenceMaxOccurrences = max
    )

    @Test
    fun monthEndAndLeapDayRulesKeepTheirDay() {
        // A rule on the 31st falls back to the last day of shorter months and returns to 31 in
        // March and May, so the day never drifts down. A rule on 29 February does the same, with
        // 29 again in 2028.
        assertEquals(listOf("2026-1-31", "2026-2-28", "2026-3-31", "2026-4-30", "2026-5-31"), days(rule(date(2026, 1, 31), "MONTHLY"), date(2026, 6, 1)))
        assertEquals(listOf("2024-2-29", "2025-2-28", "2026-2-28", "2027-2-28", "2028-2-29"), days(rule(date(2024, 2, 29), "YEARLY"), date(2028, 3, 1)))
    }

    @Test
    fun frequenciesAndEnds() {
        assertEquals(listOf("2026-1-1", "2026-1-15", "2026-1-29"), days(rule(date(2026, 1, 1), "BIWEEKLY"), date(2026, 2, 1)))
        // A count of three stops after three days, across the year end, even though the range runs
        // to February.
        assertEquals(listOf("2026-12-30", "2026-12-31", "2027-1-1"), days(rule(date(2026, 12, 30), "DAILY", "OCCURRENCES_COUNT", 3), date(2027, 2, 1)))
        val until = rule(date(2026, 1, 5), "WEEKLY").copy(recurrenceEndType = "UNTIL_DATE", recurrenceEndDateMillis = date(2026, 1, 19))
        // The UNTIL_DATE end day itself is included.
        assertEquals(listOf("2026-1-5", "2026-1-12", "2026-1-19"), days(until, date(2026, 3, 1)))
        // Neither an old rule nor a count above 100 stops short of the range.
        assertEquals("2026-12-31", days(rule(date(2026, 1, 1), "DAILY"), date(2026, 12, 31)).last())
        assertEquals(150, days(rule(date(2026, 1, 1), "DAILY", "OCCURRENCES_COUNT", 150), date(2027, 1, 1)).size)
    }
}
