/*
 * Registers, and can cancel, one persisted daily job under a fixed ID, which runs CloudBackupJob
 * on an unmetered network.
 */
package org.minerix.launcher

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

object CloudBackupJobs {
    private const val BACKUP = 7242

    fun schedule(context: Context) {
        val jobs = context.getSystemService(JobScheduler::class.java)
        // A job that is already pending is left alone, so calling this repeatedly never resets its
        // schedule.
        if (jobs.getPendingJob(BACKUP) != null) return
        val job = JobInfo.Builder(BACKUP, ComponentName(context, CloudBackupJob::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
            .setRequiresCharging(false)
            .setPeriodic(86_400_000L, 3_600_000L)
            .setPersisted(true)
            .build()
        jobs.schedule(job)
    }

    fun cancel(context: Context) = context.getSystemService(JobScheduler::class.java).cancel(BACKUP)
}
