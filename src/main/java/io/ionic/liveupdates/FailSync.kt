/*
 * Marks the update FAILED before handing the given result to the optional callback, so the
 * callback already sees the failed state.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.network.SyncCallback

internal fun failSync(
    liveUpdateInstance: LiveUpdate,
    callback: SyncCallback?,
    downloadResult: FailResult
) {
    liveUpdateInstance.appState = AppState.FAILED
    callback?.onAppComplete(downloadResult)
}
