/*
 * Drives FinanceViewModel through its public actions under Robolectric and checks the stored rows
 * and the state flows derived from them. Actions write asynchronously, so each one is followed by
 * polling through rows or awaitValue until the expected state shows. The recurring cases build one
 * monthly rent rule. They judge paid, edited and cancelled occurrence rows by what
 * RecurringProjectionEngine projects for January to April 2030.
 */
package com.example

import com.example.data.domain.RecurringProjectionEngine
import com.example.data.model.AccountType
import com.example.data.model.Category
import com.example.data.model.TransactionEntity
import com.example.data.model.TransactionType.EXPENSE
import com.example.data.model.TransactionType.INCOME
import com.example.ui.components.RecurringScopeOption
import com.example.ui.viewmodel.FinanceViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FinanceViewModelTest {
    private lateinit var vm: FinanceViewModel
    /**
     * Set at 10:00 local time, so the rent falls on the 15th of each month whatever day the tests
     * run.
     */
    private val jan15 = date(2030, 1, 15)

    @Before
    fun setUp() {
        vm = startViewModel()
    }

    /**
     * Polls the full transaction list until ok accepts it and returns that list; rows { true }
     * just reads it once the main looper is idle.
     */
    private fun rows(ok: (List<TransactionEntity>) -> Boolean) = awaitValue({ vm.repository.getAllTransactionsList() }, ok)

    /** A monthly rent of 100 from 15 Jan 2030; returns the rule row. */
    private fun addRent(isPaid: Boolean = false): TransactionEntity {
        vm.addTransaction("Renta", 100.0, Category.VIVIENDA, EXPENSE, isRecurring = true, dateMillis = jan15, isPaid = isPaid)
        // With isPaid a second, non-recurring row is written too, so the rule is picked out by
        // isRecurring.
        return rows { it.any { tx -> tx.isRecurring } }.first { it.isRecurring }
    }

    /** What the planned screen shows from January to April 2030: (day of month, amount) per occurrence. */
    private fun planned(): List<Pair<Int, Double>> =
        RecurringProjectionEngine.projectOccurrences(rows { true }, date(2030, 1, 1), date(2030, 4, 30))
            .map { java.util.Calendar.getInstance().apply { timeInMillis = it.dateMillis }.get(java.util.Calendar.MONTH) + 1 to it.amount }

    /**
     * Projects days 1 to 28 of one 2030 month; single() fails unless the rent appears exactly once
     * there.
     */
    private fun occurrence(month: Int) =
        RecurringProjectionEngine.projectOccurrences(rows { true }, date(2030, month, 1), date(2030, month, 28)).single()

    @Test
    fun recurringAddMarkedPaidRecordsPaidFirstOccurrence() {
        val rule = addRent(isPaid = true)
        val paid = rows { it.size == 2 }.single { !it.isRecurring }
        // Payment never marks the rule itself; it is a separate row that points back through
        // recurringRuleId.
        assertEquals(false, rule.isPaid)
        assertEquals(rule.id, paid.recurringRuleId)
        assertEquals(true, paid.isPaid)
        // January leaves the projection because the paid row now stands for it.
        assertEquals(listOf(2 to 100.0, 3 to 100.0, 4 to 100.0), planned())
    }

    @Test
    fun accreditingProjectedOccurrenceRecordsPaidRowForItsRule() {
        val rule = addRent()
        val projected = occurrence(2)
        // An occurrence that exists only in the projection has a negative id; the stored payment
        // gets a positive id and the same date.
        assertTrue(projected.id < 0)
        vm.accreditOccurrence(projected)
        val paid = rows { it.size == 2 }.single { !it.isRecurring }
        assertEquals(rule.id, paid.recurringRuleId)
        assertEquals(projected.dateMillis, paid.dateMillis)
        assertTrue(paid.isPaid && paid.id > 0)
        assertEquals(listOf(1 to 100.0, 3 to 100.0, 4 to 100.0), planned())
    }

    @Test
    fun deleteWithEachScope() {
        vm.observe(vm.netBalance)
        addRent()
        // ONLY_THIS stores one cancelled row for February, so the list holds two rows and February
        // leaves the projection.
        vm.deleteOccurrenceWithScope(occurrence(2), RecurringScopeOption.ONLY_THIS)
        rows { it.size == 2 }
        assertEquals(listOf(1, 3, 4), planned().map { it.first })

        val mar = occurrence(3)
        // An ONLY_THIS edit of March stores a third row, an override of 50.
        vm.updateOccurrenceWithScope(mar, mar.copy(amount = 50.0), RecurringScopeOption.ONLY_THIS)
        rows { it.size == 3 }
        // THIS_AND_FUTURE from March gives the rule an UNTIL_DATE end, so only January is still
        // projected.
        vm.deleteOccurrenceWithScope(occurrence(3), RecurringScopeOption.THIS_AND_FUTURE)
        rows { list -> list.any { it.recurrenceEndType == "UNTIL_DATE" } }
        assertEquals(listOf(1), planned().map { it.first })
        // The stored March edit became its cancelled marker. The markers are no movement: no row is
        // paid, and a later income alone moves the net balance.
        assertTrue(rows { true }.filter { !it.isRecurring }.all { it.isCancelled && !it.isPaid })
        vm.addTransaction("Sueldo", 10.0, Category.SALARIO, INCOME)
        assertEquals(10.0, awaitValue({ vm.netBalance.value }) { it != 0.0 }, 0.0)

        // ALL removes the rule and every row tied to it, leaving only the income.
        vm.deleteOccurrenceWithScope(occurrence(1), RecurringScopeOption.ALL)
        rows { list -> list.map { it.title } == listOf("Sueldo") }
    }

    @Test
    fun editWithEachScope() {
        val rule = addRent()
        val feb = occurrence(2)
        // The stored February override of 50 replaces the rule's 100 in the projection.
        vm.updateOccurrenceWithScope(feb, feb.copy(amount = 50.0), RecurringScopeOption.ONLY_THIS)
        rows { it.size == 2 }
        assertEquals(listOf(1 to 100.0, 2 to 50.0, 3 to 100.0, 4 to 100.0), planned())

        // Passing the rule itself with ALL rewrites it to 90. Every month follows except February,
        // whose override keeps 50.
        vm.updateOccurrenceWithScope(rule, rule.copy(amount = 90.0), RecurringScopeOption.ALL)
        rows { list -> list.any { it.isRecurring && it.amount == 90.0 } }
        assertEquals(listOf(1 to 90.0, 2 to 50.0, 3 to 90.0, 4 to 90.0), planned())

        val mar = occurrence(3)
        // THIS_AND_FUTURE from March ends the old series there and makes March and April 120.
        vm.updateOccurrenceWithScope(mar, mar.copy(amount = 120.0), RecurringScopeOption.THIS_AND_FUTURE)
        rows { list -> list.any { it.recurrenceEndType == "UNTIL_DATE" } }
        assertEquals(listOf(1 to 90.0, 2 to 50.0, 3 to 120.0, 4 to 120.0), planned())
    }

    @Test
    fun depositFromSourceAccountRecordsExpenseThere() {
        vm.addAccount("Banco", AccountType.BANK, 1000.0)
        vm.addGoal("Viaje", 5000.0)
        val goal = awaitValue({ vm.repository.getAllGoalsList() }) { it.isNotEmpty() }.single()
        // Funded from Banco: the goal reaches 200, one OTROS expense is recorded on that account,
        // and its balance drops from 1000 to 800.
        vm.depositToGoal(goal, 200.0, "Banco")
        assertEquals(200.0, awaitValue({ vm.repository.getAllGoalsList() }) { it.single().currentAmount > 0 }.single().currentAmount, 0.0)
        val expense = rows { it.isNotEmpty() }.single()
        assertEquals(listOf(EXPENSE, "Banco", Category.OTROS.name), listOf(expense.type, expense.accountName, expense.category))
        awaitValue({ vm.repository.getAllAccountsList().single().balance }) { it == 800.0 }
    }

    @Test
    fun listTotalsBalanceAndWeeklyProjection() {
        // Subscribes the five derived flows before any write, so each one tracks the changes that
        // follow.
        vm.observe(vm.filteredTransactions, vm.totalIncome, vm.totalExpense, vm.netBalance, vm.weeklyProjection)
        val now = System.currentTimeMillis()
        vm.addTransaction("Sueldo", 1000.0, Category.SALARIO, INCOME, dateMillis = now)
        vm.addTransaction("Super", 300.0, Category.ALIMENTACION, EXPENSE, dateMillis = now - 1000)
        // The unpaid 40 bill stays out of the list and the totals: income 1000, expense 300, net
        // 700.
        vm.addTransaction("Luz", 40.0, Category.SERVICIOS, EXPENSE, dateMillis = now, isPaid = false)
        rows { it.size == 3 }
        awaitValue({ vm.filteredTransactions.value.map { it.title } }) { it == listOf("Sueldo", "Super") }
        assertEquals(1000.0 to 300.0, awaitValue({ vm.totalIncome.value to vm.totalExpense.value }) { it.first > 0 && it.second > 0 })
        assertEquals(700.0, awaitValue({ vm.netBalance.value }) { it != 0.0 }, 0.0)

        vm.setCategoryFilter(Category.ALIMENTACION)
        awaitValue({ vm.filteredTransactions.value.map { it.title } }) { it == listOf("Super") }
        vm.setCategoryFilter(null)
        vm.setTypeFilter(INCOME)
        awaitValue({ vm.filteredTransactions.value.map { it.title } }) { it == listOf("Sueldo") }
        vm.setTypeFilter(null)
        // Lower-case 'sup' matching 'Super' shows that the search ignores case.
        vm.setSearchQuery("sup")
        awaitValue({ vm.filteredTransactions.value.map { it.title } }) { it == listOf("Super") }

        // The unpaid bill is still due this week, so the projection lowers the balance by it.
        awaitValue({ vm.weeklyProjection.value }) { it.projectedBalance == 660.0 && it.weekLabel.isNotEmpty() }

        // With accounts, the balance is theirs, credit cards left out.
        vm.addAccount("Visa", AccountType.CREDIT_CARD, -250.0, creditLimit = 1000.0)
        vm.addAccount("Cuenta Principal", AccountType.BANK, 100.0)
        awaitValue({ vm.netBalance.value }) { it == 800.0 }
    }
}
