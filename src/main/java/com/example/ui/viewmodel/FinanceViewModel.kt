/*
 * Holds the finance screen state and keeps the local database and the cloud copy in step. Room
 * data arrives through the repository as StateFlows, from which filtered lists, totals, net
 * balance and a weekly projection are derived. Sign-in methods set currentUser, start the realtime
 * listeners and launch a full sync. Most write methods change the repository, recalculate account
 * balances when transactions or accounts are involved, and then call syncDataWithCloud. That sync
 * pushes every local row, pulls cloud rows changed since lastSyncTimestamp, merges them by
 * updatedAt and recalculates balances, all under syncMutex, the same lock the listener callbacks
 * and cloud deletes use.
 */
package com.example.ui.viewmodel

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.ai.GeminiFinanceAdvisor
import com.example.data.local.AppDatabase
import com.example.data.model.AccountEntity
import com.example.data.model.AccountType
import com.example.data.model.BudgetEntity
import com.example.data.model.Category
import com.example.data.model.GoalEntity
import com.example.data.model.TransactionEntity
import com.example.data.model.TransactionType
import com.example.data.remote.AuthUser
import com.example.data.remote.FirebaseSyncManager
import com.example.data.repository.FinanceRepository
import com.example.ui.components.RecurringScopeOption
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import com.example.ui.viewmodel.accreditOccurrence as accreditOccurrenceAction
import com.example.ui.viewmodel.addTransaction as addTransactionAction
import com.example.ui.viewmodel.updateOccurrenceWithScope as updateOccurrenceWithScopeAction
import com.example.ui.viewmodel.weeklyProjection as computeWeeklyProjection

class FinanceViewModel(application: Application) : AndroidViewModel(application) {

    private val database = AppDatabase.getDatabase(application, viewModelScope)
    internal val repository = FinanceRepository(
        database.transactionDao(),
        database.budgetDao(),
        database.goalDao(),
        database.accountDao()
    )

    private val aiAdvisor = GeminiFinanceAdvisor()

    // Firebase Synchronization & Auth
    internal val firebaseSync = FirebaseSyncManager()
    /**
     * Seeded with whatever user firebaseSync reports when the view model is built; the init block
     * below reads this value to decide whether to start listeners and a sync at once.
     */
    private val _currentUser = MutableStateFlow<AuthUser?>(firebaseSync.getCurrentUser())
    val currentUser: StateFlow<AuthUser?> = _currentUser.asStateFlow()

    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()

    /**
     * Every sign-in step, sync run and logout overwrites this text, so it only ever shows the
     * outcome of the most recent action.
     */
    private val _syncStatusMessage = MutableStateFlow("Sincronizado localmente")
    val syncStatusMessage: StateFlow<String> = _syncStatusMessage.asStateFlow()
    /**
     * Zero means no successful sync yet for this instance, so the next pull passes 0; it is set
     * only after all four pushes succeed and is reset at logout. It lives only in memory, so a new
     * view model instance starts again at 0.
     */
    private var lastSyncTimestamp = 0L

    // App Settings
    private val _currencySymbol = MutableStateFlow("$")
    val currencySymbol: StateFlow<String> = _currencySymbol.asStateFlow()

    private val _isBalanceHidden = MutableStateFlow(false)
    val isBalanceHidden: StateFlow<Boolean> = _isBalanceHidden.asStateFlow()

    // Filters
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _selectedCategory = MutableStateFlow<Category?>(null)
    val selectedCategory: StateFlow<Category?> = _selectedCategory.asStateFlow()

    private val _selectedType = MutableStateFlow<TransactionType?>(null)
    val selectedType: StateFlow<TransactionType?> = _selectedType.asStateFlow()

    // AI Advisor state
    private val _aiState = MutableStateFlow<AiState>(AiState.Idle)
    val aiState: StateFlow<AiState> = _aiState.asStateFlow()

    // Flows from DB
    val transactions = repository.allTransactions
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Like transactions above, this stays active for 5 seconds after the last collector leaves and
     * starts as an empty list until the database emits.
     */
    val budgets = repository.allBudgets
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val goals = repository.allGoals
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val accounts = repository.allAccounts
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val recurringMutex = Mutex()
    /**
     * Held by syncDataWithCloud, by each realtime callback and by the delete methods around their
     * local and cloud deletes, so none of these interleave. The merge helpers take no lock
     * themselves; in this class they run only while it is held. Kotlin's Mutex is not reentrant,
     * so code already holding it must not lock it again directly.
     */
    internal val syncMutex = Mutex()

    /**
     * Registers four listeners, one per entity kind. Each callback launches a coroutine, takes
     * syncMutex, deletes any removed ids that exist locally (unknown ids are skipped by the null
     * check), then merges the updated rows by updatedAt. Only the transaction and account
     * callbacks recalculate balances, because balances derive from those two tables alone.
     */
    private fun setupRealtimeSync() {
        firebaseSync.startRealtimeSync(
            onTransactionsUpdated = { updatedTxs, removedIds ->
                viewModelScope.launch {
                    // Removals run before the merge, so an id present in both lists is deleted and
                    // then reinserted, since the merge finds no local row and inserts the remote
                    // one.
                    syncMutex.withLock {
                        removedIds.forEach { id ->
                            repository.getTransactionById(id)?.let { repository.deleteTransaction(it) }
                        }
                        mergeRemoteTransactions(updatedTxs)
                        // The merge writes transaction rows but leaves stored account balances
                        // alone; this recalculation brings them back in line with the paid
                        // transactions.
                        recalculateAllAccountBalances()
                    }
                }
            },
            onAccountsUpdated = { updatedAccs, removedIds ->
                viewModelScope.launch {
                    syncMutex.withLock {
                        removedIds.forEach { id ->
                            repository.getAccountById(id)?.let { repository.deleteAccount(it) }
                        }
                        mergeRemoteAccounts(updatedAccs)
                        recalculateAllAccountBalances()
                    }
                }
            },
            onBudgetsUpdated = { updatedBudgets, removedIds ->
                viewModelScope.launch {
                    syncMutex.withLock {
                        removedIds.forEach { id ->
                            repository.getBudgetById(id)?.let { repository.deleteBudget(it) }
                        }
                        mergeRemoteBudgets(updatedBudgets)
                    }
                }
            },
            onGoalsUpdated = { updatedGoals, removedIds ->
                viewModelScope.launch {
                    syncMutex.withLock {
                        removedIds.forEach { id ->
                            repository.getGoalById(id)?.let { repository.deleteGoal(it) }
                        }
                        mergeRemoteGoals(updatedGoals)
                    }
                }
            }
        )
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this block must
     * stay below firebaseSync, repository and syncMutex, which it uses through setupRealtimeSync
     * and syncDataWithCloud.
     */
    init {
        if (_currentUser.value != null) {
            setupRealtimeSync()
            syncDataWithCloud()
        }
    }

    // Computed filtered transactions list based on search, category & type filters
    val filteredTransactions = combine(
        transactions,
        _searchQuery,
        _selectedCategory,
        _selectedType
    ) { txList, query, cat, type ->
        FilteredTransactionsFilter()(txList, query, cat, type)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Total balances and weekly projections
    val totalIncome = transactions.combine(_searchQuery) { txs, _ ->
        txs.filter { it.type == TransactionType.INCOME && it.isPaid }.sumOf { it.amount }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0.0)

    /**
     * The search query is combined in only to trigger a new emission; its value is ignored, so the
     * sum covers every paid expense whatever the filters. Example: paid expenses of 30 and 20 plus
     * an unpaid one of 50 give 50.
     */
    val totalExpense = transactions.combine(_searchQuery) { txs, _ ->
        txs.filter { it.type == TransactionType.EXPENSE && it.isPaid }.sumOf { it.amount }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0.0)

    /**
     * NetBalanceCalculator: the stored balances of all accounts except credit cards, or paid
     * income minus paid expense while there are no accounts.
     */
    val netBalance = combine(accounts, transactions) { accs, txs ->
        NetBalanceCalculator()(accs, txs)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0.0)

    /**
     * The defaults form the initial value that weeklyProjection exposes before its first
     * computation, with an empty week label.
     */
    data class WeeklyProjection(
        val projectedIncome: Double = 0.0,
        val projectedExpense: Double = 0.0,
        val projectedBalance: Double = 0.0,
        val weekLabel: String = ""
    )

    // Weekly math projection engine
    val weeklyProjection = combine(transactions, netBalance) { txs, currentBal ->
        computeWeeklyProjection(txs, currentBal)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), WeeklyProjection())

    // Recurring transactions acting as rules
    val recurringRules = RecurringRulesFlow(transactions).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Firebase Sync Actions
    fun loginWithEmail(email: String, pass: String) {
        // Every sign-in method follows the same pattern: mark syncing, await the result, and on
        // success store the user, start listeners and launch a full sync; a failure changes only
        // the status text. _isSyncing is cleared when this coroutine ends, and the launched sync
        // sets and clears it on its own.
        viewModelScope.launch {
            _isSyncing.value = true
            val result = firebaseSync.loginWithEmail(email, pass)
            result.onSuccess { user ->
                _currentUser.value = user
                _syncStatusMessage.value = "Sesión iniciada con Firebase"
                setupRealtimeSync()
                syncDataWithCloud()
            }
            result.onFailure {
                _syncStatusMessage.value = "Error de login: ${it.localizedMessage}"
            }
            _isSyncing.value = false
        }
    }

    fun registerWithEmail(email: String, pass: String) {
        viewModelScope.launch {
            _isSyncing.value = true
            val result = firebaseSync.registerWithEmail(email, pass)
            result.onSuccess { user ->
                _currentUser.value = user
                _syncStatusMessage.value = "Cuenta creada exitosamente"
                setupRealtimeSync()
                syncDataWithCloud()
            }
            result.onFailure {
                _syncStatusMessage.value = "Error al registrar: ${it.localizedMessage}"
            }
            _isSyncing.value = false
        }
    }

    /**
     * The context is handed to the sync manager, which uses it for the Google credential request.
     */
    fun loginWithGoogle(context: Context) {
        viewModelScope.launch {
            _isSyncing.value = true
            _syncStatusMessage.value = "Conectando con Google..."
            val result = firebaseSync.loginWithGoogleCredential(context)
            result.onSuccess { user ->
                _currentUser.value = user
                _syncStatusMessage.value = "Iniciado con Google (${user.email})"
                setupRealtimeSync()
                syncDataWithCloud()
            }
            result.onFailure {
                _syncStatusMessage.value = "Error con Google: ${it.localizedMessage}"
            }
            _isSyncing.value = false
        }
    }

    /**
     * Callback-based rather than a coroutine, so _isSyncing is cleared inside each callback. The
     * id passed to onCodeSent must later be given, along with the typed code, to verifyPhoneCode.
     */
    fun sendPhoneVerificationCode(phoneNumber: String, activity: Activity, onCodeSent: (String) -> Unit) {
        _isSyncing.value = true
        _syncStatusMessage.value = "Enviando SMS..."
        firebaseSync.sendPhoneVerificationCode(
            phoneNumber = phoneNumber,
            activity = activity,
            onCodeSent = { vId ->
                _isSyncing.value = false
                _syncStatusMessage.value = "Código SMS enviado a $phoneNumber"
                onCodeSent(vId)
            },
            onError = { err ->
                _isSyncing.value = false
                _syncStatusMessage.value = "Error SMS: $err"
            }
        )
    }

    fun verifyPhoneCode(verificationId: String, code: String) {
        viewModelScope.launch {
            _isSyncing.value = true
            _syncStatusMessage.value = "Verificando código..."
            val result = firebaseSync.verifyPhoneCode(verificationId, code)
            result.onSuccess { user ->
                _currentUser.value = user
                _syncStatusMessage.value = "Teléfono verificado (${user.email})"
                setupRealtimeSync()
                syncDataWithCloud()
            }
            result.onFailure {
                _syncStatusMessage.value = "Código incorrecto: ${it.localizedMessage}"
            }
            _isSyncing.value = false
        }
    }

    /**
     * If cloud guest sign-in fails, a local guest user is set without starting listeners or a
     * sync. Because currentUser is then non-null, later calls to syncDataWithCloud no longer
     * return early for this user.
     */
    fun loginAsGuest() {
        viewModelScope.launch {
            _isSyncing.value = true
            val result = firebaseSync.loginAsGuest()
            result.onSuccess { user ->
                _currentUser.value = user
                _syncStatusMessage.value = "Sesión iniciada como Invitado"
                setupRealtimeSync()
                syncDataWithCloud()
            }
            result.onFailure {
                _syncStatusMessage.value = "Invitado activo en base local"
                // Fallback to a local guest user
                _currentUser.value = AuthUser("guest_local", "Invitado Local", isAnonymous = true)
            }
            _isSyncing.value = false
        }
    }

    fun logout() {
        // Listeners are stopped before signing out, so no callback runs for a user who has left.
        // Local data is kept. The sync point was the leaving user's, so the next user pulls all.
        firebaseSync.stopRealtimeSync()
        firebaseSync.logout()
        lastSyncTimestamp = 0L
        _currentUser.value = null
        _syncStatusMessage.value = "Sesión cerrada"
    }

    /**
     * Runs when the owning screen scope is destroyed; viewModelScope is cancelled at the same
     * time, which also cancels any pending sync coroutines.
     */
    override fun onCleared() {
        super.onCleared()
        firebaseSync.stopRealtimeSync()
    }

    // Cloud Synchronization Engine
    fun syncDataWithCloud() {
        // Without a signed-in user, edits stay local only. Each call launches its own coroutine,
        // and these wait in turn on syncMutex, so several quick edits produce several full syncs
        // run one after another.
        if (_currentUser.value == null) return
        viewModelScope.launch {
            syncMutex.withLock {
                _isSyncing.value = true
                _syncStatusMessage.value = "Sincronizando con la nube..."
                // An exception in any step skips the remaining steps and leaves lastSyncTimestamp
                // unchanged, so the next run pulls the same window again; merges already written
                // stay in the database.
                try {
                    // Sync start time, stored as the last sync point on success
                    val now = System.currentTimeMillis()

                    // 1. Get local data
                    val localTxs = repository.getAllTransactionsList()
                    val localAccs = repository.getAllAccountsList()
                    val localBudgets = repository.getAllBudgetsList()
                    val localGoals = repository.getAllGoalsList()

                    // 2. Push local state to update cloud first
                    val pushTxSuccess = firebaseSync.syncTransactionsToCloud(localTxs)
                    val pushAccSuccess = firebaseSync.syncAccountsToCloud(localAccs)
                    val pushBudSuccess = firebaseSync.syncBudgetsToCloud(localBudgets)
                    val pushGoalSuccess = firebaseSync.syncGoalsToCloud(localGoals)

                    // 3. Pull cloud data that was updated since our last successful sync
                    val cloudFilteredTxs = firebaseSync.fetchTransactionsFromCloud(lastSyncTimestamp)
                    val cloudFilteredAccs = firebaseSync.fetchAccountsFromCloud(lastSyncTimestamp)
                    val cloudFilteredBudgets = firebaseSync.fetchBudgetsFromCloud(lastSyncTimestamp)
                    val cloudFilteredGoals = firebaseSync.fetchGoalsFromCloud(lastSyncTimestamp)

                    // 4. Merge logic
                    mergeRemoteTransactions(cloudFilteredTxs)
                    mergeRemoteAccounts(cloudFilteredAccs)
                    mergeRemoteBudgets(cloudFilteredBudgets)
                    mergeRemoteGoals(cloudFilteredGoals)

                    // 5. Update account balances to match new consolidated ledger
                    recalculateAllAccountBalances()

                    // The sync point moves only when every push returned true. Example: last point
                    // 1000, this run started at 5000, goal push failed, so the next pull still
                    // starts from 1000 and repeats those rows, which the merges drop unless they
                    // are newer.
                    if (pushTxSuccess && pushAccSuccess && pushBudSuccess && pushGoalSuccess) {
                        // Update the timestamp so we only pull changes from now on
                        lastSyncTimestamp = now
                        _syncStatusMessage.value = "Sincronizado con éxito"
                    } else {
                        _syncStatusMessage.value = "Sincronizado parcialmente"
                    }
                } catch (e: Exception) {
                    Log.e("FinanceViewModel", "Error en sync: ${e.message}")
                    _syncStatusMessage.value = "Error al sincronizar"
                } finally {
                    _isSyncing.value = false
                }
            }
        }
    }

    /**
     * Last writer wins by updatedAt: a remote row is written if it is missing locally or strictly
     * newer. Example: local 200 and remote 200 leave the local row; remote 300 replaces it. Local
     * rows absent from the remote list are left untouched.
     */
    internal suspend fun mergeRemoteTransactions(remoteTxs: List<TransactionEntity>) {
        remoteTxs.forEach { remote ->
            val localMatch = repository.getTransactionById(remote.id)
            if (localMatch == null) {
                repository.insertTransaction(remote)
            } else if (remote.updatedAt > localMatch.updatedAt) {
                repository.insertTransaction(remote)
            }
        }
    }

    /**
     * Uses the same strictly-newer rule. Both callers in this class recalculate balances right
     * after, so the balance field taken from the remote row is overwritten from initialBalance and
     * the paid transactions.
     */
    internal suspend fun mergeRemoteAccounts(remoteAccs: List<AccountEntity>) {
        remoteAccs.forEach { remote ->
            val localMatch = repository.getAccountById(remote.id)
            if (localMatch == null) {
                repository.insertAccount(remote)
            } else if (remote.updatedAt > localMatch.updatedAt) {
                val mergedInitialBalance = if (localMatch.updatedAt > remote.updatedAt) {
                    localMatch.initialBalance
                } else {
                    remote.initialBalance
                }
                repository.insertAccount(remote.copy(initialBalance = mergedInitialBalance))
            }
        }
    }

    /**
     * Same rule as for transactions: insert when missing, replace only when remote updatedAt is
     * strictly greater.
     */
    internal suspend fun mergeRemoteBudgets(remoteBudgets: List<BudgetEntity>) {
        remoteBudgets.forEach { remote ->
            val localMatch = repository.getBudgetById(remote.id)
            if (localMatch == null) {
                repository.insertBudget(remote)
            } else if (remote.updatedAt > localMatch.updatedAt) {
                repository.insertBudget(remote)
            }
        }
    }

    /**
     * Same rule as for budgets, applied to goals.
     */
    internal suspend fun mergeRemoteGoals(remoteGoals: List<GoalEntity>) {
        remoteGoals.forEach { remote ->
            val localMatch = repository.getGoalById(remote.id)
            if (localMatch == null) {
                repository.insertGoal(remote)
            } else if (remote.updatedAt > localMatch.updatedAt) {
                repository.insertGoal(remote)
            }
        }
    }

    /**
     * Balance is initialBalance plus paid INCOME minus paid EXPENSE of transactions whose
     * accountName matches the account name. For credit cards with a positive limit, usedCredit
     * becomes limit minus balance, floored at 0. Example: card with initial 1000 and limit 1000
     * plus a 300 paid expense gives balance 700 and usedCredit 300. Other accounts keep their
     * stored usedCredit. It takes no lock itself.
     */
    suspend fun recalculateAllAccountBalances() {
        val currentAccounts = repository.getAllAccountsList()
        val allTxsList = repository.getAllTransactionsList()

        for (acc in currentAccounts) {
            // Accounts and transactions are linked by name, ignoring case, not by id. A rename
            // therefore has to rewrite the transactions too, and two accounts whose names differ
            // only in case both count the same transactions.
            val linkedTxs = allTxsList.filter { it.accountName.equals(acc.name, ignoreCase = true) && it.isPaid }
            val txIncomeSum = linkedTxs.filter { it.type == TransactionType.INCOME }.sumOf { it.amount }
            val txExpenseSum = linkedTxs.filter { it.type == TransactionType.EXPENSE }.sumOf { it.amount }
            
            val recalculatedBalance = acc.initialBalance + txIncomeSum - txExpenseSum
            val recalculatedUsedCredit = if (acc.type == AccountType.CREDIT_CARD && acc.creditLimit > 0.0) {
                (acc.creditLimit - recalculatedBalance).coerceAtLeast(0.0)
            } else {
                acc.usedCredit
            }
            
            // The tolerance skips writes caused by floating-point noise. Each write stamps a new
            // updatedAt, which makes the row newer than its cloud copy and so wins the next merge.
            if (Math.abs(acc.balance - recalculatedBalance) > 0.0001 || Math.abs(acc.usedCredit - recalculatedUsedCredit) > 0.0001) {
                val updatedAcc = acc.copy(
                    balance = recalculatedBalance,
                    usedCredit = recalculatedUsedCredit,
                    updatedAt = System.currentTimeMillis()
                )
                repository.updateAccount(updatedAcc)
            }
        }
    }

    fun setCurrency(symbol: String) {
        _currencySymbol.value = symbol
    }

    fun togglePrivacy() {
        _isBalanceHidden.value = !_isBalanceHidden.value
    }

    /**
     * Changing the query re-filters filteredTransactions and also makes the totals emit again,
     * since they combine this flow.
     */
    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    fun setCategoryFilter(category: Category?) {
        _selectedCategory.value = category
    }

    fun setTypeFilter(type: TransactionType?) {
        _selectedType.value = type
    }

    fun addTransaction(
        title: String,
        amount: Double,
        category: Category,
        type: TransactionType,
        accountName: String = "Cuenta Principal",
        note: String? = null,
        isRecurring: Boolean = false,
        recurrenceFrequency: String = "MONTHLY",
        recurrenceEndType: String = "NEVER",
        recurrenceEndDateMillis: Long? = null,
        recurrenceMaxOccurrences: Int? = null,
        dateMillis: Long = System.currentTimeMillis(),
        isPaid: Boolean = true
    ) {
        viewModelScope.launch {
            // The default dateMillis is taken at call time and a null note becomes an empty
            // string. Arguments are passed by position and several share a type (title,
            // accountName and note; frequency and end type), so their order must match the
            // parameter list of the called function.
            addTransactionAction(isRecurring, category, title, amount, type, dateMillis, accountName, note.orEmpty(), recurrenceFrequency, recurrenceEndType, recurrenceEndDateMillis, recurrenceMaxOccurrences, isPaid)
        }
    }

    /**
     * Flipping isPaid moves the amount into or out of the account balance, since only paid rows
     * count. Example: a 50 unpaid expense marked paid lowers its account balance by 50. The fresh
     * updatedAt makes this change win the next merge.
     */
    fun toggleTransactionPaidStatus(occurrence: TransactionEntity) {
        viewModelScope.launch {
            repository.updateTransaction(
                occurrence.copy(
                    isPaid = !occurrence.isPaid,
                    updatedAt = System.currentTimeMillis()
                )
            )
            recalculateAllAccountBalances()
            syncDataWithCloud()
        }
    }

    fun accreditOccurrence(occurrence: TransactionEntity) {
        viewModelScope.launch { accreditOccurrenceAction(occurrence) }
    }

    fun deleteOccurrenceWithScope(occurrence: TransactionEntity, scope: RecurringScopeOption) {
        viewModelScope.launch { DeleteOccurrenceWithScopeAction(occurrence, this@FinanceViewModel, scope).execute() }
    }

    fun updateOccurrenceWithScope(oldOccurrence: TransactionEntity, updatedData: TransactionEntity, scope: RecurringScopeOption) {
        viewModelScope.launch { updateOccurrenceWithScopeAction(oldOccurrence, updatedData, scope) }
    }

    /**
     * A recurring transaction, or one tied to a rule, is sent through the scoped update with ALL.
     * Otherwise the row is written with a fresh updatedAt, replacing any timestamp the caller set,
     * so it beats older cloud copies. With no oldTransaction the recurrence check is skipped.
     */
    fun updateTransaction(newTransaction: TransactionEntity, oldTransaction: TransactionEntity? = null) {
        if (oldTransaction != null && (oldTransaction.isRecurring || oldTransaction.recurringRuleId != null)) {
            updateOccurrenceWithScope(oldTransaction, newTransaction, RecurringScopeOption.ALL)
        } else {
            viewModelScope.launch {
                repository.updateTransaction(newTransaction.copy(updatedAt = System.currentTimeMillis()))
                recalculateAllAccountBalances()
                syncDataWithCloud()
            }
        }
    }

    /**
     * Both deletes happen under syncMutex, so no full sync runs between them. Without the lock, a
     * sync that had read the local list before the local delete could push the row back after the
     * cloud delete.
     */
    fun deleteTransaction(transaction: TransactionEntity) {
        if (transaction.isRecurring || transaction.recurringRuleId != null) {
            deleteOccurrenceWithScope(transaction, RecurringScopeOption.ALL)
        } else {
            viewModelScope.launch {
                syncMutex.withLock {
                    repository.deleteTransaction(transaction)
                    firebaseSync.deleteTransactionFromCloud(transaction.id)
                }
                recalculateAllAccountBalances()
                syncDataWithCloud()
            }
        }
    }

    /**
     * Budgets do not feed account balances, so no recalculation is needed; the category is stored
     * by its enum name.
     */
    fun addBudget(category: Category, limit: Double) {
        viewModelScope.launch {
            repository.insertBudget(
                BudgetEntity(
                    category = category.name,
                    monthlyLimit = limit,
                    updatedAt = System.currentTimeMillis()
                )
            )
            syncDataWithCloud()
        }
    }

    fun updateBudget(budget: BudgetEntity) {
        viewModelScope.launch {
            repository.updateBudget(budget.copy(updatedAt = System.currentTimeMillis()))
            syncDataWithCloud()
        }
    }

    fun deleteBudget(budget: BudgetEntity) {
        viewModelScope.launch {
            syncMutex.withLock {
                repository.deleteBudget(budget)
                firebaseSync.deleteBudgetFromCloud(budget.id)
            }
            syncDataWithCloud()
        }
    }

    /**
     * Goals do not affect account balances, so only the repository write and a sync follow.
     */
    fun addGoal(title: String, targetAmount: Double, initialAmount: Double = 0.0) {
        viewModelScope.launch {
            repository.insertGoal(
                GoalEntity(
                    title = title,
                    targetAmount = targetAmount,
                    currentAmount = initialAmount,
                    updatedAt = System.currentTimeMillis()
                )
            )
            syncDataWithCloud()
        }
    }

    fun updateGoal(goal: GoalEntity) {
        viewModelScope.launch {
            repository.updateGoal(goal.copy(updatedAt = System.currentTimeMillis()))
            syncDataWithCloud()
        }
    }

    fun deleteGoal(goal: GoalEntity) {
        viewModelScope.launch {
            syncMutex.withLock {
                repository.deleteGoal(goal)
                firebaseSync.deleteGoalFromCloud(goal.id)
            }
            syncDataWithCloud()
        }
    }

    fun depositToGoal(goal: GoalEntity, amount: Double, sourceAccountName: String? = null) {
        viewModelScope.launch { DepositToGoalAction(goal, amount, this@FinanceViewModel, sourceAccountName).execute() }
    }

    /**
     * Balance starts equal to initialBalance; the recalculation then adds paid transactions that
     * already carry this name. Example: initial 500 plus an existing paid income of 200 under the
     * same name gives a balance of 700.
     */
    fun addAccount(name: String, type: AccountType, initialBalance: Double, accountNumber: String = "", colorHex: String = "#10B981", creditLimit: Double = 0.0, usedCredit: Double = 0.0, cutoffDay: Int = 0, paymentDueDay: Int = 0, interestRate: Double = 0.0) {
        viewModelScope.launch {
            val now = System.currentTimeMillis()
            val newAcc = AccountEntity(
                name = name,
                type = type,
                initialBalance = initialBalance,
                balance = initialBalance,
                accountNumber = accountNumber,
                colorHex = colorHex,
                creditLimit = creditLimit,
                usedCredit = usedCredit,
                cutoffDay = cutoffDay,
                paymentDueDay = paymentDueDay,
                interestRate = interestRate,
                updatedAt = now
            )
            repository.insertAccount(newAcc)
            
            // Trigger full recalculation to register any existing transactions linked to this new account name
            recalculateAllAccountBalances()
            syncDataWithCloud()
        }
    }

    /**
     * account.balance is taken as the balance the user wants now, and initialBalance is derived so
     * the recalculation reproduces it. Example: desired 1000, paid income 300 and paid expense 100
     * under the old name give a net of 200 and an initialBalance of 800, and the recalculation
     * yields 1000.
     */
    fun updateAccount(account: AccountEntity, oldName: String? = null) {
        viewModelScope.launch {
            // To update safely: calculate net transaction changes associated with this account name to derive the initial balance
            val allTxs = repository.getAllTransactionsList()
            val linkedTxs = allTxs.filter { it.accountName.equals(oldName ?: account.name, ignoreCase = true) && it.isPaid }
            val txIncomeSum = linkedTxs.filter { it.type == TransactionType.INCOME }.sumOf { it.amount }
            val txExpenseSum = linkedTxs.filter { it.type == TransactionType.EXPENSE }.sumOf { it.amount }
            val netTxChange = txIncomeSum - txExpenseSum
            
            // Adjust initial balance relative to the new balance specified by the user!
            val adjustedInitialBalance = account.balance - netTxChange
            val now = System.currentTimeMillis()
            
            val updatedAccount = account.copy(
                initialBalance = adjustedInitialBalance,
                updatedAt = now
            )
            repository.updateAccount(updatedAccount)
            
            // Align renamed transactions in database if requested
            if (oldName != null && !oldName.equals(account.name, ignoreCase = true)) {
                val transactionsToRename = allTxs.filter { it.accountName.equals(oldName, ignoreCase = true) }
                transactionsToRename.forEach { tx ->
                    repository.updateTransaction(
                        tx.copy(
                            accountName = account.name,
                            updatedAt = now // ensure cloud pushes these updates to track new name
                        )
                    )
                }
            }
            
            // This runs after the renaming, so the renamed transactions count toward the account
            // under its new name.
            recalculateAllAccountBalances()
            syncDataWithCloud()
        }
    }

    /**
     * The account's transactions are not deleted and keep their accountName, so they count toward
     * no account unless one with that name exists or is added later, since addAccount
     * recalculates.
     */
    fun deleteAccount(account: AccountEntity) {
        viewModelScope.launch {
            syncMutex.withLock {
                repository.deleteAccount(account)
                firebaseSync.deleteAccountFromCloud(account.id)
            }
            
            // Let other balances absorb consistency updates
            recalculateAllAccountBalances()
            syncDataWithCloud()
        }
    }

    // Run Gemini-powered AI Financial Analysis
    fun runAiAnalysis() {
        // The state moves from Loading to either Success or Error; a fixed message is used when
        // the exception has no localized message.
        viewModelScope.launch {
            _aiState.value = AiState.Loading
            try {
                // This is the last list the shared flow received; once nothing has collected it
                // for 5 seconds it stops refreshing, and before any collection it is the empty
                // list.
                val currentTxs = transactions.value
                // Analyze with AI
                val adviceResponse = aiAdvisor.analyzeFinancialHealth(
                    transactions = currentTxs,
                    currencySymbol = _currencySymbol.value
                )
                _aiState.value = AiState.Success(adviceResponse)
            } catch (e: Exception) {
                _aiState.value = AiState.Error(e.localizedMessage ?: "Error en el análisis de IA")
            }
        }
    }
}
