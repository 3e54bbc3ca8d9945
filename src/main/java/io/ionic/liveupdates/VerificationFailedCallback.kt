/*
 * Reports to the callback, when given, that the app's secure verification failed, tagging the
 * failure with the VERIFY step.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback

internal suspend fun verificationFailedCallback(callback: SyncCallback?, update: LiveUpdate) {
    callback?.onAppComplete(
        FailResult(
            update,
            FailStep.VERIFY,
            "Secure Live Update Verification failed."
        )
    )
}
