/*
 * Records the running coroutine's job as the app's sync job, releases the permit taken by
 * syncAllApps, then runs the app's sync.
 */
package io.ionic.liveupdates

import android.content.Context
import io.ionic.liveupdates.network.SyncCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

internal suspend fun CoroutineScope.syncAppJob(appId: String, context: Context, callback: SyncCallback?) {
    val job = coroutineContext.job
    LiveUpdateManager.syncJobs[appId] = job
    LiveUpdateManager.syncSemaphore.release()
    LiveUpdateManager.syncApp(context, appId, callback)
}
