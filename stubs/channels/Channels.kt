// Stand-in for the Flutter engine's basic message channel: a named channel whose messages and replies pass through a codec.
package channels

import java.util.concurrent.Executor
import messaging.BinaryMessenger

interface MessageCodec<T> {
    fun encodeMessage(message: T?): ByteArray?

    fun decodeMessage(message: ByteArray?): T?
}

/**
 * The task queue is ignored, unlike Flutter, which hands it to the messenger.
 */
class BasicMessageChannel<T>(
    private val messenger: BinaryMessenger,
    private val name: String,
    private val codec: MessageCodec<T>,
    private val taskQueue: Executor?,
) {
    fun interface MessageHandler<T> {
        fun onMessage(message: T?, reply: (T?) -> Unit)
    }

    /** Handlers run on the sending thread; the library passes no task queue. */
    fun setMessageHandler(handler: MessageHandler<T>?) {
        messenger.setMessageHandler(
            name,
            handler?.let { { bytes, reply -> it.onMessage(codec.decodeMessage(bytes)) { answer -> reply(codec.encodeMessage(answer)) } } },
        )
    }
}
