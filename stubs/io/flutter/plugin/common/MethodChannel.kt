// Stand-in for Flutter's MethodChannel (not served here), with the members the app calls.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    /**
     * Lacks the error(code, message, details) callback of Flutter's Result.
     */
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler) = messenger.setHandler(name, handler)
}
