/*
 * Turns reminder specs into AlarmManager alarms that broadcast to ReminderAlarmReceiver at each
 * reminder's next matching weekday and time. scheduleAll is the entry point. It makes sure the
 * notification channel exists and cancels alarms for IDs saved last time that are no longer
 * active. It then arms one alarm per active reminder and saves the active ID set in shared
 * preferences for the next call. Each PendingIntent uses the reminder ID's hash code as its
 * request code, so schedule and cancel address the same alarm.
 */
package com.example.notifications

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

object ReminderScheduler {
    /**
     * The EXTRA_ keys name the values that pendingIntent puts on each alarm's broadcast intent.
     */
    const val CHANNEL_ID = "fieldcheck_reminders"
    const val EXTRA_ID = "reminder_id"
    const val EXTRA_MESSAGE = "reminder_message"
    const val EXTRA_TIME = "reminder_time"
    const val EXTRA_DAYS = "reminder_days"

    data class ReminderSpec(
        val id: String,
        val message: String,
        val time: String,
        val days: List<Int>,
        val active: Boolean
    )

    fun scheduleAll(context: Context, reminders: List<ReminderSpec>) {
        createChannel(context)
        val prefs = context.getSharedPreferences("fieldcheck_reminders", Context.MODE_PRIVATE)
        val previousIds = prefs.getStringSet("scheduled_ids", emptySet()).orEmpty()
        /**
         * Inactive reminders, blank IDs and empty day lists are not armed, and they are left out
         * of the saved set, so their earlier alarms get cancelled below.
         */
        val activeReminders = reminders.filter { it.active && it.id.isNotBlank() && it.days.isNotEmpty() }
        val activeIds = activeReminders.map { it.id }.toSet()
        /**
         * Only stale IDs are cancelled here; still-active ones are re-armed below, where the
         * matching PendingIntent replaces the old alarm.
         */
        previousIds.filterNot { it in activeIds }.forEach { cancel(context, it) }
        activeReminders.forEach { schedule(context, it) }
        prefs.edit().putStringSet("scheduled_ids", activeIds).apply()
    }

    fun schedule(context: Context, reminder: ReminderSpec) {
        // Returns without arming when the time text can't be parsed.
        val triggerAt = nextTriggerMillis(reminder.time, reminder.days) ?: return
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent(context, reminder))
    }

    fun cancel(context: Context, reminderId: String) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Extras are left off because PendingIntent matching ignores them, so the same receiver
        // and request code find the alarm set by schedule.
        val intent = Intent(context, ReminderAlarmReceiver::class.java)
        val pending = PendingIntent.getBroadcast(
            context,
            reminderId.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        alarmManager.cancel(pending)
    }

    private fun pendingIntent(context: Context, reminder: ReminderSpec): PendingIntent {
        val intent = Intent(context, ReminderAlarmReceiver::class.java).apply {
            putExtra(EXTRA_ID, reminder.id)
            putExtra(EXTRA_MESSAGE, reminder.message)
            putExtra(EXTRA_TIME, reminder.time)
            // Days travel as comma-joined text, for example [1, 3, 5] becomes "1,3,5".
            putExtra(EXTRA_DAYS, reminder.days.joinToString(","))
        }
        return PendingIntent.getBroadcast(
            context,
            reminder.id.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun createChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Lembretes FieldCheck-in",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Avisos criados pelos administradores para técnicos."
        }
        manager.createNotificationChannel(channel)
    }

    // Searches today and the next seven days for the first allowed ISO weekday whose time is still ahead.
    private fun nextTriggerMillis(timeValue: String, days: List<Int>): Long? {
        val parts = timeValue.split(":")
        val hour = parts.getOrNull(0)?.toIntOrNull() ?: return null
        val minute = parts.getOrNull(1)?.toIntOrNull() ?: return null
        val wantedDays = days.toSet()
        // An hour or minute out of range, such as "24:00", is unparsable too.
        val baseTime = runCatching { LocalTime.of(hour, minute) }.getOrNull() ?: return null
        val now = LocalDateTime.now()
        // Offsets run from 0 to 7. On a Monday after 09:00, a Monday-only 09:00 reminder skips
        // today and offsets 1 to 6, and lands on next Monday at offset 7.
        repeat(8) { offset ->
            val candidateDate = LocalDate.now().plusDays(offset.toLong())
            val isoDay = candidateDate.dayOfWeek.isoValue()
            val candidate = LocalDateTime.of(candidateDate, baseTime)
            if (isoDay in wantedDays && candidate.isAfter(now)) {
                // The local date and time are turned into an instant using the device's current
                // default zone.
                return candidate.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            }
        }
        return null
    }

    /**
     * ISO numbering, where Monday is 1 and Sunday is 7, matching the values expected in
     * ReminderSpec.days.
     */
    private fun DayOfWeek.isoValue(): Int = value
}
