package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

/*
 * The Cancel button's back-out from the delete confirmation: clears the deleting flag.
 */
internal class SceneEditorCancelDelete(private val deleting: MutableState<Boolean>) : () -> Unit {
	/**
	 * Cancel only clears the flag; no scene data is touched.
	 */
	override fun invoke() {
		deleting.value = false
	}
}
