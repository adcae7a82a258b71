/*
 * Lists the user's accounts and hosts one form dialog for adding or editing an account, plus a
 * delete confirmation. The adding, editing and deleting states decide which dialog shows. The form
 * parses and validates its fields, then calls addAccount or updateAccount. Deletion goes through
 * ConfirmDeleteDialog before deleteAccount runs.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.model.AccountEntity
import com.example.data.model.AccountType
import com.example.ui.components.ConfirmDeleteDialog
import com.example.ui.theme.PrimaryEmerald
import com.example.ui.viewmodel.FinanceViewModel

/**
 * Shared by the row subtitle and the type chips, so both show the same Spanish label.
 */
private fun typeLabel(type: AccountType) = if (type == AccountType.CREDIT_CARD) "Tarjeta de crédito" else "Banco"

/** Accounts with balances (credit cards also show their credit line); add/edit/delete. */
@Composable
fun AccountsTab(viewModel: FinanceViewModel) {
    val accounts by viewModel.accounts.collectAsStateWithLifecycle()
    // The State object itself is kept because AccountCreditDetails takes it, while sym is its
    // current value for the rows.
    val symState = viewModel.currencySymbol.collectAsStateWithLifecycle()
    val sym = symState.value
    var adding by remember { mutableStateOf(false) }
    // Both adding and editing open the form; editing also pre-fills it and turns save into an
    // update.
    var editing by remember { mutableStateOf<AccountEntity?>(null) }
    var deleting by remember { mutableStateOf<AccountEntity?>(null) }

    Scaffold(floatingActionButton = {
        FloatingActionButton({ adding = true }, Modifier.testTag("fab_add_account")) { Icon(Icons.Default.Add, "Añadir cuenta") }
    }) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding).testTag("accounts_list"),
            contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item { Text("Cuentas", style = MaterialTheme.typography.titleLarge) }
            if (accounts.isEmpty()) item { EmptyPlaceholderView("Sin cuentas", "Añade tu primera cuenta o tarjeta.") }
            // Keying rows by id keeps each card's composition tied to its account when the list
            // reorders.
            items(accounts, key = { it.id }) { acc ->
                Card(Modifier.fillMaxWidth().testTag("account_row")) {
                    Column(Modifier.padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(acc.name, fontWeight = FontWeight.Bold)
                                Text(typeLabel(acc.type), style = MaterialTheme.typography.bodySmall)
                            }
                            Text("$sym${uiMoney(acc.balance)}", fontWeight = FontWeight.Bold)
                            IconButton({ editing = acc }, Modifier.testTag("btn_edit_account")) { Icon(Icons.Default.Edit, "Editar cuenta") }
                        }
                        if (acc.type == AccountType.CREDIT_CARD) {
                            // A colorHex that cannot be parsed falls back to PrimaryEmerald
                            // instead of crashing the list.
                            val color = runCatching { Color(android.graphics.Color.parseColor(acc.colorHex)) }.getOrDefault(PrimaryEmerald)
                            AccountCreditDetails(acc, color, symState)
                        }
                    }
                }
            }
            item { Spacer(Modifier.height(80.dp)) }
        }
    }

    if (adding || editing != null) {
        val a = editing
        // These remember calls sit inside the if, so the fields start fresh each time the form
        // opens and pick up the account being edited.
        var name by remember { mutableStateOf(a?.name ?: "") }
        var type by remember { mutableStateOf(a?.type ?: AccountType.BANK) }
        var balance by remember { mutableStateOf(a?.balance?.toString() ?: "") }
        var limit by remember { mutableStateOf(a?.creditLimit?.toString() ?: "") }
        var cutoff by remember { mutableStateOf(a?.cutoffDay?.toString() ?: "") }
        var payDay by remember { mutableStateOf(a?.paymentDueDay?.toString() ?: "") }
        var rate by remember { mutableStateOf(a?.interestRate?.toString() ?: "") }
        var error by remember { mutableStateOf<String?>(null) }
        // Clears both flags, so the form closes whether it was opened to add or to edit.
        val close = { adding = false; editing = null }
        // Save parses every field first. Banks skip the credit fields, and blank credit fields
        // count as 0. Days must be whole numbers from 0 to 31, so "32" or "5.5" turns cut or pay
        // into null.
        UiFormDialog(
            if (a == null) "Nueva cuenta" else "Editar cuenta", error, close,
            onSave = {
                val credit = type == AccountType.CREDIT_CARD
                val bal = uiParseAmount(balance)
                val lim = if (!credit || limit.isBlank()) 0.0 else uiParseAmount(limit)
                val r = if (!credit || rate.isBlank()) 0.0 else uiParseAmount(rate)
                val cut = if (!credit || cutoff.isBlank()) 0 else cutoff.trim().toIntOrNull()?.takeIf { it in 0..31 }
                val pay = if (!credit || payDay.isBlank()) 0 else payDay.trim().toIntOrNull()?.takeIf { it in 0..31 }
                error = when {
                    // Only the first failing rule is shown; for example, a blank name hides a bad
                    // balance.
                    name.isBlank() -> "El nombre no puede estar vacío"
                    bal == null -> "Introduce un saldo válido"
                    // Limit and rate share one message, and negative values are rejected here even
                    // though they parse.
                    lim == null || lim < 0 || r == null || r < 0 -> "Introduce un límite y una tasa válidos"
                    cut == null || pay == null -> "Los días deben estar entre 0 y 31"
                    else -> null
                }
                if (error == null) {
                    // The non-null assertions rely on error being null only when every parsed
                    // value exists. Updating also passes the name the account had before the edit.
                    if (a == null) viewModel.addAccount(name.trim(), type, bal!!, creditLimit = lim!!, cutoffDay = cut!!, paymentDueDay = pay!!, interestRate = r!!)
                    else viewModel.updateAccount(
                        a.copy(name = name.trim(), type = type, balance = bal!!, creditLimit = lim!!, cutoffDay = cut!!, paymentDueDay = pay!!, interestRate = r!!),
                        oldName = a.name
                    )
                    close()
                }
            },
            onDelete = a?.let { { deleting = it; close() } }
        ) {
            UiField(name, { name = it }, "Nombre", "input_name")
            // Switching the type to bank hides the credit fields but keeps their text, which save
            // then ignores.
            UiChoice(AccountType.entries, type, "account_type", ::typeLabel) { type = it }
            UiField(balance, { balance = it }, "Saldo", "input_amount", number = true)
            if (type == AccountType.CREDIT_CARD) {
                UiField(limit, { limit = it }, "Límite de crédito", "input_credit_limit", number = true)
                UiField(cutoff, { cutoff = it }, "Día de corte", "input_cutoff_day", number = true)
                UiField(payDay, { payDay = it }, "Día de pago", "input_payment_day", number = true)
                UiField(rate, { rate = it }, "Tasa de interés (%)", "input_interest_rate", number = true)
            }
        }
    }
    // Both confirm and cancel clear deleting, and clearing it is what hides the dialog.
    deleting?.let { a ->
        ConfirmDeleteDialog("¿Eliminar cuenta?", "Se eliminará la cuenta '${a.name}'.", { viewModel.deleteAccount(a); deleting = null }, { deleting = null })
    }
}
