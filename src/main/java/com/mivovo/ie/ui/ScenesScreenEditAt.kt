package com.mivovo.ie.ui

/*
 * Opens the editor for a new scene at the given position on the wheel.
 */
internal class ScenesScreenEditAt(private val onEdit: (String?, Int?) -> Unit, private val index: Int) : () -> Unit  {


	override fun invoke() {

		// A null id means a new scene, and the index is its position on the wheel.
		onEdit(null, index)

	}
}
