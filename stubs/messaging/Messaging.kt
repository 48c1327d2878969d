// Stand-in for the Flutter engine's binary messenger: handlers kept by channel name, messages delivered to them.
package messaging

typealias BinaryMessageHandler = (message: ByteArray?, reply: (ByteArray?) -> Unit) -> Unit

/**
 * Only setMessageHandler is declared here; Flutter's BinaryMessenger also declares send methods,
 * and its handlers take a ByteBuffer and a reply object rather than byte arrays.
 */
interface BinaryMessenger {
    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)
}

class LocalBinaryMessenger : BinaryMessenger {
    private val handlers = HashMap<String, BinaryMessageHandler>()

    override fun setMessageHandler(channel: String, handler: BinaryMessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Delivers [message] to the handler of [channel]; null when none is set or it has not replied yet. */
    fun send(channel: String, message: ByteArray?): ByteArray? {
        var answer: ByteArray? = null
        handlers[channel]?.invoke(message) { answer = it }
        return answer
    }
}
