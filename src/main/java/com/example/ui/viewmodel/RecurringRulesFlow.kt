/*
 * Wraps an upstream flow of transaction lists so that collecting it collects upstream through a
 * RecurringRulesCollector. Every collect call starts its own upstream collection, and upstream
 * errors reach the caller unchanged.
 */
package com.example.ui.viewmodel

import com.example.data.model.TransactionEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each upstream emission is filtered and sorted afresh, only while this flow is collected.
 */
class RecurringRulesFlow(
    private val upstream: Flow<List<TransactionEntity>>,
) : Flow<List<TransactionEntity>> {
    override suspend fun collect(collector: FlowCollector<List<TransactionEntity>>) {
        upstream.collect(RecurringRulesCollector(collector))
    }
}
