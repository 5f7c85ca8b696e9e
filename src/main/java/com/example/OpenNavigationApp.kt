package com.example

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/** Opens a maps or navigation app at the "lat,lon" coordinates through a geo: intent. */
internal fun openNavigationApp(context: Context, latLon: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("geo:$latLon?q=$latLon"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, "Nenhum aplicativo de mapas encontrado.", Toast.LENGTH_SHORT).show()
    }
}
