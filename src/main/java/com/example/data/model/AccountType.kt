/*
 * Two account kinds; CREDIT_CARD makes the accounts form ask for credit terms.
 */
package com.example.data.model

/** Kind of account; credit cards also carry a credit line. */
enum class AccountType {
    BANK,
    CREDIT_CARD
}
