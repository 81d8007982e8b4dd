// Stand-in for Flutter's BinaryMessenger (not served here). Calls pass as MethodCall objects, not
// encoded bytes. invokeFromDart plays the Dart side's MethodChannel.invokeMethod.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /**
     * Calls [method] on [channel] as Dart does and returns the success value. A method that is not
     * implemented, or has no handler, throws UnsupportedOperationException (Dart's
     * MissingPluginException); an error reply throws IllegalStateException (PlatformException).
     */
    fun invokeFromDart(channel: String, method: String, arguments: Map<String, Any?>? = null): Any? {
        var reply: Result<Any?>? = null
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Result.success(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Result.failure(IllegalStateException("$errorCode: $errorMessage"))
            }
            override fun notImplemented() {}
        })
        return (reply ?: throw UnsupportedOperationException("No implementation for $method on $channel")).getOrThrow()
    }
}
