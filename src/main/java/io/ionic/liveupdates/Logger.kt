/*
 * Sends debug and error messages to Android's log under one tag.
 */
package io.ionic.liveupdates

import android.util.Log

internal object Logger {
    private const val TAG = "LiveUpdates"

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    fun error(message: String) {
        Log.e(TAG, message)
    }
}
