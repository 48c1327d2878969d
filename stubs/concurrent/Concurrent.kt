// Stands in for the future types of a lock-free future implementation.
package concurrent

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
