/*
 * Declares the Room database over the four entity tables and hands out one shared instance. The
 * instance is built lazily from the application context, so no activity is held by it.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.example.data.model.AccountEntity
import com.example.data.model.BudgetEntity
import com.example.data.model.GoalEntity
import com.example.data.model.TransactionEntity
import kotlinx.coroutines.CoroutineScope

@Database(
    entities = [TransactionEntity::class, BudgetEntity::class, GoalEntity::class, AccountEntity::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun transactionDao(): TransactionDao
    abstract fun budgetDao(): BudgetDao
    abstract fun goalDao(): GoalDao
    abstract fun accountDao(): AccountDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /** One database per process; the scope is the caller's and is not needed to open it. */
        fun getDatabase(context: Context, scope: CoroutineScope): AppDatabase =
            INSTANCE ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // building two databases. @Volatile makes the stored instance visible to other
                // threads at once.
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "finance_database")
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
