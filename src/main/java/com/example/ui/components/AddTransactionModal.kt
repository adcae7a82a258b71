/*
 * Provides the add/edit dialog for a transaction. Form fields live in remembered Compose state
 * seeded from initialTransaction, and chips and switches update them. The save button runs a local
 * validation that either shows one error message or passes thirteen parsed values to onSave.
 * Recurrence fields appear only while the recurring switch is on, and the end-date or count field
 * only for the matching end type. ChipGroup and LabeledSwitch are small private builders reused
 * for every selector and toggle, each carrying a test tag.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.AccountEntity
import com.example.data.model.Category
import com.example.data.model.TransactionEntity
import com.example.data.model.TransactionType
import com.example.ui.screens.uiParseAmount
import com.example.ui.theme.ExpenseRed
import com.example.ui.theme.PrimaryEmerald
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Spanish labels of the recurrence frequencies, keyed by the stored value. */
internal val FREQUENCY_LABELS = linkedMapOf(
    "DAILY" to "Diaria",
    "WEEKLY" to "Semanal",
    "BIWEEKLY" to "Quincenal",
    "MONTHLY" to "Mensual",
    "YEARLY" to "Anual"
)

/**
 * Same storage-key-to-label shape as FREQUENCY_LABELS. linkedMapOf keeps insertion order, so the
 * chips render as Nunca, Hasta fecha, Nº de veces.
 */
private val END_TYPE_LABELS = linkedMapOf(
    "NEVER" to "Nunca",
    "UNTIL_DATE" to "Hasta fecha",
    "OCCURRENCES_COUNT" to "Nº de veces"
)

/**
 * A null initialTransaction opens an empty form titled as new; passing one pre-fills every field
 * and, with onDelete, adds a delete button. The dialog never closes itself: the caller must hide
 * it from onDismiss and from onSave.
 */
@Composable
fun AddTransactionModal(
    accounts: List<AccountEntity>,
    currencySymbol: String,
    initialTransaction: TransactionEntity? = null,
    onDismiss: () -> Unit,
    onSave: (title: String, amount: Double, category: Category, type: TransactionType, accountName: String, note: String?, isRecurring: Boolean, frequency: String, endType: String, endDateMillis: Long?, maxOccurrences: Int?, dateMillis: Long, isPaid: Boolean) -> Unit,
    onDelete: (() -> Unit)? = null
) {
    val t = initialTransaction
    // Strict parsing rejects impossible dates such as 31/02 instead of rolling them into the next
    // month. remember keeps one formatter per dialog.
    val dateFormat = remember { SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).apply { isLenient = false } }
    // Gives null rather than throwing on text that does not match the pattern.
    val parseDate = { text: String -> runCatching { dateFormat.parse(text.trim())?.time }.getOrNull() }
    // Unchanged date text keeps the original time of day instead of midnight.
    val initialMillis = remember { t?.dateMillis ?: System.currentTimeMillis() }
    val initialDateText = remember { dateFormat.format(Date(initialMillis)) }
    // With no accounts the form still offers one name, so the initial account choice always
    // exists.
    val accountNames = accounts.map { it.name }.ifEmpty { listOf("Cuenta Principal") }

    // Each field is remembered without a key, so its starting value comes from initialTransaction
    // only when the dialog first composes. A different transaction passed later does not reset it.
    var title by remember { mutableStateOf(t?.title ?: "") }
    // stripTrailingZeros plus toPlainString shows 100.0 as 100 and 12.50 as 12.5, and avoids the
    // 1E+2 form.
    var amountText by remember { mutableStateOf(t?.amount?.toBigDecimal()?.stripTrailingZeros()?.toPlainString() ?: "") }
    // New entries default to expense, paid, non-recurring, monthly and never-ending.
    var type by remember { mutableStateOf(t?.type ?: TransactionType.EXPENSE) }
    // A stored category that matches no Category name opens as OTROS.
    var category by remember { mutableStateOf(Category.values().find { it.name == t?.category } ?: Category.OTROS) }
    var accountName by remember { mutableStateOf(t?.accountName ?: accountNames.first()) }
    var note by remember { mutableStateOf(t?.note ?: "") }
    var dateText by remember { mutableStateOf(initialDateText) }
    var isPaid by remember { mutableStateOf(t?.isPaid ?: true) }
    var isRecurring by remember { mutableStateOf(t?.isRecurring ?: false) }
    var frequency by remember { mutableStateOf(t?.recurrenceFrequency ?: "MONTHLY") }
    var endType by remember { mutableStateOf(t?.recurrenceEndType ?: "NEVER") }
    var endDateText by remember { mutableStateOf(t?.recurrenceEndDateMillis?.let { dateFormat.format(Date(it)) } ?: "") }
    var countText by remember { mutableStateOf(t?.recurrenceMaxOccurrences?.toString() ?: "") }
    var error by remember { mutableStateOf<String?>(null) }

    // Runs every check on each tap of the save button; nothing is validated while the user types.
    fun save() {
        // Zero and negative amounts count as invalid, the same as text that cannot be parsed.
        val amount = uiParseAmount(amountText)?.takeIf { it > 0 }
        // Trimmed text is compared, so spaces added around the original date still count as
        // unchanged.
        val dateMillis = if (dateText.trim() == initialDateText) initialMillis else parseDate(dateText)
        val endDateMillis = if (isRecurring && endType == "UNTIL_DATE") parseDate(endDateText) else null
        // Text that is not a number, or any count below 1, becomes null: "0" or "three" give null,
        // and "3" gives 3.
        val count = if (isRecurring && endType == "OCCURRENCES_COUNT") countText.trim().toIntOrNull()?.takeIf { it > 0 } else null
        // Only the first failing rule is reported, in this order: title, amount, date, end date,
        // count.
        error = when {
            title.isBlank() -> "El título es obligatorio"
            amount == null -> "Monto inválido"
            dateMillis == null -> "Fecha inválida"
            isRecurring && endType == "UNTIL_DATE" && endDateMillis == null -> "Fecha de fin inválida"
            isRecurring && endType == "OCCURRENCES_COUNT" && count == null -> "Número de repeticiones inválido"
            else -> null
        }
        if (error == null) {
            // When error is null, the when above has already ruled out a null amount and date.
            // Frequency and end type are passed even for non-recurring entries, holding their
            // defaults or the last choice made.
            onSave(title.trim(), amount!!, category, type, accountName, note.trim().ifBlank { null }, isRecurring, frequency, endType, endDateMillis, count, dateMillis!!, isPaid)
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = if (t == null) "Nuevo movimiento" else "Editar movimiento",
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = { Text("Título") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("input_title")
                )
                OutlinedTextField(
                    value = amountText,
                    onValueChange = { amountText = it },
                    label = { Text("Monto") },
                    prefix = { Text(currencySymbol) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.fillMaxWidth().testTag("input_amount")
                )
                // Test tags become type_income and type_expense from the lowercased enum name.
                ChipGroup("Tipo", mapOf(TransactionType.INCOME to "Ingreso", TransactionType.EXPENSE to "Gasto"), type, { "type_${it.name.lowercase()}" }) { type = it }
                ChipGroup("Categoría", Category.values().associateWith { it.getDisplayName() }, category, { "category_${it.name}" }) { category = it }
                // Duplicate account names collapse into a single chip, because associateWith keys
                // the map by name.
                ChipGroup("Cuenta", accountNames.associateWith { it }, accountName, { "account_$it" }) { accountName = it }
                OutlinedTextField(
                    value = dateText,
                    onValueChange = { dateText = it },
                    label = { Text("Fecha (dd/MM/yyyy)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("input_date")
                )
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    label = { Text("Nota") },
                    modifier = Modifier.fillMaxWidth().testTag("input_note")
                )
                LabeledSwitch("Pagado", isPaid, "switch_paid") { isPaid = it }
                LabeledSwitch("Recurrente", isRecurring, "switch_recurring") { isRecurring = it }
                // Turning the switch off only hides these fields. Their values stay in state and
                // reappear if it is turned on again.
                if (isRecurring) {
                    ChipGroup("Frecuencia", FREQUENCY_LABELS, frequency, { "freq_$it" }) { frequency = it }
                    ChipGroup("Finaliza", END_TYPE_LABELS, endType, { "end_$it" }) { endType = it }
                    if (endType == "UNTIL_DATE") {
                        OutlinedTextField(
                            value = endDateText,
                            onValueChange = { endDateText = it },
                            label = { Text("Fecha de fin (dd/MM/yyyy)") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth().testTag("input_end_date")
                        )
                    } else if (endType == "OCCURRENCES_COUNT") {
                        OutlinedTextField(
                            value = countText,
                            onValueChange = { countText = it },
                            label = { Text("Número de veces") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            modifier = Modifier.fillMaxWidth().testTag("input_occurrences")
                        )
                    }
                }
                // The message stays until the next save attempt runs the checks again.
                error?.let {
                    Text(text = it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp, modifier = Modifier.testTag("form_error"))
                }
            }
        },
        confirmButton = {
            Button(
                onClick = ::save,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = PrimaryEmerald),
                modifier = Modifier.testTag("btn_save_transaction")
            ) {
                Text("Guardar")
            }
        },
        dismissButton = {
            Row {
                // Delete appears only when editing and only when the caller supplied onDelete.
                if (t != null && onDelete != null) {
                    TextButton(onClick = onDelete, modifier = Modifier.testTag("btn_delete_transaction")) {
                        Text("Eliminar", color = ExpenseRed)
                    }
                }
                OutlinedButton(onClick = onDismiss, shape = RoundedCornerShape(12.dp)) {
                    Text("Cancelar")
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.surface,
        shape = RoundedCornerShape(20.dp)
    )
}

/**
 * Renders a caption and one FilterChip per map entry, in map order. A chip is selected when its
 * key equals selected. Tapping only reports the key, and the caller must store it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> ChipGroup(label: String, options: Map<T, String>, selected: T, tag: (T) -> String, onSelect: (T) -> Unit) {
    Text(text = label, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { (value, text) ->
            FilterChip(
                selected = value == selected,
                onClick = { onSelect(value) },
                label = { Text(text) },
                modifier = Modifier.testTag(tag(value))
            )
        }
    }
}

/**
 * The label takes the remaining width, so every switch lines up at the right edge.
 */
@Composable
private fun LabeledSwitch(label: String, checked: Boolean, tag: String, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(text = label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.testTag(tag))
    }
}
