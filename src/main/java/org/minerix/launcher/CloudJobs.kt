/*
 * Schedules or cancels one persisted CloudSyncJob under the fixed id SYNC, and scheduling again
 * replaces the pending job instead of queuing another.
 */
package org.minerix.launcher

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

object CloudJobs {
    private const val SYNC = 7241
    /**
     * The job runs no sooner than 15 s after scheduling, on any network, and retries with
     * exponential backoff starting at 60 s.
     */
    fun pending(context: Context) {
        context.getSystemService(JobScheduler::class.java).schedule(
            JobInfo.Builder(SYNC, ComponentName(context, CloudSyncJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(15_000)
                .setBackoffCriteria(60_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setPersisted(true)
                .build())
    }
    fun cancel(context: Context) = context.getSystemService(JobScheduler::class.java).cancel(SYNC)
}
