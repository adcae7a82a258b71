package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.PrimaryEmerald

/**
 * Clase ComposableSingletons para GoalsScreen.
 * Almacena las lambdas composables de GoalsScreen como instancias únicas.
 */
internal object ComposableSingletonsGoalsScreen {
    /** Icono Añadir Meta. */
    internal val addGoalIcon: (@Composable () -> Unit) = {
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = "Añadir Meta"
            )
        }

    /** Icono de lápiz para editar una meta. */
    internal val editGoalIcon: (@Composable () -> Unit) = {
            Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = "Editar meta",
                modifier = Modifier.size(20.dp),
                tint = PrimaryEmerald
            )
        }

    /** Texto en negrita "Abonar" para el contenido de un botón. */
    internal val depositLabel: (@Composable RowScope.() -> Unit) = {
            Text("Abonar", fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
        }

    /** Espaciador de 80.dp como elemento de la lista. */
    internal val listBottomSpacer: (@Composable LazyItemScope.() -> Unit) = {
            Spacer(modifier = Modifier.height(80.dp))
        }
}
