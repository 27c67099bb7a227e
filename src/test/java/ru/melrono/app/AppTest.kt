/*
 * Checks what the application sets up when Robolectric starts it: the events notification channel
 * with its name and description, and the periodic state job. A second scheduling call must leave a
 * single pending job.
 */
package ru.melrono.app

import android.app.NotificationManager
import android.app.job.JobScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startCreatesChannelAndSchedulesJobOnce() {
        assertTrue(app is App)
        val channel = app.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(App.CHANNEL_EVENTS)
        assertEquals(app.getString(R.string.channel_events), channel.name)
        assertEquals(app.getString(R.string.channel_events_desc), channel.description)

        val js = app.getSystemService(JobScheduler::class.java)
        val job = js.getPendingJob(App.STATE_JOB_ID)
        assertEquals(StateJobService::class.java.name, job.service.className)
        // 15 × 60 × 1000 = 900,000 ms, a fifteen-minute period.
        assertEquals(15 * 60 * 1000L, job.intervalMillis)
        assertTrue(job.isPersisted)

        App.scheduleStateJob(app)
        assertEquals(1, js.allPendingJobs.size)
        // Identity rather than equality: the second call left the pending entry in place instead
        // of putting a newly built JobInfo there.
        assertTrue(job === js.getPendingJob(App.STATE_JOB_ID))
    }
}
