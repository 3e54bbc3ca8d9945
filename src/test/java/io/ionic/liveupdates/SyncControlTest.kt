/*
 * Tests sync control while a request is held at the server. While one sync is held, further syncs
 * of the same app are refused as already in progress. Cancelling a sync held at its download
 * applies nothing, leaves the app CANCELED and lets a later sync run. The two latches let a test
 * wait until the server holds the request and then let it go.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.data.model.Source
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncControlTest : SyncTestBase() {
    /**
     * Counted down once the held request reaches the wrapper.
     */
    private val entered = CountDownLatch(1)
    /**
     * The held request waits on this until the test lets it go.
     */
    private val release = CountDownLatch(1)

    /** Starts a sync of all apps while the server holds its answer to paths ending with [suffix]. */
    private fun syncHeldAt(suffix: String): RecordingCallback {
        writeBuild("web", "s1", mapOf("index.html" to "one"))
        register(LiveUpdate("web", "production"))
        serveThrough { exchange ->
            if (exchange.requestURI.path.endsWith(suffix)) {
                entered.countDown()
                // This blocks one wrapper thread only; the cached pool keeps serving other
                // requests.
                release.await()
            }
            server.handle(exchange)
        }
        val callback = RecordingCallback()
        LiveUpdateManager.sync(context, callback)
        // Once this returns, the sync is surely running and held.
        assertTrue(entered.await(10, TimeUnit.SECONDS))
        return callback
    }

    @Test
    fun aSecondSyncOfASyncingAppIsSkipped() {
        // Held at the check, the first sync is still running during both calls below.
        val first = syncHeldAt("check-device")

        val second = syncAll()
        val single = RecordingCallback()
        LiveUpdateManager.sync(context, "web", single)
        pumpUntil { single.events.isNotEmpty() }
        release.countDown()
        // Lets the first sync go on, then waits for its own onSyncComplete.
        pumpUntil { RecordingCallback.COMPLETE in first.events }

        assertEquals(FailStep.CHECK, second.failure("web").failStep)
        assertEquals("Sync already in progress.", second.failure("web").message)
        assertEquals("Sync already in progress.", single.failure("web").message)
        assertEquals("s1", first.result("web").snapshot?.id)
        // The first sync recorded only its own result and COMPLETE.
        assertEquals(2, first.events.size)
    }

    @Test
    fun aCancelledSyncAppliesNothingAndALaterSyncRuns() {
        val callback = syncHeldAt("/download")

        // Cancelled while the zip download is held, so the held response reaches a cancelled sync.
        LiveUpdateManager.cancelSync("web")
        release.countDown()
        pumpUntil { RecordingCallback.COMPLETE in callback.events }

        assertEquals(FailStep.CANCEL, callback.failure("web").failStep)
        assertEquals("Sync canceled.", callback.failure("web").message)
        assertEquals(AppState.CANCELED, LiveUpdateManager.instances.getValue("web").appState)
        assertNull(LiveUpdateManager.getLatestAppDirectory(context, "web"))
        // The job is no longer listed once the cancelled sync has ended.
        assertFalse(LiveUpdateManager.syncJobs.containsKey("web"))
        // A new sync is not refused and downloads s1.
        assertEquals(Source.DOWNLOAD, syncAll().result("web").source)
    }
}
