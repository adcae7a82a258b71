package com.example.ui.screens

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.model.BudgetEntity
import com.example.data.model.Category
import com.example.data.model.TransactionType
import com.example.ui.components.ConfirmDeleteDialog
import com.example.ui.theme.ExpenseRed
import com.example.ui.theme.PrimaryEmerald
import com.example.ui.viewmodel.FinanceViewModel
import java.util.Calendar

/** Monthly budgets per category; spent = paid expenses of that category in the current month. */
@Composable
fun BudgetsTab(viewModel: FinanceViewModel) {
    val budgets by viewModel.budgets.collectAsStateWithLifecycle()
    val txs by viewModel.transactions.collectAsStateWithLifecycle()
    val sym by viewModel.currencySymbol.collectAsStateWithLifecycle()
    var adding by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<BudgetEntity?>(null) }
    var deleting by remember { mutableStateOf<BudgetEntity?>(null) }
    val now = Calendar.getInstance()
    val cal = Calendar.getInstance()
    val monthExpenses = txs.filter {
        cal.timeInMillis = it.dateMillis
        it.type == TransactionType.EXPENSE && it.isPaid &&
            cal.get(Calendar.YEAR) == now.get(Calendar.YEAR) && cal.get(Calendar.MONTH) == now.get(Calendar.MONTH)
    }

    Scaffold(floatingActionButton = {
        FloatingActionButton({ adding = true }, Modifier.testTag("fab_add_budget"), content = ComposableSingletonsBudgetsScreen.addBudgetIcon)
    }) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding).testTag("budgets_list"),
            contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item { Text("Presupuestos", style = MaterialTheme.typography.titleLarge) }
            if (budgets.isEmpty()) item { EmptyPlaceholderView("Sin presupuestos", "Crea un límite mensual para una categoría.") }
            items(budgets, key = { it.id }) { b ->
                val spent = monthExpenses.filter { it.category == b.category }.sumOf { it.amount }
                Card(Modifier.fillMaxWidth().testTag("budget_row")) {
                    Column(Modifier.padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(uiCategoryName(b.category), Modifier.weight(1f), fontWeight = FontWeight.Bold)
                            IconButton({ editing = b }, Modifier.testTag("btn_edit_budget"), content = ComposableSingletonsBudgetsScreen.editBudgetIcon)
                        }
                        Text("Gastado: $sym${uiMoney(spent)} de $sym${uiMoney(b.monthlyLimit)}")
                        LinearProgressIndicator(
                            { if (b.monthlyLimit > 0) (spent / b.monthlyLimit).toFloat().coerceIn(0f, 1f) else 0f },
                            Modifier.fillMaxWidth(), color = if (spent > b.monthlyLimit) ExpenseRed else PrimaryEmerald
                        )
                    }
                }
            }
            item(content = ComposableSingletonsBudgetsScreen.listBottomSpacer)
        }
    }

    if (adding || editing != null) {
        val b = editing
        var category by remember { mutableStateOf(Category.entries.firstOrNull { it.name == b?.category } ?: Category.ALIMENTACION) }
        var limit by remember { mutableStateOf(b?.monthlyLimit?.toString() ?: "") }
        var error by remember { mutableStateOf<String?>(null) }
        val close = { adding = false; editing = null }
        UiFormDialog(
            if (b == null) "Nuevo presupuesto" else "Editar presupuesto", error, close,
            onSave = {
                val value = uiParseAmount(limit)
                if (value == null || value <= 0) error = "Introduce un límite válido mayor que 0"
                else {
                    if (b == null) viewModel.addBudget(category, value)
                    else viewModel.updateBudget(b.copy(category = category.name, monthlyLimit = value))
                    close()
                }
            },
            onDelete = b?.let { { deleting = it; close() } }
        ) {
            UiChoice(Category.entries, category, "category", Category::getDisplayName) { category = it }
            UiField(limit, { limit = it }, "Límite mensual", "input_amount", number = true)
        }
    }
    deleting?.let { b ->
        ConfirmDeleteDialog("¿Eliminar presupuesto?", "Se eliminará el presupuesto de ${uiCategoryName(b.category)}.",
            { viewModel.deleteBudget(b); deleting = null }, { deleting = null })
    }
}
