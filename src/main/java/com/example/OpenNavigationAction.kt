/*
 * Invokable action that passes the stored context and coordinate string to openNavigationApp when
 * called.
 */
package com.example

import android.content.Context

internal class OpenNavigationAction(
    private val context: Context,
    private val equipmentLatLon: String
) : () -> Unit {
    override fun invoke() {
        openNavigationApp(context, equipmentLatLon)
    }

}
