/*
 * Builds lists of upcoming and overdue transactions from a flat list of transaction entities, with
 * no state kept between calls. A recurring rule (isRecurring, no recurringRuleId, not cancelled)
 * is expanded into dates by generateCandidateDates. Each date is matched by calendar day against
 * stored entries that carry the rule's id. The result holds either the stored entry or an unpaid
 * copy of the rule with a negative id. Both projection methods also add unpaid, uncancelled
 * one-time entries and sort by dateMillis.
 */
package com.example.data.domain

import com.example.data.model.TransactionEntity
import java.util.Calendar
import kotlin.math.abs

object RecurringProjectionEngine {
    
    /**
     * Compares year and day-of-year in the default time zone, so two instants match when they fall
     * on the same local calendar day, whatever their time of day.
     */
    fun isSameDay(millis1: Long, millis2: Long): Boolean {
        val cal1 = Calendar.getInstance().apply { timeInMillis = millis1 }
        val cal2 = Calendar.getInstance().apply { timeInMillis = millis2 }
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
               cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * Dates start at rule.dateMillis, not at any range start, and keep its time of day. A daily
     * rule starting day 1 at 09:00 with a range end of day 3 at 12:00 yields days 1, 2 and 3.
     * Callers drop the early dates themselves.
     */
    fun generateCandidateDates(rule: TransactionEntity, rangeEndMillis: Long): List<Long> {
        val candidateDates = mutableListOf<Long>()
        // Each date is computed from the rule's own start, so a monthly rule starting Jan 31 gives
        // Feb 28 (or 29), Mar 31, Apr 30, ...
        val cal = Calendar.getInstance().apply { timeInMillis = rule.dateMillis }
        
        // Stop at the rule's own end date when it has one
        val effectiveEndMillis = if (rule.recurrenceEndType == "UNTIL_DATE" && rule.recurrenceEndDateMillis != null) {
            // Whichever end comes first wins, so a rule ending before the range stops at its own
            // end date.
            minOf(rangeEndMillis, rule.recurrenceEndDateMillis)
        } else {
            rangeEndMillis
        }
        
        val maxOccurrences = if (rule.recurrenceEndType == "OCCURRENCES_COUNT") {
            // A null count gives 100, and zero or less yields no dates.
            rule.recurrenceMaxOccurrences ?: 100
        } else {
            Int.MAX_VALUE // No count limit: the end date bounds the loop
        }
        
        var count = 0
        // An unmatched frequency, including an empty one, falls through to monthly. BIWEEKLY is
        // not caught by the WEEKLY test, because WEEKLY is not its prefix.
        val freq = rule.recurrenceFrequency.uppercase()
        
        // Both bounds are inclusive, and a start after the end yields an empty list.
        while (cal.timeInMillis <= effectiveEndMillis && count < maxOccurrences) {
            candidateDates.add(cal.timeInMillis)
            count++
            
            cal.timeInMillis = rule.dateMillis
            when {
                // After the increment, count equals the number of dates already emitted, so the
                // next date lies count steps past the start; for example, a weekly rule with count
                // 3 gives start plus 3 weeks.
                freq.startsWith("DAILY") -> cal.add(Calendar.DAY_OF_YEAR, count)
                freq.startsWith("WEEKLY") -> cal.add(Calendar.WEEK_OF_YEAR, count)
                freq.startsWith("BIWEEKLY") -> cal.add(Calendar.WEEK_OF_YEAR, 2 * count)
                freq.startsWith("YEARLY") -> cal.add(Calendar.YEAR, count)
                else -> cal.add(Calendar.MONTH, count)
            }
        }
        return candidateDates
    }

    /**
     * Returns unpaid planned one-time transactions and recurring occurrences
     * within [fromMillis]..[toMillis], sorted by dateMillis.
     */
    fun projectOccurrences(
        allTransactions: List<TransactionEntity>,
        fromMillis: Long,
        toMillis: Long
    ): List<TransactionEntity> {
        val result = mutableListOf<TransactionEntity>()
        
        // Exclude cancelled rule-type objects from looping projection
        val recurringRules = allTransactions.filter { it.isRecurring && it.recurringRuleId == null && !it.isCancelled }
        // Paid and cancelled instances are kept here, so they still stop a virtual copy from being
        // made for their date.
        val ruleInstances = allTransactions.filter { it.recurringRuleId != null }
        val oneTimePlanned = allTransactions.filter { !it.isPaid && !it.isRecurring && it.recurringRuleId == null && !it.isCancelled }

        // 1. Planned One-Time Transactions
        // Exclude paid and cancelled one-time transactions from projection.
        val inRangePlanned = oneTimePlanned.filter { it.dateMillis in fromMillis..toMillis }
        result.addAll(inRangePlanned)

        // 2. Recurring Rules Projection
        for (rule in recurringRules) {
            // Dates are generated from the rule start up to toMillis, and those before fromMillis
            // are discarded below.
            val candidateDates = generateCandidateDates(rule, toMillis)
            for (cDate in candidateDates) {
                // Check if already instantiated for this specific date
                val existingInstance = ruleInstances.find { 
                    // When several instances of the rule fall on the same day, find takes only the
                    // first one in list order.
                    it.recurringRuleId == rule.id && isSameDay(it.dateMillis, cDate) 
                }
                if (existingInstance != null) {
                    // Present the instantiated rule entry itself, include if not paid or cancelled and within range
                    if (!existingInstance.isPaid && !existingInstance.isCancelled && existingInstance.dateMillis in fromMillis..toMillis) {
                        result.add(existingInstance)
                    }
                } else {
                    // Yield a clean, virtual preview
                    if (cDate in fromMillis..toMillis) {
                        // For example, rule id 5 and cDate 1_700_000_000_123 give 5*31 + 123 =
                        // 278, so the copy's id is -278. The same rule and date always give the
                        // same id.
                        val safeIdOffset = (abs(rule.id) * 31L) + (cDate % 1_000_000_000L)
                        val projected = TransactionEntity(
                            id = -safeIdOffset, // Uses negative numeric offsets
                            title = rule.title,
                            amount = rule.amount,
                            category = rule.category,
                            type = rule.type,
                            dateMillis = cDate,
                            accountName = rule.accountName,
                            note = rule.note,
                            isRecurring = true,
                            recurrenceFrequency = rule.recurrenceFrequency,
                            isPaid = false,
                            recurringRuleId = rule.id,
                            isCancelled = false
                        )
                        result.add(projected)
                    }
                }
            }
        }

        // sortedBy is stable, so on equal dates one-time entries come before rule entries, each in
        // input order.
        return result.sortedBy { it.dateMillis }
    }

    /**
     * Looks for debts where nowMillis > dueDate and isPaid=false.
     */
    fun projectOverdueOccurrences(
        allTransactions: List<TransactionEntity>,
        nowMillis: Long
    ): List<TransactionEntity> {
        val result = mutableListOf<TransactionEntity>()
        // These are the same rule and instance filters as in projectOccurrences.
        val recurringRules = allTransactions.filter { it.isRecurring && it.recurringRuleId == null && !it.isCancelled }
        val ruleInstances = allTransactions.filter { it.recurringRuleId != null }
        
        // One-time unpaid expenses/incomes in the past. Cancelled one-time must be excluded.
        val overdueOneTime = allTransactions.filter { 
            // Only dates strictly before nowMillis count, so an entry due exactly now is not
            // overdue.
            !it.isPaid && !it.isRecurring && it.recurringRuleId == null && !it.isCancelled && it.dateMillis < nowMillis 
        }
        result.addAll(overdueOneTime)

        // Projected recurring debts
        for (rule in recurringRules) {
            // There is no lower bound, so every past occurrence since the rule's start is
            // considered. Any occurrence without a paid or cancelled instance is returned.
            val candidateDates = generateCandidateDates(rule, nowMillis)
            for (cDate in candidateDates) {
                if (cDate < nowMillis) {
                    val existingInstance = ruleInstances.find { 
                        it.recurringRuleId == rule.id && isSameDay(it.dateMillis, cDate) 
                    }
                    if (existingInstance != null) {
                        // No range test applies here, because the instance's date already matched
                        // a candidate earlier than nowMillis.
                        if (!existingInstance.isPaid && !existingInstance.isCancelled) {
                            result.add(existingInstance)
                        }
                    } else {
                        // The same formula as in projectOccurrences, so an overdue copy and an
                        // upcoming copy of one rule and date share an id.
                        val safeIdOffset = (abs(rule.id) * 31L) + (cDate % 1_000_000_000L)
                        val projected = TransactionEntity(
                            id = -safeIdOffset,
                            title = rule.title,
                            amount = rule.amount,
                            category = rule.category,
                            type = rule.type,
                            dateMillis = cDate,
                            accountName = rule.accountName,
                            note = rule.note,
                            isRecurring = true,
                            recurrenceFrequency = rule.recurrenceFrequency,
                            isPaid = false,
                            recurringRuleId = rule.id,
                            isCancelled = false
                        )
                        result.add(projected)
                    }
                }
            }
        }
        
        return result.sortedBy { it.dateMillis }
    }
}
