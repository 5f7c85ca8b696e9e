/*
 * Robolectric test of LocationHelper.getCurrentLocation through the shadow LocationManager.
 * Without location permission the helper answers "0,0" even though a network fix exists. Once
 * ACCESS_FINE_LOCATION is granted, it returns the last known fix as "lat,lon".
 */
package com.example.utils

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationHelperTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun givesTheLastKnownFixOnlyWithPermission() {
        val manager = shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        manager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = -23.5
            // These values are exact in binary, so the expected text is just each Double's
            // toString joined by a comma.
            longitude = -46.25
        })
        assertEquals("0,0", LocationHelper.getCurrentLocation(context))

        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals("-23.5,-46.25", LocationHelper.getCurrentLocation(context))

        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 1.0
            longitude = 2.0
        })
        // With both a network and a GPS fix present, the GPS one comes back, so GPS is preferred.
        assertEquals("1.0,2.0", LocationHelper.getCurrentLocation(context))
    }
}
