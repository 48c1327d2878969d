// Stands in for the Play services argument checks.
package checks

object Preconditions {
    fun <T> checkNotNull(value: T?, message: String): T = value ?: throw NullPointerException(message)
}
