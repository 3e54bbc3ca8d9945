package io.ionic.liveupdates

import android.content.Context

import io.ionic.liveupdates.data.model.PayloadFile

import java.io.File
import java.util.Collections

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Copies files from Android assets folder to a temporary directory for processing.
 *
 * ## Process flow:
 * 1. Iterates through files that need copying
 * 2. Launches a coroutine on Dispatchers.IO for each file copy operation
 * 3. Collects any copy errors for reporting
 * 4. Waits for all copy operations to complete
 *
 * @param diffCopyFiles Files to copy from assets to temporary directory
 * @param appDir Base application directory
 * @param tempDirPath Temporary directory path for processing
 * @param originalAssetsPath Path to assets folder in the APK
 * @param context Android context for accessing assets
 * @return List of files that failed to copy (empty if all successful)
 */
internal suspend fun copyFilesFromAssets(
    diffCopyFiles: Set<PayloadFile>,
    appDir: File,
    tempDirPath: String,
    originalAssetsPath: String,
    context: Context
): List<PayloadFile> = coroutineScope {
    // Filled from several IO coroutines at once
    val copyErrors = Collections.synchronizedList(mutableListOf<PayloadFile>())

    // Copy existing files from assets to new directory
    diffCopyFiles.map { payloadFile ->
        async(Dispatchers.IO) {
            // copyAssetFile catches every exception itself, so a failing file is only recorded and
            // never cancels the sibling copies.
            copyAssetFile(
                payloadFile = payloadFile,
                appDir = appDir,
                tempDirPath = tempDirPath,
                originalAssetsPath = originalAssetsPath,
                context = context,
                copyErrors = copyErrors
            )
        }
    }.awaitAll()

    // Returned only after awaitAll, so all copies have finished. Order follows completion rather
    // than diffCopyFiles. An empty set gives an empty list.
    copyErrors
}
