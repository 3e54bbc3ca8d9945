/*
 * Points Client.customUrl at a freshly started stub server, registers each app named in the apps
 * property, syncs them all while printing every callback, then prints each registered app's latest
 * directory with its files and the requests the server received. The sync callbacks arrive through
 * the main looper, so the example pumps that looper itself until onSyncComplete sets a flag.
 */
package io.ionic.liveupdates.example

import android.os.Looper
import io.ionic.liveupdates.LiveUpdate
import io.ionic.liveupdates.LiveUpdateManager
import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.SyncResult
import io.ionic.liveupdates.network.Client
import io.ionic.liveupdates.network.SyncCallback
import io.ionic.liveupdates.stubs.StubUpdateServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's example, not a test: it does an app's part under Robolectric and prints what the
 * library tells it. The default test run leaves it out. Properties:
 * builds: the stub server's builds folder (default src/test/example-builds);
 * apps: id:channel:zip|differential[:assets folder], comma-separated.
 */
@RunWith(RobolectricTestRunner::class)
class LiveUpdateExample {
    @Test
    fun run() {
        val server = StubUpdateServer(File(System.getProperty("builds", "src/test/example-builds")))
        Client.customUrl = server.start()
        val context = RuntimeEnvironment.getApplication()
        val apps = System.getProperty("apps", "hello:production:zip,bundled:production:differential:public,unknown:production:zip")
        for (app in apps.split(",")) {
            // Destructuring needs at least three fields, or component3 throws. Any kind other than
            // "differential" counts as zip. An optional fourth field is the assets folder, and
            // getOrNull gives null when it is absent. For example,
            // "bundled:production:differential:public" registers bundled on production,
            // differential, with assets folder public, while "hello:production:zip" gives false
            // and null.
            val (id, channel, kind) = app.split(":")
            LiveUpdateManager.register(LiveUpdate(id, channel, kind == "differential", app.split(":").getOrNull(3)))
        }

        var done = false
        LiveUpdateManager.sync(context, object : SyncCallback {
            override fun onAppComplete(syncResult: SyncResult) =
                println("${syncResult.liveUpdate.appId}: snapshot ${syncResult.snapshot?.id} from ${syncResult.source}")

            override fun onAppComplete(failResult: FailResult) =
                println("${failResult.liveUpdate.appId}: failed at ${failResult.failStep}: ${failResult.message}")

            override fun onProgress(appId: String, progress: Double) = println("$appId: progress $progress")

            override fun onSyncComplete() {
                done = true
            }
        })
        // Under Robolectric, idle() runs whatever has been posted to the main looper, including
        // the sync callbacks. The 5 ms sleep lets background work move on between passes, and the
        // loop keeps going until onSyncComplete has run.
        while (!done) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }

        for (appId in LiveUpdateManager.instances.keys.sorted()) {
            val dir = LiveUpdateManager.getLatestAppDirectory(context, appId)
            // The paths are relative to the app's directory, use forward slashes and are sorted. A
            // null directory prints as null.
            val files = dir?.walk()?.filter { it.isFile }?.map { it.relativeTo(dir).invariantSeparatorsPath }?.sorted()?.toList()
            println("$appId: latest directory ${dir?.name} holds $files")
        }
        println("server requests: ${server.requests}")
        server.stop()
    }
}
