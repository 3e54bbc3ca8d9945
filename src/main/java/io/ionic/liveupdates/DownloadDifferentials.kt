/*
 * Downloads a live update snapshot file by file and reuses files already on the device where it
 * can. It fetches the snapshot manifest, puts the live update manifest into a tmp_ directory, and
 * then tries three sources in turn: the latest installed live update, the bundled web assets, and
 * a full download. With the first two sources, files listed in both the old and new manifests are
 * copied locally and only the rest are downloaded. On success the tmp directory is renamed to the
 * snapshot id, and instance.appState moves through DOWNLOADING, DOWNLOADED, COPYING and COPIED as
 * each phase ends.
 */
package io.ionic.liveupdates

import android.content.Context
import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.data.model.Manifest
import io.ionic.liveupdates.data.model.PayloadFile
import io.ionic.liveupdates.network.Client
import io.ionic.liveupdates.network.ProgressCallback
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import java.io.File

/**
 * Holds what a single differential download needs and runs it through invoke; callback, when not
 * null, is passed on to every LiveUpdateManager.downloadFiles call.
 */
internal class DownloadDifferentials (
    private val instance: LiveUpdate,
    private val snapshotId: String,
    private val downloadURL: String,
    private val context: Context,
    private val callback: ProgressCallback?
) {
    /**
     * Returns null on success, or a FailResult naming the step that failed. When downloadFiles
     * fails, the tmp directory is left in place, but manifest, parse and copy failures delete it.
     */
    internal suspend operator fun invoke(): FailResult? {
        instance.appState = AppState.DOWNLOADING
        Logger.debug("Differential download process started")
        val downloadedManifest = Client.getManifest(
            instance.appId,
            snapshotId,
            downloadURL,
            context.packageName)
        // Return from the function if the manifest download encountered an error
        if (downloadedManifest.error != null) {
            // For example, an error whose type is "T" and whose message is "M" produces "T: M.
            // File download failed."
            val message = downloadedManifest.error.error.type + ": " + downloadedManifest.error.error.message + ". File download failed."
            return FailResult(instance, FailStep.DOWNLOAD, message)
        }
        val payloadFiles = downloadedManifest.files
        // Return from the function if there are no files in the manifest
        if (payloadFiles.isNullOrEmpty()) {
            val message = "Manifest from Appflow does not contain any files to download. File download failed."
            return FailResult(instance, FailStep.DOWNLOAD, message)
        }

        val responseURL = downloadedManifest.responseURL
        val manifestHref = downloadedManifest.manifestHref
        // Return from the function if the payload doesn't contain a responseURL or manifestHref
        if (responseURL == null || manifestHref == null) {
            val message = "Manifest from Appflow does not contain a valid responseURL or manifestHref. File download failed."
            return FailResult(instance, FailStep.DOWNLOAD, message)
        }

        val liveUpdatesDir = LiveUpdateManager.getLiveUpdatesDirectory(context)
        val appDir = File(liveUpdatesDir, instance.appId)
        // The snapshot directory will be here if it previously encountered an error during the process
        val tmpSnapshotId = "tmp_$snapshotId"
        val tmpDirObj = LiveUpdateManager.setupSnapshotDirectory(context, instance.appId, tmpSnapshotId)

        // For example, responseURL "R" and manifestHref "M" give "R/M". Nothing is trimmed, so a
        // trailing slash on responseURL would produce a double slash.
        val fullPayloadFileHref = "$responseURL/$manifestHref"
        val liveUpdateManifest = File(tmpDirObj, "live-update-manifest.json")
        // A manifest left behind by an earlier attempt in the same tmp directory is reused and not
        // downloaded again.
        if (!liveUpdateManifest.exists()) {
            val manifestDownloadError = Client.downloadFile(
                instance.appId,
                snapshotId,
                manifestHref,
                fullPayloadFileHref,
                query = downloadedManifest.responseQuery,
                destination = File(appDir, tmpSnapshotId),
                packageName = context.packageName)
            // Return from the function if the manifest download encountered an error
            if (manifestDownloadError.error != null) {
                Logger.error("Problems downloading the Live Update manifest.")
                Logger.error(manifestDownloadError.error.error.toString())
                tmpDirObj.deleteRecursively()
                return FailResult(instance, FailStep.DOWNLOAD, "Live Update manifest file download failed.")
            }
        }

        // First source: the newest existing live update for this app, used only when its own
        // manifest file exists.
        val currentLiveUpdateDir = LiveUpdateManager.getLatestAppDirectory(context, instance.appId)
        if (currentLiveUpdateDir != null) {
            val currentManifest = File(currentLiveUpdateDir.path + File.separator + "live-update-manifest.json")
            if (currentManifest.exists()) {
                Logger.debug("Attempting differential update from a previous live update $currentLiveUpdateDir")
                val diffDownloadFiles: Set<PayloadFile>
                val diffCopyFiles: Set<PayloadFile>
                try {
                    val fileContents = currentManifest.readText(Charsets.UTF_8)
                    val version1Manifest = Json.decodeFromString(Manifest.serializer(), fileContents)

                    val v1FilesSet = version1Manifest.decodedPayload.toSet()
                    val v2FilesSet = payloadFiles.toSet()
                    // For example, an old set {a, b} and a new set {b, c} mean c is downloaded and
                    // b is copied. Files only in the old set are dropped.
                    diffDownloadFiles = v2FilesSet - v1FilesSet
                    diffCopyFiles = v1FilesSet.intersect(v2FilesSet)
                } catch (e: Exception) {
                    tmpDirObj.deleteRecursively()
                    Logger.error("Problem opening or deserializing the previous live update manifest")
                    Logger.error(e.toString())
                    return FailResult(instance, FailStep.DOWNLOAD, "Live update manifest path broken or file malformed. File download failed.")
                }

                // Only files missing from the previous manifest are fetched, into
                // appDir/tmp_<snapshotId>.
                val downloadFileErrors = LiveUpdateManager.downloadFiles(
                    diffDownloadFiles,
                    instance,
                    snapshotId,
                    downloadedManifest,
                    appDir,
                    tmpSnapshotId,
                    callback,
                    context.packageName)
                // Return from the function if there were any errors during the file download
                if (downloadFileErrors.isNotEmpty()) {
                    Logger.error("Problems downloading files for ")
                    Logger.error(downloadFileErrors.toString())
                    val message = "${downloadFileErrors.size} file(s) were unable to be downloaded. File download failed."
                    return FailResult(instance, FailStep.DOWNLOAD, message)
                }

                // appState passes through DOWNLOADED and then moves straight to COPYING.
                instance.appState = AppState.DOWNLOADED
                // Start the COPYING phase
                instance.appState = AppState.COPYING

                // Copies the files shared by both manifests from the current live update directory
                // into the tmp directory.
                val fileCopyErrors = copyFiles(
                    diffCopyFiles,
                    currentLiveUpdateDir,
                    appDir,
                    tmpSnapshotId
                )
                // Return from the function if there were any errors during the file copy
                if (fileCopyErrors.isNotEmpty()) {
                    tmpDirObj.deleteRecursively()
                    return FailResult(
                        instance, FailStep.COPY,
                        "${fileCopyErrors.size} file(s) were unable to be copied. File copy failed.")
                }

                // The snapshot gets its final name only after all downloads and copies have
                // succeeded.
                tmpDirObj.renameTo(File(appDir, snapshotId))
                Logger.debug("Differential update from a previous live update was successful")
                instance.appState = AppState.COPIED
                return null
            }
        }

        // Second source: the web assets packaged with the app under instance.assetPath, tried when
        // no previous live update manifest was available.
        val originalAssetsPath = instance.assetPath

        if (!originalAssetsPath.isNullOrEmpty()) {
            // assets.list returns only the names directly under the path, so the manifest must sit
            // at the top level of assetPath.
            val allAssets = context.assets.list(originalAssetsPath)
            if (allAssets != null && allAssets.isNotEmpty()) {
                if (allAssets.contains("live-update-manifest.json")) {
                    Logger.debug("Attempting differential update from bundled web assets")

                    val diffDownloadFiles: Set<PayloadFile>
                    val diffCopyFiles: Set<PayloadFile>

                    try {
                        val originManifestPath = "$originalAssetsPath${File.separator}live-update-manifest.json"
                        // use closes the asset stream after decoding, even when decoding throws.
                        val originManifest = context.assets.open(originManifestPath).use { assetManifest ->
                            Json.decodeFromStream<Manifest>(assetManifest)
                        }

                        val v1FilesSet = originManifest.decodedPayload.toSet()
                        val v2FilesSet = payloadFiles.toSet()
                        diffDownloadFiles = v2FilesSet - v1FilesSet
                        diffCopyFiles = v1FilesSet.intersect(v2FilesSet)
                    } catch (e: Exception) {
                        tmpDirObj.deleteRecursively()
                        Logger.error("Problem opening or deserializing the bundled web assets live update manifest")
                        Logger.error(e.toString())
                        return FailResult(instance, FailStep.DOWNLOAD, "Live update manifest path broken or file malformed. File download failed.")
                    }

                    val downloadFileErrors = LiveUpdateManager.downloadFiles(
                        diffDownloadFiles,
                        instance,
                        snapshotId,
                        downloadedManifest,
                        appDir,
                        tmpSnapshotId,
                        callback,
                        context.packageName)
                    // Return from the function if there were any errors during the file download
                    if (downloadFileErrors.isNotEmpty()) {
                        Logger.error("Problems downloading files for ")
                        Logger.error(downloadFileErrors.toString())
                        val message = "${downloadFileErrors.size} file(s) were unable to be downloaded. File download failed."
                        return FailResult(instance, FailStep.DOWNLOAD, message)
                    }
                    instance.appState = AppState.DOWNLOADED
                    // Start the COPYING phase
                    instance.appState = AppState.COPYING
                    // Unchanged files are read from the packaged assets, not from the file system,
                    // and written into the tmp directory.
                    val fileCopyErrors = copyFilesFromAssets(
                        context = context,
                        diffCopyFiles = diffCopyFiles,
                        originalAssetsPath = originalAssetsPath,
                        appDir = appDir,
                        tempDirPath = tmpSnapshotId
                    )
                    // Return from the function if there were any errors during the file copy
                    if (fileCopyErrors.isNotEmpty()) {
                        tmpDirObj.deleteRecursively()
                        return FailResult(instance, FailStep.COPY, "${fileCopyErrors.size} file(s) were unable to be copied. File copy failed.")
                    }

                    // As in the first source, the rename to snapshotId marks the snapshot as
                    // complete.
                    tmpDirObj.renameTo(File(appDir, snapshotId))
                    Logger.debug("Differential update from bundled web assets was successful")
                    instance.appState = AppState.COPIED
                    return null
                }
            }
        }

        // Fallback: with no local manifest to compare against, every file in the payload is
        // downloaded.
        Logger.debug("Attempting a full download using differential live updates")
        val payloadFilesSet = payloadFiles.toSet()
        val downloadFileErrors = LiveUpdateManager.downloadFiles(
            payloadFilesSet,
            instance,
            snapshotId,
            downloadedManifest,
            appDir,
            tmpSnapshotId,
            callback,
            context.packageName)
        // Return from the function if there were any errors during the file download
        if (downloadFileErrors.isNotEmpty()) {
            Logger.error("Problems downloading files for ")
            Logger.error(downloadFileErrors.toString())
            val message = "${downloadFileErrors.size} file(s) were unable to be downloaded. File download failed."
            return FailResult(instance, FailStep.DOWNLOAD, message)
        }

        // The snapshot gets its final name only after every payload file has downloaded.
        tmpDirObj.renameTo(File(appDir, snapshotId))
        Logger.debug("Full download using differential live updates was successful")
        // Nothing is copied on this path, so the state ends at DOWNLOADED and not COPIED.
        instance.appState = AppState.DOWNLOADED
        return null
    }
}
