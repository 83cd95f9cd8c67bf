package com.mivovo.ie.ui

/** No-op default callback for IeSlider. */
internal object IeSliderNoOp : (Int) -> Unit {
    /**
     * One shared instance, so the default callback keeps a stable identity.
     */
    override fun invoke(value: Int) {}
}
