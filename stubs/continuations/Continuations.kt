// Stands in for a coroutine adapter's listener that passes a ListenableFuture's outcome to a continuation.
package continuations

import com.google.common.util.concurrent.ListenableFuture
import futures.Futures
import java.util.concurrent.ExecutionException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

class ToContinuation<T>(
    private val future: ListenableFuture<out T>,
    private val continuation: CancellableContinuation<T>,
) : Runnable {
    override fun run() {
        if (future.isCancelled) {
            continuation.cancel()
            return
        }
        try {
            continuation.resume(Futures.getUninterruptibly(future))
        } catch (e: ExecutionException) {
            continuation.resumeWithException(e.cause ?: e)
        }
    }
}
