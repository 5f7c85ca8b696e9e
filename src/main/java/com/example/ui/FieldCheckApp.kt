package com.example.ui

import android.app.Application
import androidx.work.Configuration

/**
 * The app's Application. It hands WorkManager its configuration, so the sync worker can be
 * enqueued without the startup provider that initialises WorkManager otherwise.
 */
class FieldCheckApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
