/*
 * Hosts the whole finance UI in one activity. MainActivity hands its FinanceViewModel to
 * FinanceApp, which shows the sign-in screen until the view model reports a user. After that it
 * shows a bottom-bar scaffold whose six tabs all read and write through that same view model. The
 * home and planned tabs both open one shared add-transaction modal, and its save forwards every
 * field to the view model.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PieChart
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.components.AddTransactionModal
import com.example.ui.screens.*
import com.example.ui.theme.FinanceTheme
import com.example.ui.viewmodel.FinanceViewModel

class MainActivity : ComponentActivity() {
    /**
     * viewModels() scopes this to the activity, so the same instance survives configuration
     * changes and is shared by every screen below.
     */
    private val viewModel: FinanceViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { FinanceTheme { FinanceApp(viewModel) } }
    }
}

/**
 * Each entry is a tag, a label and an icon. The list index is the tab number matched by the when
 * below, so reordering entries changes which screen each button opens.
 */
private val navTabs = listOf(
    Triple("nav_home", "Inicio", Icons.Default.Home),
    Triple("nav_planned", "Planificados", Icons.Default.DateRange),
    Triple("nav_budgets", "Presupuestos", Icons.Default.PieChart),
    Triple("nav_goals", "Metas", Icons.Default.Flag),
    Triple("nav_accounts", "Cuentas", Icons.Default.AccountBalance),
    Triple("nav_profile", "Perfil", Icons.Default.Person)
)

/** Sign-in while signed out; otherwise the six tabs and the shared add-transaction modal. */
@Composable
fun FinanceApp(viewModel: FinanceViewModel) {
    val user by viewModel.currentUser.collectAsStateWithLifecycle()
    if (user == null) {
        SignInScreen(viewModel)
    } else {
        val accounts by viewModel.accounts.collectAsStateWithLifecycle()
        val sym by viewModel.currencySymbol.collectAsStateWithLifecycle()
        // Saved across activity recreation, unlike showAdd below, which falls back to closed.
        var tab by rememberSaveable { mutableIntStateOf(0) }
        var showAdd by remember { mutableStateOf(false) }
        Scaffold(bottomBar = {
            NavigationBar {
                navTabs.forEachIndexed { i, (tag, label, icon) ->
                    NavigationBarItem(tab == i, { tab = i }, { Icon(icon, null) }, Modifier.testTag(tag),
                        label = { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) })
                }
            }
        }) { padding ->
            Box(Modifier.padding(padding)) {
                // Any index past 4 falls through to the profile screen.
                when (tab) {
                    0 -> HomeTab(viewModel) { showAdd = true }
                    1 -> PlannedRecurringScreen(viewModel, onAddPlannedRecurring = { showAdd = true })
                    2 -> BudgetsTab(viewModel)
                    3 -> GoalsTab(viewModel)
                    4 -> AccountsTab(viewModel)
                    else -> ProfileTab(viewModel)
                }
            }
        }
        // Drawn outside the Scaffold so it overlays whichever tab is open. It closes only on
        // dismiss or right after addTransaction has been called.
        if (showAdd) AddTransactionModal(
            accounts = accounts, currencySymbol = sym, onDismiss = { showAdd = false },
            onSave = { title, amount, category, type, accountName, note, isRecurring, frequency, endType, endDateMillis, maxOccurrences, dateMillis, isPaid ->
                viewModel.addTransaction(title, amount, category, type, accountName, note, isRecurring, frequency, endType, endDateMillis, maxOccurrences, dateMillis, isPaid)
                showAdd = false
            }
        )
    }
}
