package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.model.Category
import com.example.data.model.TransactionEntity
import com.example.data.model.TransactionType
import com.example.ui.components.AddTransactionModal
import com.example.ui.components.ConfirmDeleteDialog
import com.example.ui.theme.ExpenseRed
import com.example.ui.theme.IncomeGreen
import com.example.ui.viewmodel.FinanceViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Home: balances, weekly projection, filters and the filtered transaction list (tap a row to edit). */
@Composable
fun HomeTab(viewModel: FinanceViewModel, onAddTransaction: () -> Unit) {
    val txs by viewModel.filteredTransactions.collectAsStateWithLifecycle()
    val accounts by viewModel.accounts.collectAsStateWithLifecycle()
    val sym by viewModel.currencySymbol.collectAsStateWithLifecycle()
    val hidden by viewModel.isBalanceHidden.collectAsStateWithLifecycle()
    val net by viewModel.netBalance.collectAsStateWithLifecycle()
    val income by viewModel.totalIncome.collectAsStateWithLifecycle()
    val expense by viewModel.totalExpense.collectAsStateWithLifecycle()
    val week by viewModel.weeklyProjection.collectAsStateWithLifecycle()
    val query by viewModel.searchQuery.collectAsStateWithLifecycle()
    val type by viewModel.selectedType.collectAsStateWithLifecycle()
    val category by viewModel.selectedCategory.collectAsStateWithLifecycle()
    var editing by remember { mutableStateOf<TransactionEntity?>(null) }
    var deleting by remember { mutableStateOf<TransactionEntity?>(null) }
    val dateFormat = remember { SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()) }

    Scaffold(floatingActionButton = {
        FloatingActionButton(onAddTransaction, Modifier.testTag("fab_add_transaction")) { Icon(Icons.Default.Add, "Añadir movimiento") }
    }) { padding ->
        // A plain scrolling Column: every row is composed, so each one can be found and scrolled to.
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(12.dp).testTag("home_list"),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(if (hidden) "••••" else "$sym${uiMoney(net)}", Modifier.weight(1f).testTag("net_balance"),
                            style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                        IconButton(viewModel::togglePrivacy, Modifier.testTag("btn_toggle_privacy")) {
                            Icon(if (hidden) Icons.Default.VisibilityOff else Icons.Default.Visibility, if (hidden) "Mostrar saldo" else "Ocultar saldo")
                        }
                    }
                    Row {
                        Text("Ingresos: $sym${uiMoney(income)}", Modifier.weight(1f).testTag("total_income"), color = IncomeGreen)
                        Text("Gastos: $sym${uiMoney(expense)}", Modifier.testTag("total_expense"), color = ExpenseRed)
                    }
                }
            }
            Card(Modifier.fillMaxWidth().testTag("weekly_projection")) {
                Column(Modifier.padding(12.dp)) {
                    Text(week.weekLabel, fontWeight = FontWeight.Bold)
                    Text("Ingresos previstos: $sym${uiMoney(week.projectedIncome)} • Gastos previstos: $sym${uiMoney(week.projectedExpense)}")
                    Text("Saldo proyectado: $sym${uiMoney(week.projectedBalance)}")
                }
            }
            OutlinedTextField(query, viewModel::setSearchQuery, Modifier.fillMaxWidth().testTag("search_input"),
                placeholder = { Text("Buscar movimientos") }, leadingIcon = { Icon(Icons.Default.Search, null) }, singleLine = true)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf(null, TransactionType.INCOME, TransactionType.EXPENSE).forEach { t ->
                    val label = when (t) { null -> "Todos"; TransactionType.INCOME -> "Ingresos"; TransactionType.EXPENSE -> "Gastos" }
                    FilterChip(t == type, { viewModel.setTypeFilter(t) }, { Text(label) }, Modifier.testTag("type_$label"))
                }
                VerticalDivider(Modifier.height(32.dp))
                (listOf(null) + Category.entries).forEach { c ->
                    val label = c?.getDisplayName() ?: "Todas"
                    FilterChip(c == category, { viewModel.setCategoryFilter(c) }, { Text(label) }, Modifier.testTag("category_$label"))
                }
            }
            if (txs.isEmpty()) EmptyPlaceholderView("Sin movimientos", "Añade tu primer ingreso o gasto con el botón +.")
            txs.forEach { tx ->
                val isIncome = tx.type == TransactionType.INCOME
                Row(Modifier.fillMaxWidth().clickable { editing = tx }.testTag("transaction_row").padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(tx.title, fontWeight = FontWeight.Bold)
                        Text("${uiCategoryName(tx.category)} • ${tx.accountName} • ${dateFormat.format(Date(tx.dateMillis))}",
                            style = MaterialTheme.typography.bodySmall)
                    }
                    Text("${if (isIncome) "+" else "-"}$sym${uiMoney(tx.amount)}", color = if (isIncome) IncomeGreen else ExpenseRed, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(72.dp))
        }
    }

    editing?.let { tx ->
        AddTransactionModal(
            accounts = accounts, currencySymbol = sym, initialTransaction = tx, onDismiss = { editing = null },
            onSave = { title, amount, cat, t, accountName, note, isRecurring, frequency, endType, endDateMillis, maxOccurrences, dateMillis, isPaid ->
                viewModel.updateTransaction(
                    tx.copy(
                        title = title, amount = amount, category = cat.name, type = t, accountName = accountName, note = note,
                        isRecurring = isRecurring, recurrenceFrequency = frequency, recurrenceEndType = endType,
                        recurrenceEndDateMillis = endDateMillis, recurrenceMaxOccurrences = maxOccurrences, dateMillis = dateMillis, isPaid = isPaid
                    ), tx
                )
                editing = null
            },
            onDelete = { deleting = tx; editing = null }
        )
    }
    deleting?.let { tx ->
        ConfirmDeleteDialog("¿Eliminar movimiento?", "Se eliminará '${tx.title}'.", { viewModel.deleteTransaction(tx); deleting = null }, { deleting = null })
    }
}
