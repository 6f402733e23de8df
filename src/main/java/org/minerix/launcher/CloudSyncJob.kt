/*
 * Job the system runs when CloudJobs.pending scheduled a retry of queued cloud changes: one sync
 * pass through CloudSync.fromJob, which reports whether the job should be retried. The twin of
 * CloudBackupJob.
 */
package org.minerix.launcher

import android.app.job.JobParameters
import android.app.job.JobService

class CloudSyncJob : JobService() {
    @Volatile private var stopped = false
    override fun onStartJob(params: JobParameters): Boolean {
        // Each run clears the flag, so a stop from an earlier run never hides this run's
        // completion.
        stopped = false
        // Returning true keeps the job open until the callback runs; once the system has stopped
        // it, jobFinished is skipped.
        CloudSync.fromJob(this) { retry -> if (!stopped) jobFinished(params, retry) }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Returning true asks the system to reschedule the interrupted run.
        stopped = true
        return true
    }
}
