/*
 * Draws the credit-line details for one account: a header with the credit limit, a usage bar, the
 * used and available amounts, and optional billing-day and interest-rate labels. Everything is
 * derived on each composition from the account's creditLimit and usedCredit. The value of
 * currencySymbol is read during composition, so a change to that State recomposes every amount
 * with the new prefix.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CreditScore
import androidx.compose.material.icons.filled.Percent
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.AccountEntity
import com.example.ui.theme.ExpenseRed
import com.example.ui.theme.IncomeGreen

@Composable
fun AccountCreditDetails(acc: AccountEntity, accountColor: Color, currencySymbol: State<String>) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.CreditScore, null, Modifier.size(16.dp), accountColor)
                Spacer(Modifier.width(6.dp))
                Text("Línea de Crédito", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold))
            }
            // The single-argument String.format uses the device's default locale, so the decimal
            // separator follows the device settings.
            Text("${currencySymbol.value}${String.format("%.2f", acc.creditLimit)}", color = accountColor, style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold))
        }
        
        Spacer(Modifier.height(6.dp))
        // The guard treats a zero or negative limit as 0% used, which avoids dividing by zero. For
        // example, 900 used of a 1000 limit gives 0.9.
        val pct = if (acc.creditLimit > 0.0) (acc.usedCredit / acc.creditLimit).toFloat() else 0f
        // Only the bar is clamped to 0..1. The raw pct still drives the bar colour and the
        // percentage label, so 1200 used of 1000 shows a full bar and "120%".
        val progress = pct.coerceIn(0f, 1f)
        // The bar turns ExpenseRed once more than 80% of the limit is used. At exactly 0.8 it
        // keeps the account colour.
        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)), color = if (pct > 0.8f) ExpenseRed else accountColor, trackColor = accountColor.copy(alpha = 0.2f))
        Spacer(Modifier.height(6.dp))
        
        // avail goes negative when usage exceeds the limit. For example, 1000 − 1200 = −200.
        val avail = acc.creditLimit - acc.usedCredit
        val isNegative = avail < 0.0
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("Ocupado: ${currencySymbol.value}${String.format("%.2f", acc.usedCredit)} (${String.format("%.0f", pct*100)}%)", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // The magnitude is printed with the sign moved ahead of the currency symbol, so −200
            // with "$" reads "-$200.00" in red rather than "$-200.00".
            Text("Disponible: ${if(isNegative) "-" else ""}${currencySymbol.value}${String.format("%.2f", if (isNegative) -avail else avail)}", color = if (isNegative) ExpenseRed else IncomeGreen, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(8.dp))
        // With SpaceBetween, when only one of the two optional groups appears, it sits at the
        // start of the row.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // The group shows when either day is set, so an unset day still prints as "Día 0", as
            // in "Corte: Día 15 • Pago: Día 0".
            if (acc.cutoffDay > 0 || acc.paymentDueDay > 0) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.CalendarMonth, null, Modifier.size(14.dp), MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.width(4.dp))
                    Text("Corte: Día ${acc.cutoffDay} • Pago: Día ${acc.paymentDueDay}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
            if (acc.interestRate > 0.0) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Percent, null, Modifier.size(14.dp), MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.width(2.dp))
                    // The rate is interpolated with Double's default text form, so 2.5 prints
                    // "2.5% Tasa" and 3.0 prints "3.0% Tasa".
                    Text("${acc.interestRate}% Tasa", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
