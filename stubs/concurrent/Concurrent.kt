// Stands in for the future types of a lock-free future implementation, plus Guava's ListenableFuture.
package concurrent

typealias ListenableFuture<V> = com.google.common.util.concurrent.ListenableFuture<V>

class FutureNode {
    @Volatile @JvmField var next: FutureNode? = null
    @Volatile @JvmField var thread: Thread? = null
}

class FutureListener

class FutureHolder {
    @Volatile @JvmField var listener: FutureListener? = null
    @Volatile @JvmField var value: Any? = null
    @Volatile @JvmField var node: FutureNode? = null
}
