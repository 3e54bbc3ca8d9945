/*
 * Tests differential syncs against the stub server. A first sync downloads every file. Later syncs
 * fetch only the files whose content differs from the previous snapshot or from the bundled
 * assets. A snapshot whose files no longer match its manifest is refused and deleted. Failures at
 * the manifest, at a file or at the copy of an unchanged file leave the applied snapshot
 * untouched. fetchedFiles reads the server's request log to show exactly which web files went over
 * the wire.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.data.model.Source
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DifferentialUpdateTest : SyncTestBase() {
    /**
     * One file at the root and one in a subfolder, so paths that contain / are covered too.
     */
    private val web = mapOf("index.html" to "<h1>one</h1>", "js/app.js" to "one();")

    /** The web files the server was asked for, manifest left out. */
    private fun fetchedFiles() = server.requests
        .filter { "/files/" in it && "live-update-manifest.json" !in it }
        .map { it.substringAfter("/files/").substringBefore("?") }
        .sorted()

    @Test
    fun fullDownloadWhenNothingToDiff() {
        writeBuild("web", "s1", web)
        register(LiveUpdate("web", "production", usesDifferentials = true))

        val callback = syncAll()

        assertEquals(Source.DOWNLOAD, callback.result("web").source)
        // With no earlier snapshot and no bundled assets, both files have to be fetched.
        assertEquals(listOf("index.html", "js/app.js"), fetchedFiles())
        assertEquals(web, latestFiles("web").minus("live-update-manifest.json"))
        // Two files report 1/2 and then 2/2. They are sorted so the test does not depend on which
        // progress call ran first.
        assertEquals(listOf(0.5, 1.0), callback.progress.sorted())
    }

    @Test
    fun fromPreviousLiveUpdateOnlyChangedFilesAreFetched() {
        writeBuild("web", "s1", web)
        register(LiveUpdate("web", "production", usesDifferentials = true))
        syncAll()
        writeBuild("web", "s2", web + ("js/app.js" to "two();"))
        // Forgets the first sync's requests, so fetchedFiles shows only the second sync's.
        server.requests.clear()

        val callback = syncAll()

        assertEquals("s2", callback.result("web").snapshot?.id)
        // index.html is unchanged, so only js/app.js is fetched. That one file reports progress
        // 1/1 = 1.0.
        assertEquals(listOf("js/app.js"), fetchedFiles())
        assertEquals(web + ("js/app.js" to "two();"), latestFiles("web").minus("live-update-manifest.json"))
        assertEquals(listOf(1.0), callback.progress)
    }

    @Test
    fun fromBundledAssetsOnlyChangedFilesAreFetched() {
        val bundled = File("src/test/assets/public")
        // The server's index.html equals the bundled copy while app.js differs. So only app.js is
        // fetched, and index.html comes from the assets.
        writeBuild("web", "s1", mapOf("index.html" to File(bundled, "index.html").readText(), "app.js" to "changed();"))
        register(LiveUpdate("web", "production", usesDifferentials = true, assetPath = "public"))

        val callback = syncAll()

        assertEquals(Source.DOWNLOAD, callback.result("web").source)
        assertEquals(listOf("app.js"), fetchedFiles())
        assertEquals(File(bundled, "index.html").readText(), latestFiles("web")["index.html"])
    }

    @Test
    fun aSnapshotThatDoesNotMatchItsManifestIsNotApplied() {
        writeBuild("web", "s1", web)
        register(LiveUpdate("web", "production", usesDifferentials = true))
        // The file changes on the server after its manifest went out.
        serveThrough { exchange ->
            if (exchange.requestURI.path.endsWith("/js/app.js")) File(builds, "web/production/s1/js/app.js").writeText("tampered();")
            // The stub then serves the altered file, whose hash no longer matches the manifest
            // already sent.
            server.handle(exchange)
        }

        val callback = syncAll()

        assertEquals(FailStep.VERIFY, callback.failure("web").failStep)
        assertEquals(AppState.FAILED, LiveUpdateManager.instances.getValue("web").appState)
        // Nothing is applied, and the rejected folder web/s1 is deleted as well.
        assertNull(LiveUpdateManager.getLatestAppDirectory(context, "web"))
        assertFalse(File(LiveUpdateManager.getLiveUpdatesDirectory(context), "web/s1").exists())
    }

    @Test
    fun differentialFailuresKeepTheLatestDirectory() {
        writeBuild("web", "s1", web)
        register(LiveUpdate("web", "production", usesDifferentials = true))
        syncAll()
        // The first snapshot, whose folder must stay the latest through all three failures.
        val s1 = LiveUpdateManager.getLatestAppDirectory(context, "web")!!
        writeBuild("web", "s2", web + ("js/app.js" to "two();"))
        // refuse is the path suffix the wrapper answers with 500, and refused counts those
        // answers.
        var refuse = "live-update-manifest.json"
        var refused = 0
        serveThrough { exchange ->
            if (exchange.requestURI.path.endsWith(refuse)) {
                refused++
                exchange.sendResponseHeaders(500, -1)
                exchange.close()
            } else {
                server.handle(exchange)
            }
        }

        // The server refuses the manifest.
        val manifestRefused = syncAll().failure("web")
        assertEquals(FailStep.DOWNLOAD, manifestRefused.failStep)
        assertTrue(manifestRefused.message.endsWith("File download failed."))
        // A file still fails after its four tries.
        refuse = "app.js"
        refused = 0
        // The message counts the files that failed; only app.js changed, so the count is one.
        assertEquals("1 file(s) were unable to be downloaded. File download failed.", syncAll().failure("web").message)
        // Each try at app.js is one refused request.
        assertEquals(4, refused)
        // An unchanged file can't be copied from the previous snapshot.
        refuse = "nothing"
        File(s1, "index.html").delete()
        val copyFailed = syncAll().failure("web")
        assertEquals(FailStep.COPY, copyFailed.failStep)
        assertEquals(AppState.FAILED, LiveUpdateManager.instances.getValue("web").appState)
        // Failures never reach the preferences write, so s1 stays the latest.
        assertEquals(s1, LiveUpdateManager.getLatestAppDirectory(context, "web"))
    }
}
