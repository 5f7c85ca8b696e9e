/*
 * Callback that clears the shared opened-demand id to null when invoked.
 */
package com.example

import androidx.compose.runtime.MutableState

internal class ClearOpenedDemandAction(
    private val openedDemandId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        openedDemandId.value = null
    }

}
