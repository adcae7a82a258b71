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
import com.example.data.model.GoalEntity
import com.example.ui.components.ConfirmDeleteDialog
import com.example.ui.viewmodel.FinanceViewModel

/** Savings goals with progress, add/edit/delete and deposits ("Abonar"). */
@Composable
fun GoalsTab(viewModel: FinanceViewModel) {
    val goals by viewModel.goals.collectAsStateWithLifecycle()
    val accounts by viewModel.accounts.collectAsStateWithLifecycle()
    val sym by viewModel.currencySymbol.collectAsStateWithLifecycle()
    var adding by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<GoalEntity?>(null) }
    var deleting by remember { mutableStateOf<GoalEntity?>(null) }
    var depositing by remember { mutableStateOf<GoalEntity?>(null) }

    Scaffold(floatingActionButton = {
        FloatingActionButton({ adding = true }, Modifier.testTag("fab_add_goal"), content = ComposableSingletonsGoalsScreen.addGoalIcon)
    }) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding).testTag("goals_list"),
            contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item { Text("Metas", style = MaterialTheme.typography.titleLarge) }
            if (goals.isEmpty()) item { EmptyPlaceholderView("Sin metas", "Crea una meta de ahorro para empezar.") }
            items(goals, key = { it.id }) { g ->
                Card(Modifier.fillMaxWidth().testTag("goal_row")) {
                    Column(Modifier.padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(g.title, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                            IconButton({ editing = g }, Modifier.testTag("btn_edit_goal"), content = ComposableSingletonsGoalsScreen.editGoalIcon)
                        }
                        Text("$sym${uiMoney(g.currentAmount)} de $sym${uiMoney(g.targetAmount)}")
                        LinearProgressIndicator(
                            { if (g.targetAmount > 0) (g.currentAmount / g.targetAmount).toFloat().coerceIn(0f, 1f) else 0f },
                            Modifier.fillMaxWidth()
                        )
                        Button({ depositing = g }, Modifier.testTag("btn_deposit"), content = ComposableSingletonsGoalsScreen.depositLabel)
                    }
                }
            }
            item(content = ComposableSingletonsGoalsScreen.listBottomSpacer)
        }
    }

    if (adding || editing != null) {
        val g = editing
        var title by remember { mutableStateOf(g?.title ?: "") }
        var target by remember { mutableStateOf(g?.targetAmount?.toString() ?: "") }
        var initial by remember { mutableStateOf("") }
        var error by remember { mutableStateOf<String?>(null) }
        val close = { adding = false; editing = null }
        UiFormDialog(
            if (g == null) "Nueva meta" else "Editar meta", error, close,
            onSave = {
                val t = uiParseAmount(target)
                val i = if (initial.isBlank()) 0.0 else uiParseAmount(initial)
                error = when {
                    title.isBlank() -> "El título no puede estar vacío"
                    t == null || t <= 0 -> "Introduce un objetivo válido mayor que 0"
                    i == null || i < 0 -> "Introduce un monto inicial válido"
                    else -> null
                }
                if (error == null) {
                    if (g == null) viewModel.addGoal(title.trim(), t!!, i!!)
                    else viewModel.updateGoal(g.copy(title = title.trim(), targetAmount = t!!))
                    close()
                }
            },
            onDelete = g?.let { { deleting = it; close() } }
        ) {
            UiField(title, { title = it }, "Título", "input_name")
            UiField(target, { target = it }, "Monto objetivo", "input_target", number = true)
            if (g == null) UiField(initial, { initial = it }, "Monto inicial (opcional)", "input_amount", number = true)
        }
    }
    depositing?.let { g ->
        var amount by remember { mutableStateOf("") }
        var source by remember { mutableStateOf<String?>(null) }
        var error by remember { mutableStateOf<String?>(null) }
        UiFormDialog("Abonar a ${g.title}", error, { depositing = null }, saveText = "Abonar", onSave = {
            val a = uiParseAmount(amount)
            if (a == null || a <= 0) error = "Introduce un monto válido mayor que 0"
            else { viewModel.depositToGoal(g, a, source); depositing = null }
        }) {
            UiField(amount, { amount = it }, "Monto", "input_amount", number = true)
            Text("Cuenta de origen")
            UiChoice(listOf<String?>(null) + accounts.map { it.name }, source, "source", { it ?: "Ninguna" }) { source = it }
        }
    }
    deleting?.let { g ->
        ConfirmDeleteDialog("¿Eliminar meta?", "Se eliminará la meta '${g.title}'.", { viewModel.deleteGoal(g); deleting = null }, { deleting = null })
    }
}
