/*
 * Fills its parent with the theme's mesh brush, dark or light according to the chosen appearance.
 */
package fr.melsato.numers.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import fr.melsato.numers.data.AppearancePreference
import fr.melsato.numers.toDarkTheme
import fr.melsato.numers.ui.theme.meshBrush

/** Full-screen mesh gradient drawn behind a screen, following the chosen appearance. */
@Composable
fun NumersBackdrop(appearance: AppearancePreference) {
    // System is resolved against the current system dark setting, so the backdrop follows the
    // system only when the appearance is System.
    Box(Modifier.fillMaxSize().background(meshBrush(appearance.toDarkTheme(isSystemInDarkTheme()))))
}
