/*
 * Defines one fixed dark Material 3 color scheme, and PriviMexTheme installs it through
 * MaterialTheme. Every composable under it reads these colors via MaterialTheme.colorScheme, as
 * the setup and terminal screens do.
 */
package app.privimex.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not listed keep darkColorScheme defaults, and there is no light or dynamic variant, so the
 * system theme setting does not change these colors.
 */
private val PriviMexColors = darkColorScheme(
    primary = Color(0xFF38BDF8),
    onPrimary = Color(0xFF020617),
    primaryContainer = Color(0xFF0C4A6E),
    onPrimaryContainer = Color(0xFFE0F2FE),
    secondary = Color(0xFF818CF8),
    onSecondary = Color(0xFF020617),
    background = Color(0xFF020617),
    onBackground = Color(0xFFE2E8F0),
    surface = Color(0xFF0D1117),
    onSurface = Color(0xFFE2E8F0),
    surfaceVariant = Color(0xFF1E293B),
    onSurfaceVariant = Color(0xFF94A3B8),
    outline = Color(0xFF475569),
    outlineVariant = Color(0xFF334155),
    error = Color(0xFFF87171),
    onError = Color(0xFF020617),
    errorContainer = Color(0xFF7F1D1D),
    onErrorContainer = Color(0xFFFEE2E2),
)

/** The app's dark Material 3 theme. */
@Composable
fun PriviMexTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = PriviMexColors, content = content)
}
