package com.example.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat

/**
 * Reads the device's last known position for the GPS fields of routes, check-ins and check-outs.
 */
object LocationHelper {
    /**
     * "lat,lon" of the last known location (GPS first, then network); "0,0" when location
     * permission is missing or there is no fix.
     */
    fun getCurrentLocation(context: Context): String {
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        if (!granted) return "0,0"
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val location = try {
            manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        } catch (e: SecurityException) {
            null
        } ?: return "0,0"
        return "${location.latitude},${location.longitude}"
    }
}
