/*
 * Signals the callback, if present, that the whole sync run finished.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.network.SyncCallback

internal suspend fun syncCompleteCallback(callback: SyncCallback?) {
    callback?.onSyncComplete()
}
