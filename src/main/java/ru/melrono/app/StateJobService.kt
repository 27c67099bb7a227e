package ru.melrono.app

import android.app.job.JobParameters
import android.app.job.JobService
import kotlin.concurrent.thread

/**
 * Background "state → diff → notification" job, followed by an update check.
 */
class StateJobService : JobService() {

    @Volatile
    private var worker: Thread? = null

    override fun onStartJob(params: JobParameters): Boolean {
        // onStartJob runs on the main thread, so the network work runs on its own thread.
        worker = thread(name = "melrono-poll") {
            try {
                Poller.poll(applicationContext, notify = true)
                Updater.checkAndNotify(applicationContext)
            } finally {
                // finally releases the job even if polling or the update check throws. false asks
                // for no retry, and the periodic schedule continues.
                jobFinished(params, false)
            }
        }
        return true // work continues on worker thread
    }

    override fun onStopJob(params: JobParameters): Boolean {
        worker?.interrupt()
        // true asks JobScheduler to reschedule the interrupted run.
        return true // reschedule
    }
}
