/*
 * Reports an app's sync as canceled, a failure at the CANCEL step, to the callback when one is
 * given.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback

internal suspend fun cancelledSyncCallback(callback: SyncCallback?, app: Map.Entry<String, LiveUpdate>) {
    callback?.onAppComplete(
        FailResult(
            app.value,
            FailStep.CANCEL,
            "Sync canceled."
        )
    )
}
