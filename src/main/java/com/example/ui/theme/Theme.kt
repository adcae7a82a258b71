/*
 * Supplies the app-wide Material 3 theme by choosing a color scheme and wrapping composable
 * content in MaterialTheme with the package's typography. Two static schemes are built once from
 * the Color.kt constants. FinanceTheme chooses between system dynamic schemes and these static
 * ones, based on its two flags and the device API level.
 */
package com.example.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * This sets only six roles, so every other role keeps the darkColorScheme defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary = PrimaryEmeraldDark,
    secondary = SecondaryTealDark,
    tertiary = TertiaryGoldDark,
    background = BackgroundDark,
    surface = SurfaceDark,
    surfaceVariant = SurfaceVariantDark
)

/**
 * Unlike the dark scheme, this also sets the on-colors and container colors.
 */
private val LightColorScheme = lightColorScheme(
    primary = PrimaryEmerald,
    onPrimary = OnPrimaryWhite,
    primaryContainer = PrimaryContainerMint,
    onPrimaryContainer = OnPrimaryContainerDark,
    secondary = SecondaryTeal,
    onSecondary = OnSecondaryWhite,
    secondaryContainer = SecondaryContainerTeal,
    tertiary = TertiaryGold,
    onTertiary = OnTertiaryWhite,
    tertiaryContainer = TertiaryContainerGold,
    background = BackgroundLight,
    surface = SurfaceLight,
    surfaceVariant = SurfaceVariantLight
)

@Composable
fun FinanceTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Dynamic color is available on Android 12+
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Both the flag and API level S are required. On older devices a true dynamicColor falls
        // through to the static schemes.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // The dynamic scheme builders need a Context to read the system-provided colors.
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        // For example, darkTheme = true with dynamicColor = false reaches this branch and yields
        // DarkColorScheme.
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = typography,
        content = content
    )
}
