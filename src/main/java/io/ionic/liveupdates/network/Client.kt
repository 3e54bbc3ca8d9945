/*
 * Wraps the live-update HTTP API in one synchronous client: it checks a device's channel for an
 * update, downloads a whole snapshot zip, fetches a snapshot manifest, and downloads single files
 * into a destination folder. Every call goes through the one shared OkHttpClient and Json decoder
 * and sends the app's package name in the X-Requested-With header. Failures of the call itself,
 * and replies that are not successful, come back as an ErrorResponse inside the result object
 * instead of as exceptions. getManifest splits the final manifest URL into a base, a file name and
 * a query; that base-plus-query shape is what downloadFile takes as downloadURL and query. The
 * shared mutable customUrl changes which host the check and legacy download endpoints use.
 */
package io.ionic.liveupdates.network

import android.content.Context
import io.ionic.liveupdates.LiveUpdateManager
import io.ionic.liveupdates.Logger
import io.ionic.liveupdates.data.model.Manifest
import io.ionic.liveupdates.data.model.network.request.CheckRequest
import io.ionic.liveupdates.data.model.network.response.CheckResponse
import io.ionic.liveupdates.data.model.network.response.DownloadResponse
import io.ionic.liveupdates.data.model.network.response.Error
import io.ionic.liveupdates.data.model.network.response.ErrorResponse
import io.ionic.liveupdates.data.model.network.response.ManifestResponse
import io.ionic.liveupdates.data.model.network.response.SuccessResponse
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * A singleton, so every request reuses the same OkHttpClient and therefore its connection pool and
 * thread resources.
 */
object Client {
    private val client = OkHttpClient()
    /**
     * Unknown keys in server JSON are skipped instead of failing the decode, so extra fields in a
     * reply do not turn a valid response into an error.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private const val API_PROD = "https://api.ionicjs.com"
    private const val API_STAGE = "https://api-staging.ionicjs.com"

    /**
     * When set, it replaces the production base URL in both endpoint builders below; when null,
     * API_PROD is used.
     */
    internal var customUrl: String? = null

    private fun getEndpointCheck(appId: String): String {
        val url = customUrl ?: API_PROD
        return "$url/apps/$appId/channels/check-device"
    }

    /**
     * Builds the snapshot zip URL from the base URL, e.g. appId "abc" and snapshotID "s1" give
     * "<base>/apps/abc/snapshots/s1/download"; only the three-argument downloadUpdate uses it.
     */
    @Deprecated("Download URLs are provided by the API. Should no longer rely on this URL structure.")
    private fun getEndpointDownload(appId: String, snapshotID: String): String {
        val url = customUrl ?: API_PROD
        return "$url/apps/$appId/snapshots/$snapshotID/download"
    }

    /**
     * Posts the request as UTF-8 JSON and maps the reply to exactly one side of CheckResponse: a
     * decoded SuccessResponse in the first slot, or an ErrorResponse in the second.
     */
    fun checkForUpdate(checkRequest: CheckRequest, packageName: String): CheckResponse {
        val requestBody = json.encodeToString(checkRequest)
            .toRequestBody("application/json; charset=utf-8".toMediaType())

        val request = Request.Builder()
            .url(getEndpointCheck(checkRequest.app_id))
            .post(requestBody)
            .header("X-Requested-With", packageName)
            .build()

        try {
            // execute() blocks the calling thread until the reply arrives, and use closes the
            // response on every return path out of the block.
            client.newCall(request).execute().use { response ->
                val responseCode = response.code
                // The body is read into a string once, before the close, because an OkHttp body
                // stream can only be consumed once and is unusable after the response is closed.
                val responseBody = response.body?.string()
                response.close()
                // Non-2xx reply: the server's own ErrorResponse is returned when the body parses
                // as one; otherwise a synthetic "Server error" carrying the raw body and status
                // code is built.
                if (!response.isSuccessful) {
                    if (responseBody != null) {
                        Logger.error("App ID - ${checkRequest.app_id}: Check update request failed with response code $responseCode")
                        Logger.error("App ID - ${checkRequest.app_id}: Error Response Body: $responseBody")
                        try {
                            val responseDecoded = json.decodeFromString<ErrorResponse>(responseBody)
                            return CheckResponse(null, responseDecoded)
                        } catch (e: Exception) {
                            val error = Error(
                                id = null,
                                detail = "Check request failed for $responseBody with response code $responseCode",
                                title = "Server error"
                            )
                            val errorResponse = ErrorResponse(error)
                            return CheckResponse(null, errorResponse)
                        }
                    }
                    // Reached only when the failed reply had no body at all, so only the status
                    // code can be reported.
                    Logger.error("App ID - ${checkRequest.app_id}: Check update request failed with response code $responseCode")
                    val error = Error(
                        id = null,
                        detail = "Check request failed with response code $responseCode",
                        title = "Server error"
                    )
                    val errorResponse = ErrorResponse(error)
                    return CheckResponse(null, errorResponse)
                } else {
                    // A 2xx reply still counts as a failure unless its body decodes as a
                    // SuccessResponse.
                    if (responseBody != null) {
                        try {
                            val updateResponseDecoded = json.decodeFromString<SuccessResponse>(responseBody)
                            return CheckResponse(updateResponseDecoded, null)
                        } catch (e: Exception) {
                            Logger.error("App ID - ${checkRequest.app_id}: Check update request succeeded but the response could not be parsed.")
                            Logger.error("App ID - ${checkRequest.app_id}: Response Body: $responseBody")
                            val error = Error(
                                id = null,
                                detail = "Check request failed for $responseBody with response code $responseCode",
                                title = "Server error"
                            )
                            val errorResponse = ErrorResponse(error)
                            return CheckResponse(null, errorResponse)
                        }
                    }
                    // Reached only when a 2xx reply has a null body; an empty string body instead
                    // goes through the decode above and, if that decode fails, ends in its catch.
                    Logger.error("App ID - ${checkRequest.app_id}: Check update request succeeded but the response was empty.")
                    val error = Error(
                        id = null,
                        detail = "Check request failed with server code $responseCode. Empty body.",
                        title = "Server error"
                    )
                    val errorResponse = ErrorResponse(error)
                    return CheckResponse(null, errorResponse)
                }
            }
        } catch (e: Exception) {
            // Covers failures of the call itself, such as connection errors and timeouts, and on
            // Android a NetworkOnMainThreadException if this is run on the main thread.
            val error =
                Error(id = null, detail = e.toString(), title = "Exception")
            val errorResponse = ErrorResponse(error)
            return CheckResponse(null, errorResponse)
        }
    }

    @Deprecated("Newer download method uses URL provided by the API.", ReplaceWith("downloadUpdate(context, appId, snapshotID, downloadURL)"), level = DeprecationLevel.WARNING)
    fun downloadUpdate(context: Context, appId: String, snapshotID: String): DownloadResponse {
        // Delegates to the four-argument overload with a URL built from the base URL instead of
        // one supplied by the API.
        return downloadUpdate(context, appId, snapshotID, getEndpointDownload(appId, snapshotID))
    }

    /**
     * Streams the snapshot into "<liveUpdatesDirectory>/<appId>/<snapshotId>.zip" and returns that
     * File in the second slot of DownloadResponse; errors go in the first slot, the reverse order
     * of CheckResponse.
     */
    fun downloadUpdate(context: Context, appId: String, snapshotId: String, downloadURL: String): DownloadResponse {
        val liveUpdateDir = LiveUpdateManager.getLiveUpdatesDirectory(context)

        // This method does not create appDir; if it is missing, the FileOutputStream below throws
        // FileNotFoundException, which the IOException handler reports.
        val appDir = File(liveUpdateDir, appId)

        val request = Request.Builder()
            .url(downloadURL)
            .header("X-Requested-With", context.packageName)
            .build()

        try {
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    try {
                        val fileData = response.body?.byteStream()
                        if (fileData != null) {
                            FileOutputStream(File(appDir, "$snapshotId.zip")).use { fileOutputStream ->
                                val data = ByteArray(DEFAULT_BUFFER_SIZE)
                                var count: Int

                                // Copies the body in chunks of up to DEFAULT_BUFFER_SIZE bytes,
                                // writing only the count actually read. For example, 20000 bytes
                                // with an 8192-byte buffer are written as 8192, 8192 and 3616
                                // bytes, and the fourth read returns -1.
                                while (fileData.read(data).also { count = it } != -1) {
                                    fileOutputStream.write(data, 0, count)
                                }
                            }
                            fileData.close()
                            Logger.debug("App ID - $appId, Snapshot ID - $snapshotId: Snapshot zip downloaded.")
                        }
                        return DownloadResponse(null, File(appDir, "$snapshotId.zip"))
                    } catch (e: IOException) {
                        Logger.error("App ID - $appId, Snapshot ID - $snapshotId: Saving download failed.")
                        Logger.error(e.stackTraceToString())
                        val error =
                            Error(
                                id = null,
                                detail = e.toString(),
                                title = "Exception"
                            )
                        val errorResponse = ErrorResponse(error)
                        return DownloadResponse(errorResponse, null)
                    }
                }
                // Only non-2xx replies reach here, because the success branch always returns.
                val responseCode = response.code
                val responseBody = response.body?.string()
                response.close()
                Logger.error("App ID - $appId, Snapshot ID - $snapshotId: Download update request failed with response code $responseCode.")
                // Unlike checkForUpdate, an empty string body is treated the same as no body.
                if (!responseBody.isNullOrEmpty()) {
                    Logger.error("App ID - $appId, Snapshot ID - $snapshotId: Error Response Body: $responseBody")
                    try {
                        val responseDecoded =
                            json.decodeFromString<ErrorResponse>(responseBody)
                        return DownloadResponse(responseDecoded, null)
                    } catch (e: Exception) {
                        val error = Error(
                            id = null,
                            detail = "Download request failed for $appId snapshot $snapshotId with response code $responseCode. Body: $responseBody",
                            title = "Server error"
                        )
                        val errorResponse = ErrorResponse(error)
                        return DownloadResponse(errorResponse, null)
                    }
                } else {
                    Logger.error("App ID - $appId, Snapshot ID - $snapshotId: No Error Response Body.")
                    val error =
                        Error(
                            id = null,
                            detail = "Download response not successful but no error body provided. Response code $responseCode",
                            title = "Server Error"
                        )
                    val errorResponse = ErrorResponse(error)
                    return DownloadResponse(errorResponse, null)
                }
            }
        } catch (e: Exception) {
            // Catches call failures before or outside the success branch; IOExceptions while
            // writing the file are handled by the inner catch first.
            val error =
                Error(id = null, detail = e.toString(), title = "Exception")
            val errorResponse = ErrorResponse(error)
            return DownloadResponse(errorResponse, null)
        }
    }

    /**
     * Fetches and decodes a Manifest, and also returns the pieces of the URL it came from so that
     * files listed in it can be requested relative to the same location with the same query.
     */
    fun getManifest(appId: String, snapshotId: String, downloadURL: String, packageName: String): ManifestResponse {
        val request = Request.Builder()
            .url(downloadURL)
            .header("X-Requested-With", packageName)
            .build()

        try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    val responseCode = response.code
                    val responseBody = response.body?.string()
                    response.close()

                    Logger.error("App ID - $appId, Snapshot ID - $snapshotId: Manifest download request failed with response code $responseCode.")
                    if (!responseBody.isNullOrEmpty()) {
                        Logger.error("App ID - $appId, Snapshot ID - $snapshotId: Error Response Body: $responseBody")
                        try {
                            val responseDecoded = json.decodeFromString<ErrorResponse>(responseBody)
                            return ManifestResponse(responseDecoded, null, null, null, null)
                        } catch (e: Exception) {
                            val error = Error(
                                id = null,
                                detail = "Manifest download request failed for app $appId snapshot $snapshotId with response code $responseCode. Body: $responseBody",
                                title = "Server error"
                            )
                            val errorResponse = ErrorResponse(error)
                            return ManifestResponse(errorResponse, null, null, null, null)
                        }
                    } else {
                        Logger.error("App ID - $appId, Snapshot ID - $snapshotId: No Error Response Body.")
                        val error =
                            Error(
                                id = null,
                                detail = "Manifest response not successful but no error body provided. Response code $responseCode",
                                title = "Server Error"
                            )
                        val errorResponse = ErrorResponse(error)
                        return ManifestResponse(errorResponse, null, null, null, null)
                    }
                }

                try {
                    val responseBody = response.body?.string()
                    response.close()
                    // A 2xx reply with an empty body returns a ManifestResponse that is all nulls,
                    // with neither an error nor a payload, so callers must handle that case on
                    // their own.
                    if (responseBody.isNullOrEmpty()) {
                        return ManifestResponse(null, null, null, null, null)
                    }

                    // A malformed manifest raises a serialization exception rather than an
                    // IOException, so the outer catch reports it with the title "Exception", not
                    // the inner handler.
                    val files = json.decodeFromString<Manifest>(responseBody)
                    val responseQuery = response.request.url.query
                    val responseURL = response.request.url.toUrl().toString().substringBefore("?")
                    val responseBase = responseURL.substringBeforeLast("/")
                    val manifestHref = response.request.url.toUrl().toString().substringBefore("?").substringAfterLast("/")

                    // Arguments are positional: the error slot is null, then the decoded payload,
                    // the manifest file name, the base URL and the query.
                    return ManifestResponse(null, files.decodedPayload, manifestHref, responseBase, responseQuery)
                } catch (e: IOException) {
                    Logger.error("App ID - $appId, Snapshot ID - $snapshotId: Saving manifest failed.")
                    Logger.error(e.stackTraceToString())
                    val error =
                        Error(
                            id = null,
                            detail = e.toString(),
                            title = "Exception"
                        )
                    val errorResponse = ErrorResponse(error)
                    return ManifestResponse(errorResponse, null, null, null, null)
                }
            }

        } catch (e: Exception) {
            val error =
                Error(id = null, detail = e.toString(), title = "Exception")
            val errorResponse = ErrorResponse(error)
            return ManifestResponse(errorResponse, null, null, null, null)
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved before the prefix
     * check. The base itself does not count as inside, because its path lacks the trailing
     * separator.
     */
    private fun isInsideDirectory(base: File, file: File): Boolean {
        val basePath = base.canonicalFile.path
        // The trailing separator stops sibling folders from matching. For example, base "/d/snap"
        // must not accept "/d/snap2/x", which a plain prefix test on "/d/snap" would allow.
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return file.canonicalFile.path.startsWith(prefix)
    }

    /**
     * Downloads one file to destination/path, replacing any existing file, and returns the written
     * File or an error in the same DownloadResponse order as downloadUpdate.
     */
    fun downloadFile(appId: String, snapshotId: String, path: String, downloadURL: String, query: String?, destination: File, packageName: String): DownloadResponse {
        // The query is appended only when non-empty, e.g. "t=1" turns ".../main.js" into
        // ".../main.js?t=1", so a null or empty query leaves the URL unchanged.
        val requestQuery = if (query.isNullOrEmpty()) { "" } else  { "?$query" }
        val request = Request.Builder()
            .url(downloadURL + requestQuery)
            .header("X-Requested-With", packageName)
            .build()

        Logger.debug("App ID - $appId, Snapshot ID - $snapshotId: File $path download starting.")
        try {
            // Runs before any request is sent, so a path such as "../other/a.js" under "/d/snap"
            // resolves to "/d/other/a.js" and is rejected without network traffic or writes.
            if (!isInsideDirectory(destination, File(destination, path))) {
                Logger.error("App ID - $appId, Snapshot ID - $snapshotId: File $path resolves outside the destination directory.")
                val error =
                    Error(
                        id = null,
                        detail = "File path $path resolves outside the destination directory.",
                        title = "Exception"
                    )
                val errorResponse = ErrorResponse(error)
                return DownloadResponse(errorResponse, null)
            }
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    try {
                        val fileData = response.body?.byteStream()
                        if (fileData != null) {
                            val file = File(destination, path)

                            // save the file according to the manifest location
                            if (file.exists()) {
                                file.delete()
                            } else {
                                File(destination, path).parent?.let { File(it).mkdirs() }
                            }

                            FileOutputStream(File(destination, path)).use { fileOutputStream ->
                                val data = ByteArray(DEFAULT_BUFFER_SIZE)
                                var count = 0

                                while (fileData.read(data).also { count = it } != -1) {
                                    fileOutputStream.write(data, 0, count)
                                }
                            }
                            fileData.close()
                            Logger.debug("App ID - $appId, Snapshot ID - $snapshotId: File $path downloaded.")
                        }
                        // The body has already been fully consumed by the copy loop, so closing
                        // here only releases the connection early; use would close it on return
                        // anyway.
                        response.close()
                        return DownloadResponse(null, File(destination, path))
                    } catch (e: IOException) {
                        Logger.error("App ID - $appId, Snapshot ID - $snapshotId: Saving file $path failed.")
                        Logger.error(e.stackTraceToString())
                        val error =
                            Error(
                                id = null,
                                detail = e.toString(),
                                title = "Exception"
                            )
                        val errorResponse = ErrorResponse(error)
                        return DownloadResponse(errorResponse, null)
                    }
                }
                // Only non-2xx replies reach here. As in downloadUpdate, a server ErrorResponse is
                // preferred and a synthetic one is built otherwise.
                val responseCode = response.code
                val responseBody = response.body?.string()
                response.close()
                if (!responseBody.isNullOrEmpty()) {
                    Logger.error("App ID - $appId, Snapshot ID - $snapshotId: Download file $path request failed with response code $responseCode.")
                    Logger.error("App ID - $appId, Snapshot ID - $snapshotId: Error Response Body: $responseBody")
                    try {
                        val responseDecoded =
                            json.decodeFromString<ErrorResponse>(responseBody)
                        return DownloadResponse(responseDecoded, null)
                    } catch (e: Exception) {
                        val error = Error(
                            id = null,
                            detail = "Download request failed for $appId snapshot $snapshotId with response code $responseCode. Body: $responseBody",
                            title = "Server error"
                        )
                        val errorResponse = ErrorResponse(error)
                        return DownloadResponse(errorResponse, null)
                    }
                } else {
                    // This message carries no status code, unlike the matching branch in
                    // downloadUpdate.
                    val error =
                        Error(
                            id = null,
                            detail = "Download response not successful but no error body provided.",
                            title = "Server Error"
                        )
                    val errorResponse = ErrorResponse(error)
                    return DownloadResponse(errorResponse, null)
                }
            }
        } catch (e: Exception) {
            // Also catches IOException from resolving canonical paths in the directory check,
            // since that check runs inside this try.
            val error =
                Error(id = null, detail = e.toString(), title = "Exception")
            val errorResponse = ErrorResponse(error)
            return DownloadResponse(errorResponse, null)
        }
    }
}
