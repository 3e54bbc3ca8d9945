/*
 * Reports a failed verification as a fail result at the verify step, sent to the optional
 * callback; a null callback drops it.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback

internal fun verificationFailed(
    callback: SyncCallback?,
    liveUpdateInstance: LiveUpdate
) {
    val failResult = FailResult(
        liveUpdate = liveUpdateInstance,
        failStep = FailStep.VERIFY,
        message = "Secure Live Update Verification failed."
    )

    callback?.onAppComplete(failResult)
}
