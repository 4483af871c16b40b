package app.downloader

import android.app.DownloadManager
import android.content.Intent
import com.example.help_micro_app.MainActivity
import io.flutter.embedding.engine.systemchannels.KeyEventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sends a call on "app.downloader" as the Dart side would; gives the value, "error:code" or "notImplemented". */
fun MainActivity.send(method: String, vararg arguments: Pair<String, Any?>): Any? {
    // Read right after send returns, so this works only while the handler answers on the same
    // thread; a later answer would leave null.
    var reply: Any? = null
    flutterEngine!!.dartExecutor.send(MainActivity.CHANNEL, MethodCall(method, mapOf(*arguments)), object : MethodChannel.Result {
        override fun success(result: Any?) { reply = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error:$errorCode" }
        override fun notImplemented() { reply = "notImplemented" }
    })
    return reply
}

@RunWith(RobolectricTestRunner::class)
class DownloadMethodHandlerTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))

    /** Enqueues a download past Robolectric's id 0, which the app rejects, and gives its id. */
    private fun enqueue(vararg arguments: Pair<String, Any?>): Long {
        activity.send("enqueueApkDownload", "url" to "https://example.com/skipped.apk")
        return activity.send("enqueueApkDownload", "url" to "https://example.com/app.apk", *arguments) as Long
    }

    private fun setStatus(downloadId: Long, status: Int) = shadowOf(manager.getRequest(downloadId)).setStatus(status)

    @Test
    fun startRegistersTheHandlerOnTheChannel() {
        // queryDownload without an id gives validation_error rather than notImplemented, which
        // shows the handler is registered; an unknown method gives notImplemented.
        assertEquals("error:validation_error", activity.send("queryDownload"))
        assertEquals("notImplemented", activity.send("checkForUpdates"))
    }

    @Test
    fun enqueueApkDownloadPassesNameAndHeadersOn() {
        // The name is lowercased with the space turned into "_" ("My Update.APK" becomes
        // "my_update.apk"); header values are trimmed, and a blank key or empty value is dropped.
        val request = shadowOf(manager.getRequest(enqueue("fileName" to "My Update.APK", "headers" to mapOf("Token" to " t ", " " to "x", "Empty" to ""))))
        assertEquals("my_update.apk", request.destination.lastPathSegment)
        assertEquals("Token=t", request.requestHeaders.joinToString { "${it.first}=${it.second}" })
        // A name without ".apk" gets it appended; a blank name falls back to
        // "hm_mobile_update.apk".
        val names = listOf("release", " ").map { shadowOf(manager.getRequest(enqueue("fileName" to it))).destination.lastPathSegment }
        assertEquals(listOf("release.apk", "hm_mobile_update.apk"), names)
    }

    @Test
    fun queryDownloadMapsTheStatus() {
        val downloadId = enqueue()
        setStatus(downloadId, DownloadManager.STATUS_RUNNING)
        // Sent as Int here and as Long below, since Dart sends either and both must be read.
        assertEquals("running", (activity.send("queryDownload", "downloadId" to downloadId.toInt()) as Map<*, *>)["status"])
        setStatus(downloadId, DownloadManager.STATUS_SUCCESSFUL)
        val reply = activity.send("queryDownload", "downloadId" to downloadId) as Map<*, *>
        assertEquals("successful", reply["status"])
        assertEquals("content", (reply["localUri"] as String).substringBefore(':'))
        // An unknown id answers status "not_found" rather than an error.
        assertEquals("not_found", (activity.send("queryDownload", "downloadId" to 99) as Map<*, *>)["status"])
    }

    @Test
    fun installDownloadedApkStartsTheInstallerOnceDownloaded() {
        val downloadId = enqueue()
        assertEquals("error:not_ready", activity.send("installDownloadedApk", "downloadId" to downloadId))
        setStatus(downloadId, DownloadManager.STATUS_SUCCESSFUL)
        assertEquals(true, activity.send("installDownloadedApk", "downloadId" to downloadId))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", intent.action to intent.type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
        // Makes Robolectric's startActivity throw when no activity matches the intent, which the
        // handler answers as install_error.
        shadowOf(activity.application).checkActivities(true)
        assertEquals("error:install_error", activity.send("installDownloadedApk", "downloadId" to downloadId))
    }

    @Test
    fun invalidArgumentsAnswerValidationError() {
        // Blank URL, URL without a scheme, id 0 and a missing id.
        val replies = listOf(
            activity.send("enqueueApkDownload", "url" to "  "),
            activity.send("enqueueApkDownload", "url" to "example.com/app.apk"),
            activity.send("queryDownload", "downloadId" to 0),
            activity.send("installDownloadedApk"),
        )
        assertEquals(List(4) { "error:validation_error" }, replies)
    }

    @Test
    fun keyEventReplyReportsHandled() {
        val outcomes = mutableListOf<Boolean>()
        val handler = DownloadMethodHandler(DownloadMethodHandler(KeyEventChannel.EventResponseHandler { outcomes += it }))
        // Only a "handled" of true counts; null or a missing key counts as not handled.
        listOf(JSONObject("{\"handled\":true}"), JSONObject("{\"handled\":false}"), null, JSONObject("{}")).forEach(handler::reply)
        assertEquals(listOf(true, false, false, false), outcomes)
    }
}
