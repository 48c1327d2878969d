// Stand-in for the Flutter engine's basic message channel: a named channel whose messages and replies pass through a codec.
package channels

import java.util.concurrent.Executor
import messaging.BinaryMessenger

interface MessageCodec<T> {
    fun encodeMessage(message: T?): ByteArray?

    fun decodeMessage(message: ByteArray?): T?
}

class BasicMessageChannel<T>(
    private val messenger: BinaryMessenger,
    private val name: String,
    private val codec: MessageCodec<T>,
    private val taskQueue: Executor?,
) {
    fun interface MessageHandler<T> {
        fun onMessage(message: T?, reply: (T?) -> Unit)
    }

    /** Handlers run on [taskQueue] when one is given, else on the sending thread. */
    fun setMessageHandler(handler: MessageHandler<T>?) {
        messenger.setMessageHandler(
            name,
            handler?.let {
                { bytes, reply ->
                    val call = Runnable { it.onMessage(codec.decodeMessage(bytes)) { answer -> reply(codec.encodeMessage(answer)) } }
                    if (taskQueue != null) taskQueue.execute(call) else call.run()
                }
            },
        )
    }
}
