/*
 * Tells the callback that an app was skipped because its sync was already running.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback

internal suspend fun alreadyInProgressCallback(
    callback: SyncCallback?,
    app: Map.Entry<String, LiveUpdate>
) {
    // With a null callback nothing is reported.
    callback?.onAppComplete(
        FailResult(
            app.value,
            FailStep.CHECK,
            "Sync already in progress."
        )
    )
}
