package com.mivovo.ie.ui

import androidx.compose.ui.graphics.Color

/** Per-step look: step colour plus an optional rail colour. */
internal data class StairLook(val step: Color, val rail: Color?)
