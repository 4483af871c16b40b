package z0

/**
 * Receives whether the Flutter framework handled a key event.
 */
fun interface v_2 {
    fun a(isHandled: Boolean)
}
