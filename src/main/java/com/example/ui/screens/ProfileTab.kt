package com.example.ui.screens

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.viewmodel.AiState
import com.example.ui.viewmodel.FinanceViewModel

/** Profile: user, sync, logout, currency, privacy and the AI analysis. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProfileTab(viewModel: FinanceViewModel) {
    val user by viewModel.currentUser.collectAsStateWithLifecycle()
    val status by viewModel.syncStatusMessage.collectAsStateWithLifecycle()
    val syncing by viewModel.isSyncing.collectAsStateWithLifecycle()
    val sym by viewModel.currencySymbol.collectAsStateWithLifecycle()
    val hidden by viewModel.isBalanceHidden.collectAsStateWithLifecycle()
    val ai by viewModel.aiState.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Perfil", style = MaterialTheme.typography.titleLarge)
        Text(user?.email ?: "", Modifier.testTag("user_label"))
        Text(status, Modifier.testTag("sync_status"), style = MaterialTheme.typography.bodySmall)
        if (syncing) LinearProgressIndicator(Modifier.fillMaxWidth().testTag("sync_progress"))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(viewModel::syncDataWithCloud, Modifier.testTag("btn_sync")) { Text("Sincronizar ahora") }
            OutlinedButton(viewModel::logout, Modifier.testTag("btn_logout")) { Text("Cerrar sesión") }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Moneda")
            UiChoice(listOf("$", "€", "£"), sym, "currency", { it }, viewModel::setCurrency)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Ocultar saldo", Modifier.weight(1f))
            Switch(hidden, { viewModel.togglePrivacy() }, Modifier.testTag("privacy_switch"))
        }
        Button(viewModel::runAiAnalysis, Modifier.testTag("btn_ai")) { Text("Analizar con IA") }
        when (val s = ai) {
            AiState.Loading -> CircularProgressIndicator(Modifier.testTag("ai_loading"))
            is AiState.Success -> Text(s.advice, Modifier.testTag("ai_result"))
            is AiState.Error -> Text(s.message, Modifier.testTag("ai_error"), color = MaterialTheme.colorScheme.error)
            AiState.Idle -> {}
        }
    }
}
