/*
 * On each invoke, reads the current location, passes it with the demand to the view model's
 * finishDemandRoute, then shows a short arrival toast; the location is read per click, not at
 * construction.
 */
package com.example

import android.content.Context
import android.widget.Toast
import com.example.firebase.RemoteTechnicalDemand
import com.example.ui.FieldCheckViewModel
import com.example.utils.LocationHelper

internal class FinishRouteAction(
    private val context: Context,
    private val viewModel: FieldCheckViewModel,
    private val demand: RemoteTechnicalDemand
) : () -> Unit {
    override fun invoke() {
        val gps = LocationHelper.getCurrentLocation(context)
        viewModel.finishDemandRoute(demand, gps)
        Toast.makeText(context, "Chegada registrada.", Toast.LENGTH_SHORT).show()
    }

}
