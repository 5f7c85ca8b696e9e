/*
 * Catches uncaught coroutine failures, clears the model's syncing flag and records the message, or
 * the class's simple name when the message is null, as the last sync error.
 */
package com.example.ui

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

class SyncExceptionHandler(private val model: FieldCheckViewModel) 
    : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        model._isSyncing.value = false
        model._lastSyncError.value = exception.message ?: exception::class.java.simpleName
    }
}
