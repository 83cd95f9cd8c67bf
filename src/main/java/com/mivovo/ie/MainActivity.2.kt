package com.mivovo.ie

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The routes shown as bottom-bar tabs, in order. */
private val TABS = listOf(Route.Home, Route.Scenes, Route.Me)

/** Base column: full height, at most 640dp wide. */
private val COLUMN = Modifier.fillMaxHeight().widthIn(max = 640.dp)
