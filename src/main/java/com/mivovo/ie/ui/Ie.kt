/*
 * Holds the app's design tokens in one shared singleton: an observable dark flag, two font
 * families, a fixed text-style ramp, and getters for colours and brushes. Each colour getter reads
 * the flag when it is called, so a composable that reads any colour recomposes when the flag
 * flips. Fonts and text styles are built once when the object initialises and do not change with
 * the theme.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.mivovo.ie.R

/**
 * As a Kotlin object there is one instance, so setting dark from any screen recolours every screen
 * that reads these tokens.
 */
object Ie {

    // ── theme switch ────────────────────────────────────────────────────
    var dark: Boolean by mutableStateOf(true)   // dark theme by default

    // Picks the dark or the light value depending on the current theme
    private fun pickByTheme(d: Long, l: Long): Color = Color(if (dark) d else l)

    // ── Fonts (Unbounded display / IBM Plex Sans body) ──────────────────
    val display = FontFamily(
        Font(R.font.unbounded_semibold, FontWeight.SemiBold),
        Font(R.font.unbounded_bold, FontWeight.Bold),
    )
    /**
     * Only Normal, Medium and SemiBold faces are registered; the body styles below request Normal
     * or SemiBold.
     */
    val body = FontFamily(
        Font(R.font.ibm_plex_sans_regular, FontWeight.Normal),
        Font(R.font.ibm_plex_sans_medium, FontWeight.Medium),
        Font(R.font.ibm_plex_sans_semibold, FontWeight.SemiBold),
    )

    // Named type ramp
    val hero = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = display, letterSpacing = (-0.6).sp, lineHeight = 34.sp)
    val title = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, fontFamily = display, letterSpacing = (-0.3).sp, lineHeight = 26.sp)
    /**
     * Unlike hero and title, no lineHeight is set, so the line height comes from the font's own
     * metrics.
     */
    val number = TextStyle(fontSize = 44.sp, fontWeight = FontWeight.Bold, fontFamily = display, letterSpacing = (-1.2).sp)
    val head = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = body, lineHeight = 21.sp)
    val text15 = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Normal, fontFamily = body, lineHeight = 21.sp)
    val small = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Normal, fontFamily = body, lineHeight = 18.sp)
    /**
     * Positive tracking widens these small caps-style labels, while the display styles use
     * negative tracking to tighten.
     */
    val label = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFamily = body, letterSpacing = 1.3.sp)

    // ── Surfaces (dark value first, light value second) ─────────────────
    val bg get() = pickByTheme(0xFF04060C, 0xFFEEF4FB)
    /**
     * get() runs on every read, so each access returns the colour for the current theme rather
     * than one captured at start-up.
     */
    val card get() = pickByTheme(0x12FFFFFF, 0x6BFFFFFF)
    val cardHi get() = pickByTheme(0xFF101521, 0xFFF7F9FD)
    val well get() = pickByTheme(0x17FFFFFF, 0x1A141E3C)
    val line get() = pickByTheme(0x14FFFFFF, 0x14141E3C)
    val edge get() = pickByTheme(0x1FFFFFFF, 0xB3FFFFFF)
    val text get() = pickByTheme(0xFFEEF2F7, 0xFF0B1220)
    val dim get() = pickByTheme(0xFFA4ADC0, 0xFF4F5A70)
    val faint get() = pickByTheme(0xFF6F7A8F, 0xFF7C869A)

    // ── Accents (same role, tuned for each theme) ───────────────────────
    val cyan get() = pickByTheme(0xFF3FD8FF, 0xFF0A7FD0)
    val violet get() = pickByTheme(0xFFA98BFF, 0xFF5B3FE0)
    val amber get() = pickByTheme(0xFFFFB547, 0xFFD9820F)
    val amberText get() = pickByTheme(0xFFFFC56E, 0xFFA85F00) // amber used as text
    val green get() = pickByTheme(0xFF30D158, 0xFF1E8E3E)
    val red get() = pickByTheme(0xFFFF6B60, 0xFFD2302C)
    val onAccent get() = pickByTheme(0xFF05141C, 0xFFFFFFFF) // text on an accent fill

    // ── Brand gradient endpoints ────────────────────────────────────────
    val brandA get() = pickByTheme(0xFF3FD8FF, 0xFF29C6F2)
    /**
     * The pulse brush below is built from brandA and brandB, so the gradient follows the theme as
     * well.
     */
    val brandB get() = pickByTheme(0xFFA98BFF, 0xFF8A6DFF)

    // Active/selected state
    val sel get() = pickByTheme(0xEBFFFFFF, 0xFF0B1220)
    /**
     * Meant for content drawn on a sel fill; the two values swap roles between themes.
     */
    val onSel get() = pickByTheme(0xFF0B1220, 0xFFFFFFFF)

    // ── Floating glass navigation ───────────────────────────────────────
    // The active pill tracks the selected state, not an accent colour.
    val navGlass get() = pickByTheme(0xEB0B0F18, 0xE6F7FAFF)
    val navSel get() = pickByTheme(0x24FFFFFF, 0xBFFFFFFF)

    // Glass rim colours and specular highlight
    val rim: List<Color> get() = if (dark) {
        // The last of the four stops reuses the dark violet's RGB at a lower alpha.
        listOf(Color(0x8CFFFFFF), Color(0x0FFFFFFF), Color(0x05FFFFFF), Color(0x59A98BFF))
    } else {
        // Both branches return four entries, so callers get the same number of stops in either
        // theme.
        listOf(Color(0xFFFFFFFF), Color(0x59FFFFFF), Color(0x26FFFFFF), Color(0xD8FFFFFF))
    }
    val spec get() = pickByTheme(0x12FFFFFF, 0x59FFFFFF)

    // Gradient brushes
    val pulse get() = Brush.linearGradient(colors = listOf(brandA, brandB))
    /**
     * These colours bypass pickByTheme, so this gradient looks the same in both themes, though a
     * new Brush is still built on each read.
     */
    val warm get() = Brush.verticalGradient(colors = listOf(Color(0xFFFFD27A), Color(0xFFFF9F2E)))
}
