/*
 * Catches uncaught coroutine failures and logs each one as an Android warning under the "ie-net"
 * tag, with its stack trace, without rethrowing it.
 */
package com.mivovo.ie.core

private class DeviceHubStartHandler : kotlin.coroutines.AbstractCoroutineContextElement(
    kotlinx.coroutines.CoroutineExceptionHandler
), kotlinx.coroutines.CoroutineExceptionHandler {
    override fun handleException(context: kotlin.coroutines.CoroutineContext, exception: Throwable) {
        android.util.Log.w("ie-net", "device hub: $exception", exception)
    }
}
