package com.example.ui.screens

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.PrimaryEmerald

/**
 * Clase ComposableSingletons para BudgetsScreen.
 * Almacena las lambdas composables de BudgetsScreen como instancias únicas.
 */
internal object ComposableSingletonsBudgetsScreen {
    /** Icono Añadir Presupuesto. */
    internal val addBudgetIcon: (@Composable () -> Unit) = {
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = "Añadir Presupuesto"
            )
        }

    /** Icono de lápiz para editar un presupuesto. */
    internal val editBudgetIcon: (@Composable () -> Unit) = {
            Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = "Editar presupuesto",
                modifier = Modifier.size(20.dp),
                tint = PrimaryEmerald
            )
        }

    /** Espaciador de 80.dp como elemento de la lista. */
    internal val listBottomSpacer: (@Composable LazyItemScope.() -> Unit) = {
            Spacer(modifier = Modifier.height(80.dp))
        }
}
