/*
 * Bridges a Flutter method channel to the Android DownloadManager so the Dart side can fetch an
 * APK update in the background, poll its progress and open the system package installer for it.
 * The handler keeps no state between calls. The Long id returned by enqueueApkDownload is the only
 * link, and the caller passes it back to queryDownload and installDownloadedApk. Installing only
 * works once the download has reached the successful state, so the caller is expected to poll
 * first. The class also acts as a message-channel reply that forwards a key event's handled flag
 * to a callback.
 */
package app.downloader

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.util.Log
import com.example.help_micro_app.MainActivity
import io.flutter.embedding.engine.systemchannels.KeyEventChannel
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Locale
import java.util.regex.Pattern
import org.json.JSONException
import org.json.JSONObject

/**
 * The activity is typed as Any. onMethodCall casts it to MainActivity, while reply treats it as
 * another DownloadMethodHandler whose own activity is the key-event callback.
 */
class DownloadMethodHandler(val activity: Any) :
    MethodChannel.MethodCallHandler,
    BasicMessageChannel.Reply<Any> {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The cast runs before the method name is checked, so every call, including unknown ones,
        // needs a MainActivity here.
        val androidContext = activity as MainActivity

        when (call.method) {
            "enqueueApkDownload" -> {
                // A missing or whitespace-only argument becomes an empty string, so one isEmpty
                // check covers both cases.
                val url = call.argument<String>("url")?.trim().orEmpty()
                if (url.isEmpty()) {
                    result.error("validation_error", "url is required", "URL завантаження не вказано.")
                    return
                }

                // Uri.parse does little validation, so a value such as "example.com/app.apk"
                // parses without a scheme and is rejected by the check below.
                val uri = try { Uri.parse(url) } catch (error: Exception) { null }
                if (uri == null || uri.scheme.isNullOrBlank()) {
                    result.error("validation_error", "Invalid url", "Некоректне посилання для завантаження оновлення.")
                    return
                }

                val requestedName = call.argument<String>("fileName")?.trim().orEmpty()
                // Requests like "HM Update v2" are stored as "hm_update_v2.apk", and a blank name
                // falls back to the default.
                val outputFileName = sanitizeFileName(requestedName)
                // The file goes into the app's own external Downloads directory under the
                // sanitized name. The Request constructor itself accepts only http and https URIs.
                val request = DownloadManager.Request(uri)
                    .setMimeType("application/vnd.android.package-archive")
                    .setTitle("HM Mobile")
                    .setDescription("Завантаження оновлення")
                    .setAllowedOverMetered(true)
                    .setAllowedOverRoaming(true)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalFilesDir(
                        androidContext,
                        Environment.DIRECTORY_DOWNLOADS,
                        outputFileName,
                    )

                // Entries with a blank key or a null or blank value are skipped. Other values go
                // through toString, so a number 5 is sent as "5".
                val headers = call.argument<Map<String, Any?>>("headers").orEmpty()
                headers.forEach { (key, value) ->
                    val headerKey = key.trim()
                    val headerValue = value?.toString()?.trim().orEmpty()
                    if (headerKey.isNotEmpty() && headerValue.isNotEmpty()) {
                        request.addRequestHeader(headerKey, headerValue)
                    }
                }

                try {
                    val manager = androidContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    // enqueue returns the id the caller must keep for the later query and install
                    // calls.
                    val downloadId = manager.enqueue(request)
                    result.success(downloadId)
                } catch (error: Exception) {
                    result.error(
                        "enqueue_error",
                        error.message ?: "Failed to enqueue download",
                        "Не вдалося запустити фонове завантаження оновлення.",
                    )
                }
            }

            "queryDownload" -> {
                val downloadId = MainActivity.readDownloadId(call)
                // Non-positive ids are treated as missing, since DownloadManager ids are positive.
                if (downloadId <= 0L) {
                    result.error("validation_error", "downloadId is required", "Некоректний ідентифікатор завантаження.")
                    return
                }

                val manager = androidContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val query = DownloadManager.Query().setFilterById(downloadId)
                // use is inline, so the early return below leaves onMethodCall and still closes
                // the cursor.
                manager.query(query).use { cursor ->
                    if (!cursor.moveToFirst()) {
                        // This map has the same keys as the found case, with totalBytes -1 marking
                        // an unknown size, so the caller can parse both replies alike.
                        result.success(
                            mapOf(
                                "downloadId" to downloadId,
                                "status" to "not_found",
                                "bytesDownloaded" to 0,
                                "totalBytes" to -1,
                                "reason" to null,
                                "localUri" to null,
                            )
                        )
                        return
                    }

                    val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    // The meaning of the reason code depends on status: it is an error code for
                    // failed downloads and a pause cause for paused ones. It is passed on raw.
                    val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                    val bytesDownloaded =
                        cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val totalBytes =
                        cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    // The content URI from getUriForDownloadedFile exists only after success.
                    // Until then the raw local URI column is used, and it may also be null.
                    val uri = manager.getUriForDownloadedFile(downloadId)?.toString()
                        ?: cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))

                    val mappedStatus = when (status) {
                        DownloadManager.STATUS_PENDING -> "pending"
                        DownloadManager.STATUS_RUNNING -> "running"
                        DownloadManager.STATUS_PAUSED -> "paused"
                        DownloadManager.STATUS_SUCCESSFUL -> "successful"
                        DownloadManager.STATUS_FAILED -> "failed"
                        else -> "unknown"
                    }

                    result.success(
                        mapOf(
                            "downloadId" to downloadId,
                            "status" to mappedStatus,
                            "bytesDownloaded" to bytesDownloaded,
                            "totalBytes" to totalBytes,
                            "reason" to reason,
                            "localUri" to uri,
                        )
                    )
                }
            }

            "installDownloadedApk" -> {
                val downloadId = MainActivity.readDownloadId(call)
                if (downloadId <= 0L) {
                    result.error("validation_error", "downloadId is required", "Некоректний ідентифікатор завантаження.")
                    return
                }

                val manager = androidContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // This stays null until the download has succeeded, which is why the not_ready
                // error asks the caller to keep polling queryDownload.
                val apkUri = manager.getUriForDownloadedFile(downloadId)

                if (apkUri == null) {
                    result.error("not_ready", "Downloaded file is not available yet", "Файл оновлення ще недоступний.")
                    return
                }

                try {
                    // The read grant lets the installer open the content URI that DownloadManager
                    // owns.
                    val installIntent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(apkUri, "application/vnd.android.package-archive")
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    androidContext.startActivity(installIntent)
                    result.success(true)
                } catch (error: SecurityException) {
                    // When installing from unknown sources is not allowed, the settings page for
                    // this package is opened. An error is still returned so the caller can retry
                    // after the user grants it.
                    val settingsIntent = Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${androidContext.packageName}")
                    ).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    androidContext.startActivity(settingsIntent)
                    result.error(
                        "install_permission",
                        error.message ?: "Unknown sources permission required",
                        "Дозвольте встановлення з цього джерела і повторіть."
                    )
                } catch (error: Exception) {
                    result.error(
                        "install_error",
                        error.message ?: "Failed to open package installer",
                        "Не вдалося відкрити вікно встановлення APK."
                    )
                }
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Receives the framework's reply to a key event and reports whether it was handled.
     */
    override fun reply(reply: Any?) {
        // The value stays false for a null or malformed reply, so the callback is still told the
        // outcome.
        var isHandled = false
        if (reply != null) {
            try {
                val replyMap = reply as JSONObject
                // getBoolean throws JSONException when "handled" is missing or not a boolean. That
                // case is logged and treated as not handled.
                isHandled = replyMap.getBoolean("handled")
            } catch (exception: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $exception")
            }
        }
        // The wrapped handler holds the callback that receives the outcome.
        ((activity as DownloadMethodHandler).activity as KeyEventChannel.EventResponseHandler).onFrameworkResponse(isHandled)
    }

    /**
     * The raw value arrives already trimmed. Lowercasing runs after the replacement, so a name
     * like "Build.APK" becomes "build.apk" and keeps its extension instead of gaining a second
     * one.
     */
    private fun sanitizeFileName(rawValue: String): String {
        val fallback = "hm_mobile_update.apk"
        if (rawValue.isBlank()) return fallback

        // Each character outside the allowed set is replaced on its own, so "/" and "é" each
        // become "_". Path separators therefore cannot move the file out of the Downloads
        // directory.
        val safeName = Pattern.compile("[^A-Za-z0-9._-]")
            .matcher(rawValue)
            .replaceAll("_")
            .lowercase(Locale.ROOT)

        if (safeName.isBlank()) return fallback
        return if (safeName.endsWith(".apk")) safeName else "$safeName.apk"
    }
}
