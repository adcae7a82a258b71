/*
 * Sealed states of an AI advice request: idle, loading, success, error.
 */
package com.example.ui.viewmodel

sealed interface AiState {
    object Idle : AiState
    object Loading : AiState
    data class Success(val advice: String) : AiState
    data class Error(val message: String) : AiState
}
