// Stand-in for the Flutter engine (not rebuilt here): routes method calls between the app's
// MethodChannels and a caller that plays the Dart side. Values pass as they are, without the
// binary encoding that the real engine puts between the two sides.
package io.flutter.plugin.common

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class BinaryMessenger {
    /** One invokeMethod that the app sent to the Dart side. */
    data class Call(val channel: String, val method: String, val arguments: Any?)

    /** What the Dart side receives for one call: a success value, an error or not implemented. */
    class Reply : MethodChannel.Result {
        @Volatile var done = false
            private set
        @Volatile var value: Any? = null
            private set
        @Volatile var errorCode: String? = null
            private set
        @Volatile var errorMessage: String? = null
            private set
        @Volatile var notImplemented = false
            private set

        override fun success(result: Any?) = finish { value = result }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = finish {
            this.errorCode = errorCode
            this.errorMessage = errorMessage
        }

        override fun notImplemented() = finish { notImplemented = true }

        private fun finish(record: () -> Unit) {
            check(!done) { "Reply already submitted" }
            record()
            done = true
        }
    }

    private val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()

    /** Every invokeMethod of the app, in the order it was sent. */
    val sentToDart: MutableList<Call> = CopyOnWriteArrayList()

    /** The channel names that have a handler. */
    val channels: Set<String> get() = handlers.keys

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    internal fun send(channel: String, method: String, arguments: Any?) {
        sentToDart.add(Call(channel, method, arguments))
    }

    /** The Dart side calls [method] on [channel]; the reply fills in when the handler answers. */
    fun callFromDart(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = handlers[channel]
        if (handler == null) reply.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }
}
