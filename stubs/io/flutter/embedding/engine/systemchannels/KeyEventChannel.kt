// Stand-in for the Flutter embedding's KeyEventChannel; the real engine can't run here.
package io.flutter.embedding.engine.systemchannels

/**
 * Unlike the real class, it takes no BinaryMessenger and sends nothing.
 */
class KeyEventChannel {

    /** Receives whether the Flutter framework handled a key event. */
    fun interface EventResponseHandler {
        fun onFrameworkResponse(isEventHandled: Boolean)
    }
}
