/*
 * Runs one app's sync in the current coroutine and registers its job in LiveUpdateManager.syncJobs
 * under appId while the sync runs. It removes the job once the sync ends or is cancelled. On
 * cancellation it marks the instance CANCELED and reports a CANCEL failure on the main scope.
 */
package io.ionic.liveupdates

import android.content.Context
import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.syncAppJob(
    appId: String,
    context: Context,
    callback: SyncCallback?,
    entry: Map.Entry<String, LiveUpdate>
) {
    val job = coroutineContext.job
    LiveUpdateManager.syncJobs.put(appId, job)
    // This releases a permit the caller must already hold, so syncSemaphore has to be acquired
    // before this function starts.
    LiveUpdateManager.syncSemaphore.release()
    try {
        LiveUpdateManager.syncApp(context, appId, callback)
    } catch (e: CancellationException) {
        Logger.debug("Update task canceled for $appId")
        val liveUpdateInstance = LiveUpdateManager.instances[appId]
        liveUpdateInstance?.appState = AppState.CANCELED
        LiveUpdateManager.mainScope.launch {
            callback?.onAppComplete(
                FailResult(
                    entry.value,
                    FailStep.CANCEL,
                    "Sync canceled."
                )
            )
        }
    }
    // The semaphore guards access to the shared job map
    LiveUpdateManager.syncSemaphore.acquire()
    LiveUpdateManager.syncJobs.remove(appId)
    LiveUpdateManager.syncSemaphore.release()
}
