/*
 * On each invoke, reads the current location, passes it with the demand to the view model's
 * startDemandRoute, then shows a short confirmation toast; the location is read per click, not at
 * construction.
 */
package com.example

import android.content.Context
import android.widget.Toast
import com.example.firebase.RemoteTechnicalDemand
import com.example.ui.FieldCheckViewModel
import com.example.utils.LocationHelper

internal class StartRouteAction(
    private val context: Context,
    private val viewModel: FieldCheckViewModel,
    private val demand: RemoteTechnicalDemand
) : () -> Unit {
    override fun invoke() {
        val gps = LocationHelper.getCurrentLocation(context)
        viewModel.startDemandRoute(demand, gps)
        Toast.makeText(context, "Trajeto iniciado.", Toast.LENGTH_SHORT).show()
    }

}
