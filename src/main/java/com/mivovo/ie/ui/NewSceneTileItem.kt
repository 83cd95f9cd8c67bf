package com.mivovo.ie.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/*  The "New scene" tile on the wheel. */
internal class NewSceneTileItem(private val onEdit: (String?, Int?) -> Unit) : @Composable (Modifier) -> Unit  {


	@Composable override fun invoke(modifier: Modifier) {

		// Both null: a new scene with no chosen position on the wheel.
		NewSceneTile(modifier) { onEdit(null, null) }

	}
}
