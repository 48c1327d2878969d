// Stands in for the Play services holder of a listener and the looper it is called on.
package listeners

import android.os.Looper
import callbacks.ListenerCallback

/**
 * Only its three values are held here; the Play services ListenerHolder also delivers
 * notifications to the listener on its looper and can clear the listener.
 */
class ListenerHolder(val looper: Looper, val listener: ListenerCallback, val tag: String)
