/*
 * Asks which occurrences of a recurring transaction an edit or delete should cover. It reports the
 * choice as a RecurringScopeOption for the caller to act on.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Which occurrences of a recurring item an edit or delete applies to. */
enum class RecurringScopeOption { ONLY_THIS, THIS_AND_FUTURE, ALL }

/**
 * isDelete only switches the title verb; the three options and their callback are the same for
 * edit and delete.
 */
@Composable
fun RecurringScopeDialog(
    isDelete: Boolean,
    title: String,
    onScopeSelected: (RecurringScopeOption) -> Unit,
    onDismiss: () -> Unit
) {
    // There is no confirm button: picking an option is the confirmation. onScopeSelected does not
    // close the dialog, so the caller must.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = "${if (isDelete) "Eliminar" else "Editar"} \"$title\"",
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The question text is the same for edits and deletes.
                Text("Este movimiento es recurrente. ¿A qué ocurrencias se aplica?")
                // Buttons follow this list order and carry the test tags scope_ONLY_THIS,
                // scope_THIS_AND_FUTURE and scope_ALL, taken from the enum names.
                listOf(
                    RecurringScopeOption.ONLY_THIS to "Solo esta",
                    RecurringScopeOption.THIS_AND_FUTURE to "Esta y las futuras",
                    RecurringScopeOption.ALL to "Todas"
                ).forEach { (scope, label) ->
                    OutlinedButton(
                        onClick = { onScopeSelected(scope) },
                        shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.fillMaxWidth().testTag("scope_${scope.name}")
                    ) {
                        Text(label)
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
        containerColor = MaterialTheme.colorScheme.surface,
        shape = RoundedCornerShape(20.dp)
    )
}
