// Stand-in for the Flutter embedding's BasicMessageChannel; the real engine can't run here.
package io.flutter.plugin.common

/**
 * The real class needs a messenger, name and codec; this has none.
 */
class BasicMessageChannel<T> {

    fun interface Reply<T> {
        fun reply(reply: T?)
    }
}
