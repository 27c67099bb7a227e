/*
 * Sets up app-wide startup work. When the process starts, it registers the one notification
 * channel that every notification posts into. It then schedules the periodic background polling
 * job. The scheduling helper can also be called from elsewhere with any Context, and it leaves an
 * already pending job in place.
 */
package ru.melrono.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.util.Log

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        scheduleStateJob(this)
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, so older devices skip registration.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NotificationManager::class.java)
        val ch = NotificationChannel(
            CHANNEL_EVENTS,
            getString(R.string.channel_events),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = getString(R.string.channel_events_desc)
        }
        nm.createNotificationChannel(ch)
    }

    companion object {
        const val CHANNEL_EVENTS = "events"
        const val STATE_JOB_ID = 1001

        fun scheduleStateJob(context: Context) {
            try {
                val js = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                // Scheduling the same id again would replace the pending job and restart its
                // period, so an existing job is kept.
                if (js.getPendingJob(STATE_JOB_ID) != null) return
                // The period is 15 * 60 * 1000 = 900000 ms, which is 15 minutes. Persisted means
                // the job is kept across reboots. Any failure is only logged, so app startup
                // carries on.
                val info = JobInfo.Builder(
                    STATE_JOB_ID,
                    ComponentName(context, StateJobService::class.java),
                )
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(15 * 60 * 1000L)
                    .setPersisted(true)
                    .build()
                js.schedule(info)
            } catch (e: Exception) {
                Log.w("Melrono", "scheduleStateJob failed: $e")
            }
        }
    }
}
