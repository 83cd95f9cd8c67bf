/*
 * Builds a lazy-grid item that draws RunBanner from the scene runs and the home's scenes.
 */
package com.mivovo.ie.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.mivovo.ie.core.HomeStore
import com.mivovo.ie.core.Scenes

/**
 * Reading both states inside the lambda recomposes the item when either changes.
 */
internal fun HomeScreenRunBanner(runs: State<Map<String, Scenes.Run>>, home: State<HomeStore.Data>): @Composable LazyGridItemScope.() -> Unit = { RunBanner(runs.value, home.value.scenes) }
