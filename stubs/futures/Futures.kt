// Stands in for the future helpers of a futures library: uninterruptible get and a direct executor.
package futures

import java.util.concurrent.Executor
import java.util.concurrent.Future

object Futures {
    fun <V> getUninterruptibly(future: Future<out V>): V {
        var interrupted = false
        try {
            while (true) {
                try {
                    return future.get()
                } catch (e: InterruptedException) {
                    interrupted = true
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt()
            }
        }
    }
}

enum class DirectExecutor : Executor {
    INSTANCE;

    override fun execute(command: Runnable) = command.run()
}
