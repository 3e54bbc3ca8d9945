/*
 * onAppComplete is overloaded. A SyncResult is sent for an app that ended well, and a FailResult
 * for one that failed, was cancelled or was refused because a sync of it was already running.
 */
package io.ionic.liveupdates.network

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.SyncResult

/**
 * Told on the main thread of each app's result, then once all apps of a sync are done. It is told
 * the sync's download progress too.
 */
interface SyncCallback : ProgressCallback {
    fun onAppComplete(syncResult: SyncResult)
    fun onAppComplete(failResult: FailResult)
    fun onSyncComplete()
}
