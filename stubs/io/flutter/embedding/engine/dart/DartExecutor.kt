// Stand-in for the Flutter embedding's DartExecutor; the real engine can't run here.
// send() plays the Dart side: it delivers a method call to the handler registered for its channel.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    val binaryMessenger: BinaryMessenger get() = this

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        handlers[channel] = handler
    }

    /**
     * Unlike the real executor, it passes the call straight to the handler on this thread, without
     * encoding.
     */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) =
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
}
