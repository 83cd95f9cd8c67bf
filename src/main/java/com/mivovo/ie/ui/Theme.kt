/*
 * Wraps app content in a Material 3 theme picked from the system dark-mode setting. Each
 * composition stores the mode in Ie.dark. A SideEffect then finds the hosting Activity and makes
 * the bar icons match. A dark or light color scheme built from Ie colors, plus a typography using
 * Ie fonts, goes to MaterialTheme. Ie text color and text style then become the defaults for the
 * content.
 */
package com.mivovo.ie.ui

import android.app.Activity
import android.content.ContextWrapper
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

@Composable
fun IeTheme(content: @Composable () -> Unit) {
    val isDark = isSystemInDarkTheme()
    SideEffect { Ie.dark = isDark }   // keep the palette in sync with the system theme
    // This also assigns during composition, because the SideEffect only runs after composition is
    // applied. Ie values read below in this same pass therefore already see the current mode.
    Ie.dark = isDark
    // Status and navigation bar icons follow the light/dark state.
    val view = LocalView.current
    SideEffect {
        // Walk up the context wrappers to the hosting Activity.
        var context = view.context
        // The loop stops at the first Activity or at a context that is not a wrapper, such as the
        // application context.
        while (context is ContextWrapper && context !is Activity) {
            context = context.baseContext
        }
        // If no Activity is found, the bars are left unchanged.
        val win = (context as? Activity)?.window ?: return@SideEffect
        val ctrl = WindowCompat.getInsetsController(win, view)
        // A light appearance gives dark icons, so dark mode turns it off and keeps the icons
        // light.
        ctrl.isAppearanceLightStatusBars = !isDark
        ctrl.isAppearanceLightNavigationBars = !isDark
    }
    // Accent, text and error colors come from Ie in both modes, while surface and outline shades
    // are fixed per mode.
    val scheme = if (isDark) darkColorScheme(
        primary = Ie.cyan, onPrimary = Ie.onAccent,
        secondary = Ie.violet, tertiary = Ie.amber,
        background = Ie.bg, onBackground = Ie.text,
        surface = Color(0xFF101521), onSurface = Ie.text,
        surfaceVariant = Color(0xFF1A2130), onSurfaceVariant = Ie.dim,
        error = Ie.red,
        outline = Color(0x33FFFFFF),
        surfaceContainerHigh = Color(0xFF141A27),
    ) else lightColorScheme(
        primary = Ie.cyan, onPrimary = Color.White,
        secondary = Ie.violet, tertiary = Ie.amber,
        background = Ie.bg, onBackground = Ie.text,
        surface = Color(0xFFF7F9FD), onSurface = Ie.text,
        surfaceVariant = Color(0xFFE6ECF5), onSurfaceVariant = Ie.dim,
        error = Ie.red,
        outline = Color(0x22000000),
        surfaceContainerHigh = Color(0xFFF7F9FD),
    )
    // The style slots not listed below keep the Material defaults from this base.
    val baseType = Typography()
    val type = Typography(
        headlineSmall = baseType.headlineSmall.copy(fontWeight = FontWeight.SemiBold, fontFamily = Ie.display),
        titleLarge = baseType.titleLarge.copy(fontWeight = FontWeight.SemiBold, fontFamily = Ie.display, fontSize = 20.sp),
        titleMedium = baseType.titleMedium.copy(fontFamily = Ie.body),
        bodyLarge = baseType.bodyLarge.copy(fontFamily = Ie.body),
        bodyMedium = baseType.bodyMedium.copy(fontFamily = Ie.body),
        bodySmall = baseType.bodySmall.copy(fontFamily = Ie.body),
        labelLarge = baseType.labelLarge.copy(fontWeight = FontWeight.SemiBold, fontFamily = Ie.body),
        labelMedium = baseType.labelMedium.copy(fontFamily = Ie.body),
        labelSmall = baseType.labelSmall.copy(fontFamily = Ie.body),
    )
    MaterialTheme(colorScheme = scheme, typography = type) {
        // This sits inside MaterialTheme so these values replace the text style MaterialTheme
        // provides.
        CompositionLocalProvider(
            LocalContentColor provides Ie.text,
            LocalTextStyle provides Ie.text15,
            content = content,
        )
    }
}
