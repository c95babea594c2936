/*
 * Defines the app's Material 3 light and dark color schemes and a matching background gradient.
 * NUMERSTheme picks light or dark from a stored appearance preference combined with the system
 * setting, then wraps the content in MaterialTheme. meshBrush builds the gradient for a given
 * mode, starting from the same colors that serve as the schemes' backgrounds.
 */
package fr.melsato.numers.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

import fr.melsato.numers.toDarkTheme
import fr.melsato.numers.data.AppearancePreference

// Brand accent, tuned per light and dark surfaces.
val AccentLight = Color(0xFF259E9E)
val AccentDark = Color(0xFF66D1C7)

// Mesh gradient stops; MeshDarkA / MeshLightA also serve as the scheme backgrounds.
val MeshDarkA = Color(0xFF0D171F)
val MeshDarkB = Color(0xFF1F5257)
val MeshLightA = Color(0xFFE6F0F5)
val MeshLightB = Color(0xFFB8DBDB)

/**
 * The surface alpha of 0xF2 (242/255, about 95%) leaves surfaces slightly translucent over
 * whatever is drawn beneath.
 */
private val LightColors = lightColorScheme(
    primary = AccentLight,
    onPrimary = Color.White,
    secondary = Color(0xFF3D7A7A),
    background = MeshLightA,
    onBackground = Color(0xFF122026),
    surface = Color(0xF2F7FBFC),
    onSurface = Color(0xFF122026),
    surfaceVariant = Color(0xFFE4F0F1),
)

/**
 * Dark surface alpha is 0xE6 (230/255, about 90%), more translucent than the light surface.
 */
private val DarkColors = darkColorScheme(
    primary = AccentDark,
    onPrimary = Color(0xFF062022),
    secondary = Color(0xFF7FCFC8),
    background = MeshDarkA,
    onBackground = Color(0xFFE6F2F3),
    surface = Color(0xE6152228),
    onSurface = Color(0xFFE6F2F3),
    surfaceVariant = Color(0xFF1A3036),
)

@Composable
fun NUMERSTheme(
    preference: AppearancePreference = AppearancePreference.System,
    content: @Composable () -> Unit,
) {
    // The system flag is read on each composition and passed to toDarkTheme, so the preference can
    // defer to it.
    val darkTheme = preference.toDarkTheme(isSystemInDarkTheme())

    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content,
    )
}

// Diagonal mesh gradient for the given theme mode.
@Composable
fun meshBrush(darkTheme: Boolean): Brush = if (darkTheme) {
    // Without start or end offsets, linearGradient runs from the top-left to the bottom-right of
    // the drawn area, with the three colors evenly spaced.
    Brush.linearGradient(
        listOf(MeshDarkA, MeshDarkB, Color(0xFF0A1219)),
    )
} else {
    Brush.linearGradient(
        listOf(MeshLightA, MeshLightB, Color(0xFFEDF5F6)),
    )
}
