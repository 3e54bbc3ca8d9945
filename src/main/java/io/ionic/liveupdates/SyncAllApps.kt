/*
 * Launches a sync coroutine for each app, or one reporting it as already in progress when its
 * recorded job is still active, and returns every launched job.
 */
package io.ionic.liveupdates

import android.content.Context
import io.ionic.liveupdates.network.SyncCallback
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal suspend fun syncAllApps(
    syncApps: Map<String, LiveUpdate>,
    context: Context,
    callback: SyncCallback?
): List<Job> {
    val jobs = mutableListOf<Job>()
    for (entry in syncApps.entries) {
        val appId = entry.key
        // The permit is given back inside syncAppJob after it records its job, so the next check
        // waits until that entry exists.
        LiveUpdateManager.syncSemaphore.acquire()
        val job = LiveUpdateManager.syncJobs[appId]
        if (job?.isActive == true) {
            Logger.debug("Skipped adding sync task for $appId, one in progress!")
            LiveUpdateManager.syncSemaphore.release()
            jobs.add(
                LiveUpdateManager.mainScope.launch {
                    alreadyInProgressCallback(callback, entry)
                }
            )
        } else {
            jobs.add(
                LiveUpdateManager.liveUpdateIOScope.launch {
                    syncAppJob(appId, context, callback, entry)
                }
            )
        }
    }
    return jobs
}
