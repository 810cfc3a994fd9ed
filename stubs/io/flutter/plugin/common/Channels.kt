// Stand-in for the Flutter embedding's channels: the messenger keeps each channel's handler under its
// name, where the Dart side (the example, the tests) calls it as the UI would.
package io.flutter.plugin.common

class BinaryMessenger {
    val metodos = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    val eventos = mutableMapOf<String, EventChannel.StreamHandler>()
}

class MethodCall(val method: String, val arguments: Map<String, Any?>?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Lacks the library's error(code, message, details), so handlers here can only succeed or
     * report notImplemented.
     */
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.metodos[name] = handler
    }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    fun interface EventSink {
        fun success(event: Any?)
    }

    fun setStreamHandler(handler: StreamHandler) {
        messenger.eventos[name] = handler
    }
}
