// Stand-in for Flutter's BinaryMessenger (not served here). Calls pass as MethodCall objects, not
// encoded bytes. invokeFromDart plays the Dart side's MethodChannel.invokeMethod.
package io.flutter.plugin.common

/**
 * A class here; in Flutter, BinaryMessenger is an interface that sends encoded ByteBuffer
 * messages.
 */
class BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        handlers[channel] = handler
    }

    /**
     * Calls [method] on [channel] as Dart does and returns the success value. A method that is not
     * implemented, or has no handler, throws UnsupportedOperationException (Dart's
     * MissingPluginException).
     */
    fun invokeFromDart(channel: String, method: String, arguments: Map<String, Any?>? = null): Any? {
        var answered = false
        var reply: Any? = null
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answered = true; reply = result }
            override fun notImplemented() {}
        })
        if (!answered) throw UnsupportedOperationException("No implementation for $method on $channel")
        return reply
    }
}
