/*
 * Handles a reminder alarm. It reads the id, message, time and day list from the intent extras,
 * posts a notification on ReminderScheduler's channel, and then passes the same values back to
 * ReminderScheduler.schedule so the reminder's next occurrence is armed. An intent without an id
 * is ignored completely.
 */
package com.example.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.R

/**
 * Fired by the one-shot alarm that ReminderScheduler sets: posts the reminder's notification, then
 * arms the reminder's next occurrence.
 */
class ReminderAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra(ReminderScheduler.EXTRA_ID) ?: return
        val message = intent.getStringExtra(ReminderScheduler.EXTRA_MESSAGE).orEmpty()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = Notification.Builder(context, ReminderScheduler.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_reminder)
            .setContentTitle("Lembrete FieldCheck")
            .setContentText(message)
            .setAutoCancel(true)
            .build()
        // The notification id is id.hashCode(), so a later firing of the same reminder replaces
        // its earlier notification instead of adding a new one.
        manager.notify(id.hashCode(), notification)
        // "1, 3,x" gives [1, 3]. Entries that are not numbers are dropped, and a missing extra
        // gives an empty list.
        val days = intent.getStringExtra(ReminderScheduler.EXTRA_DAYS).orEmpty()
            .split(",").mapNotNull { it.trim().toIntOrNull() }
        ReminderScheduler.schedule(
            context,
            ReminderScheduler.ReminderSpec(id, message, intent.getStringExtra(ReminderScheduler.EXTRA_TIME).orEmpty(), days, true)
        )
    }
}
