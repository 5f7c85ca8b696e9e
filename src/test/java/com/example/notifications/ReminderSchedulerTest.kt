/*
 * Checks ReminderScheduler and ReminderAlarmReceiver through Robolectric's AlarmManager and
 * NotificationManager shadows. scheduleAll arms one alarm per valid active reminder and cancels
 * those no longer listed; the receiver posts the reminder's message on the scheduler's channel and
 * arms its next occurrence.
 */
package com.example.notifications

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderSchedulerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val everyDay = (1..7).toList()

    /**
     * Reads the reminder id back from each pending alarm's saved intent, so assertions compare ids
     * rather than alarm objects.
     */
    private fun scheduledIds() = alarms.scheduledAlarms.map {
        shadowOf(it.operation).savedIntent.getStringExtra(ReminderScheduler.EXTRA_ID)
    }.toSet()

    @Test
    fun scheduleAllArmsActiveRemindersAndCancelsDroppedOnes() {
        // Only a and b should be armed: x has the out-of-range time 24:00, c is inactive and d has
        // no days, while 8:30 with a one-digit hour is accepted.
        ReminderScheduler.scheduleAll(context, listOf(
            ReminderScheduler.ReminderSpec("x", "X", "24:00", everyDay, true),
            ReminderScheduler.ReminderSpec("a", "A", "8:30", everyDay, true),
            ReminderScheduler.ReminderSpec("b", "B", "9:00", everyDay, true),
            ReminderScheduler.ReminderSpec("c", "C", "9:00", everyDay, false),
            ReminderScheduler.ReminderSpec("d", "D", "9:00", emptyList(), true)
        ))
        assertEquals(setOf("a", "b"), scheduledIds())
        assertTrue(alarms.scheduledAlarms.all { it.triggerAtTime > System.currentTimeMillis() })

        // Calling again with only b cancels a's alarm, and an empty list cancels all of them.
        ReminderScheduler.scheduleAll(context, listOf(ReminderScheduler.ReminderSpec("b", "B", "9:00", everyDay, true)))
        assertEquals(setOf("b"), scheduledIds())

        ReminderScheduler.scheduleAll(context, emptyList())
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun receiverPostsTheReminderAndArmsTheNextOccurrence() {
        // Posting needs the notification channel, which scheduleAll creates even for an empty
        // list.
        ReminderScheduler.scheduleAll(context, emptyList()) // creates the channel
        val intent = Intent(context, ReminderAlarmReceiver::class.java)
            .putExtra(ReminderScheduler.EXTRA_ID, "r1")
            .putExtra(ReminderScheduler.EXTRA_MESSAGE, "Enviar relatório")
            .putExtra(ReminderScheduler.EXTRA_TIME, "7:15")
            .putExtra(ReminderScheduler.EXTRA_DAYS, "1,3,5")
        ReminderAlarmReceiver().onReceive(context, intent)

        val posted = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals(ReminderScheduler.CHANNEL_ID, posted.channelId)
        assertEquals("Enviar relatório", shadowOf(posted).contentText)
        val next = alarms.scheduledAlarms.single()
        // The re-armed alarm carries the same day list, so rescheduling relies on the intent
        // extras alone.
        assertEquals("1,3,5", shadowOf(next.operation).savedIntent.getStringExtra(ReminderScheduler.EXTRA_DAYS))
        assertTrue(next.triggerAtTime > System.currentTimeMillis())
    }
}
