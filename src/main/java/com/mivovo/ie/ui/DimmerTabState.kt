/*
 * Remembers an int state that starts at 0 and survives configuration changes through
 * rememberSaveable.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
internal fun dimmerTab(): MutableIntState = rememberSaveable { mutableIntStateOf(0) }
