/*
 * Holds the app's fixed ARGB color constants. They are grouped into light primary, secondary and
 * tertiary palettes, functional income, expense and warning colors, light surfaces, and a dark
 * palette. Theme.kt reads them to build its static Material 3 color schemes.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Primary Color Palette
val PrimaryBlue = Color(0xFF2563EB)
/**
 * This is an alias of PrimaryBlue, so the light scheme's primary changes whenever PrimaryBlue
 * does.
 */
val PrimaryEmerald = PrimaryBlue
val OnPrimaryWhite = Color(0xFFFFFFFF)
val PrimaryContainerMint = Color(0xFFDBEAFE)
val OnPrimaryContainerDark = Color(0xFF1E3A8A)

// Secondary Color Palette
val SecondaryTeal = Color(0xFF0284C7)
val OnSecondaryWhite = Color(0xFFFFFFFF)
val SecondaryContainerTeal = Color(0xFFE0F2FE)

// Tertiary Color Palette
val TertiaryGold = Color(0xFFF59E0B)
val OnTertiaryWhite = Color(0xFFFFFFFF)
val TertiaryContainerGold = Color(0xFFFEF3C7)

// Functional Colors
val IncomeGreen = Color(0xFF10B981) // Income Green
val ExpenseRed = Color(0xFFEF4444) // Expense Red
/**
 * This has the same value as TertiaryGold but is a separate constant.
 */
val WarningAmber = Color(0xFFF59E0B) // Warning

// Background and Surfaces
val BackgroundLight = Color(0xFFF8FAFC)
val SurfaceLight = Color(0xFFFFFFFF)
val SurfaceVariantLight = Color(0xFFF1F5F9)

// Dark Mode Palette
val PrimaryBlueDark = Color(0xFF60A5FA)
/**
 * This is an alias of PrimaryBlueDark and becomes the dark scheme's primary.
 */
val PrimaryEmeraldDark = PrimaryBlueDark
val SecondaryTealDark = Color(0xFF38BDF8)
val TertiaryGoldDark = Color(0xFFFBBF24)
val BackgroundDark = Color(0xFF0B132B)
val SurfaceDark = Color(0xFF1C2541)
val SurfaceVariantDark = Color(0xFF2A365B)
