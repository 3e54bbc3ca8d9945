/*
 * Tests full-zip syncs. A sync of all apps downloads each app's snapshot, and a repeat sync
 * reports the cached one. A single-app sync leaves other registered apps untouched. Failures at
 * the check and unpack steps are reported per app, with the app left FAILED and nothing applied.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.data.model.Source
import io.ionic.liveupdates.network.Client
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LiveUpdateManagerTest : SyncTestBase() {
    @Test
    fun syncAllDownloadsEachAppThenReportsCache() {
        writeBuild("app-a", "s1", mapOf("index.html" to "A1"))
        writeBuild("app-b", "s1", mapOf("index.html" to "B1", "js/app.js" to "b();"))
        // Neither app uses differentials, so each snapshot arrives as one zip.
        register(LiveUpdate("app-a", "production"), LiveUpdate("app-b", "production"))

        val first = syncAll()
        assertEquals(Source.DOWNLOAD, first.result("app-a").source)
        assertEquals(Source.DOWNLOAD, first.result("app-b").source)
        assertTrue(first.result("app-b").activeApplicationPathChanged)
        assertEquals(RecordingCallback.COMPLETE, first.events.last())
        // Three events: one result per app, then COMPLETE.
        assertEquals(3, first.events.size)
        // minus drops the manifest, which is not one of the served web files.
        assertEquals(mapOf("index.html" to "B1", "js/app.js" to "b();"), latestFiles("app-b").minus("live-update-manifest.json"))
        assertEquals(AppState.UPDATED, LiveUpdateManager.instances.getValue("app-a").appState)

        // Nothing is newer on the server, so the same snapshots come back from CACHE.
        val second = syncAll()
        assertEquals(Source.CACHE, second.result("app-a").source)
        assertEquals("s1", second.result("app-b").snapshot?.id)
    }

    @Test
    fun syncOneApp() {
        writeBuild("app-a", "s1", mapOf("index.html" to "A1"))
        // Two snapshots on the channel, and the sync must end on the newest, s2.
        writeBuild("app-a", "s2", mapOf("index.html" to "A2"))
        register(LiveUpdate("app-a", "production"), LiveUpdate("app-b", "production"))
        val callback = RecordingCallback()

        LiveUpdateManager.sync(context, "app-a", callback)
        pumpUntil { callback.events.isNotEmpty() }

        assertEquals("s2", callback.result("app-a").snapshot?.id)
        assertEquals("2", callback.result("app-a").snapshot?.buildId)
        assertEquals("A2", latestFiles("app-a")["index.html"])
        // app-b was registered but never synced.
        assertNull(LiveUpdateManager.getLatestAppDirectory(context, "app-b"))
    }

    @Test
    fun failuresAreReportedAtTheirStep() {
        writeBuild("app-a", "s1", mapOf("index.html" to "A1"))
        register(LiveUpdate("missing", "production"), LiveUpdate("app-a", "production"))
        // A zip that is not one
        serveThrough { exchange ->
            if (exchange.requestURI.path.endsWith("/download")) {
                // Five bytes that are not a zip: the download succeeds and the unzip fails.
                exchange.sendResponseHeaders(200, 5)
                exchange.responseBody.use { it.write("oops!".toByteArray()) }
            } else {
                server.handle(exchange)
            }
        }

        val callback = syncAll()
        // missing has no builds on the server, so its check fails.
        assertEquals(FailStep.CHECK, callback.failure("missing").failStep)
        assertEquals("App missing not found", callback.failure("missing").message)
        assertEquals(FailStep.UNPACK, callback.failure("app-a").failStep)
        assertEquals(AppState.FAILED, LiveUpdateManager.instances.getValue("app-a").appState)
        // The failed unzip left no snapshot to point at.
        assertNull(LiveUpdateManager.getLatestAppDirectory(context, "app-a"))

        // The server gone
        Client.customUrl = "http://127.0.0.1:1"
        // Only app-a is synced this time.
        LiveUpdateManager.instances.remove("missing")
        assertEquals(FailStep.CHECK, syncAll().failure("app-a").failStep)
    }
}
