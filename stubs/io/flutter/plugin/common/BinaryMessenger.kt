// Stand-in for the Flutter embedding's BinaryMessenger; the real engine can't run here.
// Without a codec, it keeps each channel's method call handler itself.
package io.flutter.plugin.common

interface BinaryMessenger {
    /**
     * The real method takes a byte-level BinaryMessageHandler, not a MethodCallHandler.
     */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler)
}
