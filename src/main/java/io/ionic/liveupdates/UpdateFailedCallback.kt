/*
 * Reports to the callback, when given, that the app's update failed, tagging the failure with the
 * UPDATE step.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback

internal suspend fun updateFailedCallback(callback: SyncCallback?, update: LiveUpdate) {
    callback?.onAppComplete(
        FailResult(
            update,
            FailStep.UPDATE,
            "Update failed."
        )
    )
}
