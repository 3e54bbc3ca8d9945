/*
 * Tells the callback, if there is one, that this entry's app was not synced because a sync is
 * already running, and reports it as a CHECK-step failure.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback

internal fun reportSyncInProgress(
    callback: SyncCallback?,
    entry: MutableMap.MutableEntry<String, LiveUpdate>
) {
    callback?.onAppComplete(
        FailResult(
            entry.value,
            FailStep.CHECK,
            "Sync already in progress."
        )
    )
}
