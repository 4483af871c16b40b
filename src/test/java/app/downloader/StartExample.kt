package app.downloader

import android.app.DownloadManager
import com.example.help_micro_app.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start (see README): launches MainActivity and, as the Dart side would, updates from each URL in -Durls. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Without -Durls, getProperty gives null and this throws; entries are split on commas
        // without trimming.
        val downloadIds = System.getProperty("urls").split(',').map { url ->
            activity.send("enqueueApkDownload", "url" to url, "fileName" to System.getProperty("fileName"))
                .also { println("enqueueApkDownload $url -> $it") }
        }
        // Android's download service marks each download successful when it finishes.
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // Error replies are strings, so only enqueued ids are marked successful.
        downloadIds.filterIsInstance<Long>().forEach { shadowOf(manager.getRequest(it)).setStatus(DownloadManager.STATUS_SUCCESSFUL) }
        // Every reply is queried, so a failed enqueue's error also shows in the output.
        downloadIds.forEach { downloadId ->
            println("queryDownload $downloadId -> ${activity.send("queryDownload", "downloadId" to downloadId)}")
            println("installDownloadedApk $downloadId -> ${activity.send("installDownloadedApk", "downloadId" to downloadId)}")
            // Null when no installer was started.
            println("installer started: ${shadowOf(activity).nextStartedActivity}")
        }
    }
}
