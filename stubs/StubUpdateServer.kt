/*
 * Stand-in for the live-update server, which can't be had here: a small HTTP server for the tests
 * and the example, not part of the library. It serves a folder of web builds laid out as
 * <builds>/<appId>/<channel>/<snapshotId>/<web files>; the snapshot whose folder name sorts last
 * is the one the channel serves, and its build id is its place in that order (1 for the first).
 * It listens on 127.0.0.1 only.
 *
 * POST /apps/<appId>/channels/check-device            the check: newer snapshot, or available false
 * GET  /apps/<appId>/snapshots/<snapshotId>/download  the snapshot as a zip, manifest included
 * GET  /apps/<appId>/snapshots/<snapshotId>/files/<href>?token=...
 *                                                     live-update-manifest.json, or one file
 * File requests must carry back the token of the manifest URL that the check answered with, as
 * signed download URLs do.
 */
package io.ionic.liveupdates.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import io.ionic.liveupdates.data.model.Manifest
import io.ionic.liveupdates.data.model.PayloadFile
import io.ionic.liveupdates.data.model.network.request.CheckRequest
import io.ionic.liveupdates.data.model.network.response.Error
import io.ionic.liveupdates.data.model.network.response.ErrorResponse
import io.ionic.liveupdates.data.model.network.response.SuccessResponse
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Collections
import java.util.UUID
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class StubUpdateServer(private val buildsDir: File) : HttpHandler {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val token = UUID.randomUUID().toString()
    private val executor = Executors.newCachedThreadPool()
    private var server: HttpServer? = null

    /** Each request as "METHOD path?query", in the order they came. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** Listens on 127.0.0.1 at [port] (0: a free one) and returns the base URL. */
    fun start(port: Int = 0): String {
        val httpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        httpServer.createContext("/", this)
        httpServer.executor = executor
        httpServer.start()
        server = httpServer
        return "http://127.0.0.1:${httpServer.address.port}"
    }

    fun stop() {
        server?.stop(0)
        executor.shutdownNow()
    }

    override fun handle(exchange: HttpExchange) {
        exchange.use {
            requests += "${exchange.requestMethod} ${exchange.requestURI}"
            val base = "http://127.0.0.1:${exchange.localAddress.port}"
            val parts = exchange.requestURI.path.trim('/').split('/')
            try {
                when {
                    parts.size == 4 && parts[0] == "apps" && parts[2] == "channels" && parts[3] == "check-device" ->
                        check(exchange, parts[1], base)
                    parts.size == 5 && parts[0] == "apps" && parts[2] == "snapshots" && parts[4] == "download" ->
                        send(exchange, 200, zip(snapshotDir(parts[1], parts[3])))
                    parts.size >= 6 && parts[0] == "apps" && parts[2] == "snapshots" && parts[4] == "files" ->
                        file(exchange, snapshotDir(parts[1], parts[3]), parts.drop(5).joinToString("/"))
                    else -> throw NotFound("No such resource: ${exchange.requestURI.path}")
                }
            } catch (e: NotFound) {
                sendError(exchange, 404, "Not found", e.message!!)
            }
        }
    }

    private fun check(exchange: HttpExchange, appId: String, base: String) {
        val request = json.decodeFromString<CheckRequest>(exchange.requestBody.readBytes().decodeToString())
        val appDir = child(buildsDir, appId) ?: throw NotFound("App $appId not found")
        val channelDir = child(appDir, request.channel_name)
            ?: throw NotFound("Channel ${request.channel_name} of app $appId not found")
        val snapshots = channelDir.listFiles { file -> file.isDirectory }.orEmpty().sortedBy { it.name }
        val newest = snapshots.lastOrNull()
        val answer = if (newest == null || newest.name == request.snapshot_id) {
            SuccessResponse(available = false)
        } else {
            val snapshotUrl = "$base/apps/$appId/snapshots/${newest.name}"
            SuccessResponse(
                available = true,
                snapshot_id = newest.name,
                build_id = snapshots.size.toString(),
                url = if (request.differential) "$snapshotUrl/files/$MANIFEST?token=$token" else "$snapshotUrl/download",
                differential = request.differential
            )
        }
        send(exchange, 200, json.encodeToString(answer).toByteArray())
    }

    private fun file(exchange: HttpExchange, snapshotDir: File, href: String) {
        if (exchange.requestURI.rawQuery != "token=$token") {
            return sendError(exchange, 403, "Forbidden", "Missing or wrong token for $href")
        }
        if (href == MANIFEST) {
            return send(exchange, 200, json.encodeToString(manifest(snapshotDir)).toByteArray())
        }
        val file = File(snapshotDir, href)
        if (!file.isFile || !file.canonicalPath.startsWith(snapshotDir.canonicalPath + File.separator)) {
            throw NotFound("File $href not found")
        }
        send(exchange, 200, file.readBytes())
    }

    /** The snapshot's folder in whichever channel of the app holds it. */
    private fun snapshotDir(appId: String, snapshotId: String): File {
        val appDir = child(buildsDir, appId) ?: throw NotFound("App $appId not found")
        return appDir.listFiles().orEmpty().firstNotNullOfOrNull { child(it, snapshotId) }
            ?: throw NotFound("Snapshot $snapshotId of app $appId not found")
    }

    private fun child(dir: File, name: String): File? =
        File(dir, name).takeIf { name.isNotEmpty() && name != "." && name != ".." && it.isDirectory }

    private fun webFiles(snapshotDir: File): List<Pair<String, File>> =
        snapshotDir.walk().filter { it.isFile }
            .map { it.relativeTo(snapshotDir).invariantSeparatorsPath to it }
            .filter { it.first != MANIFEST }
            .sortedBy { it.first }
            .toList()

    private fun manifest(snapshotDir: File) = Manifest(webFiles(snapshotDir).map { (href, file) ->
        val bytes = file.readBytes()
        PayloadFile(href, bytes.size.toLong(), MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
    })

    private fun zip(snapshotDir: File): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            for ((href, file) in webFiles(snapshotDir)) {
                zip.putNextEntry(ZipEntry(href))
                zip.write(file.readBytes())
            }
            zip.putNextEntry(ZipEntry(MANIFEST))
            zip.write(json.encodeToString(manifest(snapshotDir)).toByteArray())
        }
        return bytes.toByteArray()
    }

    private fun sendError(exchange: HttpExchange, status: Int, title: String, detail: String) =
        send(exchange, status, json.encodeToString(ErrorResponse(Error(status.toString(), detail, title))).toByteArray())

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private class NotFound(message: String) : Exception(message)

    private companion object {
        const val MANIFEST = "live-update-manifest.json"
    }
}
