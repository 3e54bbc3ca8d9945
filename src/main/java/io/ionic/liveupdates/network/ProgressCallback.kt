/*
 * Told how far an app's download has got, on the main thread.
 */
package io.ionic.liveupdates.network

interface ProgressCallback {
    /**
     * @param progress the fraction of files downloaded, from 0 to 1
     */
    fun onProgress(appId: String, progress: Double)
}
