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
import com.example.ui.theme.PrimaryEmerald as primaryEmerald

/**
 * Clase ComposableSingletons para GoalsScreen.
 * Almacena las lambdas composables de GoalsScreen como instancias únicas.
 */
internal object `ComposableSingletons$GoalsScreenKt` {
    /** Lambda #0: Icono Añadir Meta. */
    internal val `lambda$_568767526`: (@Composable () -> Unit) = {
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = "Añadir Meta"
            )
        }

    /** Lambda #1: Icono de lápiz para editar una meta. */
    internal val `lambda$24059022`: (@Composable () -> Unit) = {
            Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = "Editar meta",
                modifier = Modifier.size(20.dp),
                tint = primaryEmerald
            )
        }

    /** Lambda #2: Texto en negrita "Abonar" para el contenido de un botón. */
    internal val `lambda$_878855199`: (@Composable RowScope.() -> Unit) = {
            Text("Abonar", fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
        }

    /** Lambda #3: Espaciador de 80.dp como elemento de la lista. */
    internal val `lambda$_1527819214`: (@Composable LazyItemScope.() -> Unit) = {
            Spacer(modifier = Modifier.height(80.dp))
        }
}
