package com.mivovo.ie.core

import kotlin.jvm.internal.Ref

/** Remembers the last progress reported while sending, then passes it on. */
internal fun sentRecorder(sent: Ref.FloatRef, onSend: (Float) -> Unit): (Float) -> Unit = {
    sent.element = it; onSend(it)
}
