package com.example.help_micro_app

import app.downloader.DownloadMethodHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Dart must open its MethodChannel under this same name; calls on any other channel never
        // reach DownloadMethodHandler.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler(DownloadMethodHandler(this))
    }

    companion object {
        const val CHANNEL = "app.downloader"

        /** The call's "downloadId" (Dart sends Int or Long), or -1 when it is missing or not a number. */
        fun readDownloadId(call: MethodCall): Long =
            (call.argument<Any>("downloadId") as? Number)?.toLong() ?: -1L
    }
}
