/*
 * Fixed ARGB color constants for the app palette, grouped as base, light and dark sets, from which
 * Theme builds its color scheme.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val FieldInk = Color(0xFF122440)
/**
 * FieldInk, FieldSidebar, FieldPrimary and FieldText hold the same value but are separate
 * constants, so changing one leaves the others as they are.
 */
val FieldSidebar = Color(0xFF122440)
val FieldPrimary = Color(0xFF122440)
val FieldPrimaryDark = Color(0xFF0B1728)
val FieldSecondary = Color(0xFF1F3F6E)
val FieldAccent = Color(0xFFACB4BF)
val FieldBackground = Color(0xFFEFF4F8)
val FieldSurfaceAlt = Color(0xFFFFFFFF)
val FieldLine = Color(0xFFC9D3DF)
val FieldText = Color(0xFF122440)
val FieldMuted = Color(0xFF5B6D88)
val FieldWarning = Color(0xFFFFF3CC)
val FieldError = Color(0xFFB84C43)

// Light theme aliases
val FieldLightPrimary = Color(0xFF122440)
/**
 * These light aliases repeat base values as separate constants rather than referencing them, so a
 * palette change must be made in both groups.
 */
val FieldLightPrimaryDark = Color(0xFF0B1728)
val FieldLightSecondary = Color(0xFF1F3F6E)
val FieldLightAccent = Color(0xFFACB4BF)
val FieldLightBackground = Color(0xFFEFF4F8)
val FieldLightSurface = Color(0xFFFFFFFF)
val FieldLightLine = Color(0xFFC9D3DF)
val FieldLightText = Color(0xFF122440)
val FieldLightMuted = Color(0xFF5B6D88)
val FieldLightContainer = Color(0xFFE8EEF6)

// Dark theme colors
val FieldDarkSurface = Color(0xFF1B355A)
val FieldDarkSurfaceAlt = Color(0xFF243F66)
val FieldDarkText = Color(0xFFF7FAFC)
val FieldDarkMuted = Color(0xFFACB4BF)
