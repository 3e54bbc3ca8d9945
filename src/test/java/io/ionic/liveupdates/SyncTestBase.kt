/*
 * Shared test setup. Each test writes snapshot builds into a temporary folder served by a
 * StubUpdateServer, and Client.customUrl is pointed at it. Syncs run through the real
 * LiveUpdateManager, and callbacks are captured in a RecordingCallback. The main looper is paused,
 * so callbacks launched on mainScope run only while pumpUntil idles it. serveThrough puts a second
 * HTTP server in front of the stub, so a test can hold, alter or refuse answers.
 */
package io.ionic.liveupdates

import android.content.Context
import android.os.Looper
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.SyncResult
import io.ionic.liveupdates.network.Client
import io.ionic.liveupdates.network.SyncCallback
import io.ionic.liveupdates.stubs.StubUpdateServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Records what a sync tells its callback, in order; onSyncComplete is recorded as COMPLETE. */
class RecordingCallback : SyncCallback {
    /**
     * Results and COMPLETE in call order; progress values are kept apart.
     */
    val events = mutableListOf<Any>()
    val progress = mutableListOf<Double>()
    override fun onAppComplete(syncResult: SyncResult) { events += syncResult }
    override fun onAppComplete(failResult: FailResult) { events += failResult }
    override fun onSyncComplete() { events += COMPLETE }
    override fun onProgress(appId: String, progress: Double) { this.progress += progress }
    /**
     * single throws unless exactly one failure, or below exactly one result, was recorded for the
     * app.
     */
    fun failure(appId: String) = events.filterIsInstance<FailResult>().single { it.liveUpdate.appId == appId }
    fun result(appId: String) = events.filterIsInstance<SyncResult>().single { it.liveUpdate.appId == appId }

    companion object {
        const val COMPLETE = "onSyncComplete"
    }
}

/** Syncs as an app does, against the stub server on a builds folder that each test writes. */
@RunWith(RobolectricTestRunner::class)
abstract class SyncTestBase {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Root of the builds the stub serves, laid out as <appId>/<channel>/<snapshotId>/<href>.
     */
    lateinit var builds: File
    lateinit var server: StubUpdateServer
    private var wrapper: HttpServer? = null
    val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        builds = folder.newFolder("builds")
        server = StubUpdateServer(builds)
        // Every test starts out pointed at the stub; serveThrough may repoint it.
        Client.customUrl = server.start()
        // LiveUpdateManager is a singleton, so apps registered by an earlier test are dropped
        // here.
        LiveUpdateManager.instances.clear()
    }

    @After
    fun stopServer() {
        // shutdownNow interrupts any handler thread that is still blocked, such as one waiting on
        // a latch.
        wrapper?.stop(0)
        (wrapper?.executor as? ExecutorService)?.shutdownNow()
        server.stop()
    }

    /** Puts [handler] in front of the stub server, e.g. to hold or change an answer. */
    fun serveThrough(handler: HttpHandler) {
        // Port 0 takes any free port. Requests reach the stub only if the handler passes them on.
        wrapper = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/", handler)
            executor = Executors.newCachedThreadPool()
            start()
        }
        // From here on, syncs reach the wrapper instead of the stub.
        Client.customUrl = "http://127.0.0.1:${wrapper!!.address.port}"
    }

    /**
     * Each entry becomes one file with its parent folders. For example, web, s1 and js/app.js give
     * builds/web/production/s1/js/app.js.
     */
    fun writeBuild(appId: String, snapshotId: String, files: Map<String, String>, channel: String = "production") {
        files.forEach { (href, text) ->
            File(builds, "$appId/$channel/$snapshotId/$href").apply { parentFile.mkdirs() }.writeText(text)
        }
    }

    fun register(vararg apps: LiveUpdate) = apps.forEach { LiveUpdateManager.register(it) }

    /** Syncs all registered apps and pumps the main looper until onSyncComplete. */
    fun syncAll(): RecordingCallback {
        val callback = RecordingCallback()
        LiveUpdateManager.sync(context, callback)
        pumpUntil { RecordingCallback.COMPLETE in callback.events }
        return callback
    }

    fun latestFiles(appId: String): Map<String, String> {
        // Empty when the app has no applied snapshot. Keys are /-separated paths relative to the
        // snapshot folder.
        val dir = LiveUpdateManager.getLatestAppDirectory(context, appId) ?: return emptyMap()
        return dir.walk().filter { it.isFile }.associate { it.relativeTo(dir).invariantSeparatorsPath to it.readText() }
    }

    /** Callbacks run on the paused main looper: idle it until [done], for 20 s at most. */
    fun pumpUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            // check throws IllegalStateException with this message once the deadline passes.
            check(System.currentTimeMillis() < deadline) { "timed out waiting for the sync" }
            // idle runs whatever is queued on the main looper so far, and the sleep gives the IO
            // threads time to post more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}
