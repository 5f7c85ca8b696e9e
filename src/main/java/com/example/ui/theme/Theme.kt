/*
 * Wraps content in MaterialTheme using one light color scheme built from the palette constants and
 * the shared Typography.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles without a named palette constant, such as the secondary and tertiary containers and
 * surfaceVariant, use literal colors here, while onPrimary, onSecondary and onError are white.
 */
private val AppColorScheme = lightColorScheme(
    primary = FieldPrimary,
    onPrimary = Color.White,
    primaryContainer = FieldLightContainer,
    onPrimaryContainer = FieldPrimaryDark,
    secondary = FieldSecondary,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE8EDF3),
    onSecondaryContainer = FieldPrimaryDark,
    tertiary = FieldAccent,
    onTertiary = FieldText,
    tertiaryContainer = Color(0xFFD7DEE8),
    onTertiaryContainer = FieldText,
    background = FieldLightBackground,
    onBackground = FieldLightText,
    surface = FieldLightSurface,
    onSurface = FieldLightText,
    surfaceVariant = Color(0xFFF7F9FC),
    onSurfaceVariant = FieldLightMuted,
    error = FieldError,
    onError = Color.White,
    errorContainer = Color(0xFFFFDAD6),
    onErrorContainer = Color(0xFF410002),
    outline = FieldLightLine
)

/**
 * Screen content is passed as the trailing lambda and placed inside MaterialTheme, so composables
 * below read these colors and text styles through MaterialTheme.
 */
@Composable
fun FieldCheckInTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = AppColorScheme,
        typography = Typography,
        content = content
    )
}
