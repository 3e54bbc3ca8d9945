/*
 * Runs live-update syncs for apps registered by id. Each sync checks the server, then fetches a
 * newer snapshot either as one zip or file by file. It verifies the snapshot against its manifest
 * when one is present and records it as the app's latest. Background work runs on
 * liveUpdateIOScope, and every callback is launched on mainScope. The applied snapshot lives in
 * SharedPreferences named by the app id and in the folder
 * filesDir/live-updates/<appId>/<snapshotId>. syncJobs and syncSemaphore stop a second sync of an
 * app from starting while one runs. A cancelled sync never gets past the check placed before those
 * preferences are written.
 */
package io.ionic.liveupdates

import android.content.Context
import io.ionic.liveupdates.data.model.Manifest
import io.ionic.liveupdates.data.model.PayloadFile
import io.ionic.liveupdates.data.model.Snapshot
import io.ionic.liveupdates.data.model.Source
import io.ionic.liveupdates.data.model.network.request.CheckRequest
import io.ionic.liveupdates.data.model.network.response.DownloadResponse
import io.ionic.liveupdates.data.model.network.response.ManifestResponse
import io.ionic.liveupdates.network.Client
import io.ionic.liveupdates.network.ProgressCallback
import io.ionic.liveupdates.network.SyncCallback
import io.ionic.liveupdates.urltokenvalidation.validateSignature
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The library's entry point. An app registers its live updates, then syncs them; each app's result
 * reaches the SyncCallback on the main thread.
 */
object LiveUpdateManager {
    /**
     * Keys in each app's own SharedPreferences. A snapshot counts as applied only once both are
     * committed at the end of syncApp.
     */
    private const val SNAPSHOT_ID = "snapshotId"
    private const val BUILD_ID = "buildId"

    /** The registered live updates by app id. */
    internal val instances = ConcurrentHashMap<String, LiveUpdate>()

    /** The running sync of each app; check-then-act on it holds syncSemaphore. */
    internal val syncJobs = ConcurrentHashMap<String, Job>()
    /**
     * One permit, so reading syncJobs and starting a job form one step and two calls can't both
     * find no running sync.
     */
    internal val syncSemaphore = Semaphore(1)
    /**
     * Callbacks are launched here so they run on Android's main thread.
     */
    internal val mainScope = CoroutineScope(Dispatchers.Main)
    /**
     * Network, file and preference work runs here, on threads meant for blocking calls.
     */
    internal val liveUpdateIOScope = CoroutineScope(Dispatchers.IO)

    /** Registers [liveUpdate], replacing one registered before under its app id. */
    fun register(liveUpdate: LiveUpdate) {
        // Syncs look the app up by id when they start, so a replacement is what every later sync
        // uses.
        instances[liveUpdate.appId] = liveUpdate
    }

    /** Syncs every registered app; onSyncComplete follows once every app's sync has ended. */
    fun sync(context: Context, callback: SyncCallback?) {
        // Only the application context is passed on, so the background work keeps no Activity
        // alive.
        liveUpdateIOScope.launch {
            // joinAll also returns for jobs that failed or were cancelled, so onSyncComplete
            // always comes after every app's job has ended.
            syncAllApps(instances, context.applicationContext, callback).joinAll()
            mainScope.launch { syncCompleteCallback(callback) }
        }
    }

    /** Syncs one registered app, unless a sync of it is running already. */
    fun sync(context: Context, appId: String, callback: SyncCallback?) {
        // An unregistered id ends here with no callback at all.
        val entry = instances.entries.firstOrNull { it.key == appId } ?: return
        liveUpdateIOScope.launch {
            syncSemaphore.acquire()
            // A running job means the permit is given back at once and the caller is told, with no
            // second job started.
            if (syncJobs[appId]?.isActive == true) {
                syncSemaphore.release()
                mainScope.launch { alreadyInProgressCallback(callback, entry) }
            } else {
                // Entered with the permit still held.
                syncAppJob(appId, context.applicationContext, callback)
            }
        }
    }

    /** Cancels the running sync of [appId]; nothing of it is applied. */
    fun cancelSync(appId: String) {
        // No job for the id does nothing, and cancelling a job that has finished has no effect.
        syncJobs[appId]?.cancel()
    }

    /**
     * Points the library at the update server named by the "url" claim of a signed URL token.
     *
     * @throws io.ionic.liveupdates.urltokenvalidation.PublicKeyException for a malformed token
     * @throws io.ionic.liveupdates.urltokenvalidation.InvalidSignatureException for a wrong signature
     */
    fun setCustomUrl(urlToken: String) {
        // validateSignature throws before anything is assigned, so a bad token leaves
        // Client.customUrl as it was.
        val payload = validateSignature(urlToken)
        // The payload must be a JSON object with a primitive url member. getValue throws
        // NoSuchElementException when url is absent, and jsonPrimitive throws when it is an object
        // or array.
        Client.customUrl = Json.parseToJsonElement(payload).jsonObject.getValue("url").jsonPrimitive.content
    }

    /** The folder of the snapshot last applied for [appId], or null when there is none. */
    fun getLatestAppDirectory(context: Context, appId: String): File? = latestSnapshot(context, appId)?.path

    /**
     * Root of all snapshot folders. snapshotDirectory adds <appId>/<snapshotId>, so app web with
     * snapshot s1 maps to filesDir/live-updates/web/s1.
     */
    internal fun getLiveUpdatesDirectory(context: Context): File = File(context.filesDir, "live-updates")

    /** Creates the snapshot's folder, keeping what an earlier attempt left in it. */
    internal fun setupSnapshotDirectory(context: Context, appId: String, snapshotId: String): File =
        snapshotDirectory(context, appId, snapshotId).apply { mkdirs() }

    private fun snapshotDirectory(context: Context, appId: String, snapshotId: String) =
        File(File(getLiveUpdatesDirectory(context), appId), snapshotId)

    /**
     * coroutineScope returns only after every coroutine started in its block has finished. A
     * failure in one of them cancels the rest and is rethrown here.
     */
    internal suspend fun downloadFiles(
        diffDownloadFiles: Set<PayloadFile>,
        instance: LiveUpdate,
        snapshotId: String,
        downloadedManifest: ManifestResponse,
        appDir: File,
        tempDirPath: String,
        callback: ProgressCallback?,
        packageName: String
    ): List<DownloadResponse> = coroutineScope {
        downloadDiffFiles(diffDownloadFiles, appDir, tempDirPath, downloadedManifest, instance, snapshotId, packageName, callback)
    }

    /**
     * Checks for a newer snapshot of [appId], downloads, checks and applies it, and reports the
     * result on the main scope.
     */
    internal suspend fun syncApp(context: Context, appId: String, callback: SyncCallback?) {
        // An id that is no longer registered ends here without any callback.
        val instance = instances[appId] ?: return
        instance.appState = AppState.CHECKING
        // A stored id whose folder has gone counts as none, so the server is asked as if nothing
        // had been applied.
        val current = latestSnapshot(context, appId)
        val checkResponse = Client.checkForUpdate(
            CheckRequest(appId, instance.channelName, current?.id, instance.usesDifferentials),
            context.packageName
        )
        // A null success means the check itself failed, such as for an unknown app id or an
        // unreachable server.
        val update = checkResponse.success
        if (update == null) {
            return fail(instance) { checkFailed(callback, instance, checkResponse) }
        }
        // Either nothing is newer, or the server offers the snapshot already applied. The app
        // returns to IDLE and reports its current snapshot, which is null when none was ever
        // applied.
        if (!update.available || update.snapshot_id == current?.id) {
            instance.appState = AppState.IDLE
            mainScope.launch { cacheSyncCallback(callback, instance, current) }
            return
        }
        val snapshotId = update.snapshot_id
        val buildId = update.build_id
        if (snapshotId == null || buildId == null) {
            return fail(instance) { missingSnapshotOrBuildId(callback, instance) }
        }
        val url = update.url ?: return fail(instance) { noDownloadLocation(callback, instance) }

        // snapshotDirectory always builds the path under a parent folder, so the parentFile below
        // is never null.
        val snapshotDir = snapshotDirectory(context, appId, snapshotId)
        val appDir = snapshotDir.parentFile!!
        // The trailing () runs the DownloadDifferentials object as soon as it is built. Any
        // non-null result ends the sync through failSync on the main scope.
        if (update.differential) {
            val failResult = DownloadDifferentials(instance, snapshotId, url, context, callback)()
            if (failResult != null) {
                mainScope.launch { failSync(instance, callback, failResult) }
                return
            }
        } else {
            instance.appState = AppState.DOWNLOADING
            // Only the app folder is made here. snapshotDir must come out of the unzip, or the
            // directory check below fails the sync.
            appDir.mkdirs()
            val download = Client.downloadUpdate(context, appId, snapshotId, url)
            val zip = download.file
            if (download.error != null || zip == null) {
                return fail(instance) { downloadFailed(callback, instance) }
            }
            instance.appState = AppState.UNPACKING
            // A failed unzip removes whatever it left in snapshotDir, so no half-unpacked folder
            // stays behind.
            try {
                ZipUtility.unzip(zip)
            } catch (e: Exception) {
                Logger.error("App ID - $appId: unzip of snapshot $snapshotId failed: $e")
                snapshotDir.deleteRecursively()
                return fail(instance) { unzipFailed(callback, instance) }
            } finally {
                zip.delete()
            }
        }

        // Both download paths meet here. The snapshot folder must exist whatever was fetched.
        if (!snapshotDir.isDirectory) {
            return fail(instance) { updateFailedCallback(callback, instance) }
        }
        instance.appState = AppState.VERIFYING
        // A mismatched folder is deleted, so a later sync of the same snapshot id starts from an
        // empty folder.
        if (!matchesManifest(snapshotDir)) {
            snapshotDir.deleteRecursively()
            return fail(instance) { verificationFailed(callback, instance) }
        }
        // A cancelled sync stops here, before anything is applied.
        coroutineContext.ensureActive()
        // Only here does the latest snapshot change; any earlier failure or cancellation leaves
        // the previous one in place. commit writes both keys together and to disk before
        // returning.
        context.getSharedPreferences(appId, Context.MODE_PRIVATE).edit()
            .putString(SNAPSHOT_ID, snapshotId)
            .putString(BUILD_ID, buildId)
            .commit()
        instance.appState = AppState.UPDATED
        // DOWNLOAD marks a newly applied snapshot, as against CACHE for the unchanged one reported
        // above.
        mainScope.launch { syncSuccessCallback(callback, instance, Snapshot(snapshotId, buildId, snapshotDir), Source.DOWNLOAD) }
    }

    /**
     * Returns Unit, so syncApp can end any step with return fail(...). appState is set before the
     * report is launched, so the callback already sees FAILED.
     */
    private fun fail(instance: LiveUpdate, report: suspend () -> Unit) {
        instance.appState = AppState.FAILED
        mainScope.launch { report() }
    }

    /**
     * Null when no id is stored or its folder is no longer a directory. buildId may be empty when
     * it was never stored.
     */
    private fun latestSnapshot(context: Context, appId: String): Snapshot? {
        val preferences = context.getSharedPreferences(appId, Context.MODE_PRIVATE)
        val snapshotId = preferences.getString(SNAPSHOT_ID, null) ?: return null
        val path = snapshotDirectory(context, appId, snapshotId)
        return if (path.isDirectory) Snapshot(snapshotId, preferences.getString(BUILD_ID, null).orEmpty(), path) else null
    }

    /**
     * True when the folder has no live-update-manifest.json, or when the files on disk are exactly
     * the files the manifest lists, each with its content hash.
     */
    private fun matchesManifest(snapshotDir: File): Boolean {
        val manifestFile = File(snapshotDir, "live-update-manifest.json")
        if (!manifestFile.exists()) return true
        val listed = try {
            // The manifest becomes a map from href to hash; a duplicate href keeps the last hash
            // listed.
            Json.decodeFromString(Manifest.serializer(), manifestFile.readText()).decodedPayload.associate { it.href to it.sha256 }
        } catch (e: Exception) {
            Logger.error("Live update manifest of ${snapshotDir.name} is malformed: $e")
            // A manifest that can't be parsed fails verification rather than being skipped.
            return false
        }
        // Each file kept by the filter maps from its path to a hash computed now. Map equality
        // fails on a missing file, an extra file or a changed file. If js/app.js is listed with
        // hash h but now hashes to h2, the maps differ and the snapshot is refused.
        val onDisk = snapshotDir.walk().mapNotNull(diskFilesFilter(snapshotDir)).associate {
            // invariantSeparatorsPath uses / on every platform, matching hrefs such as js/app.js.
            it.relativeTo(snapshotDir).invariantSeparatorsPath to sha256(it)
        }
        return onDisk == listed
    }

    /**
     * Reads the whole file and writes each byte as two lowercase hex digits. %02x prints a Byte
     * unsigned, so -1 becomes ff and 10 becomes 0a.
     */
    private fun sha256(file: File): String =
        MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
}
