// Stands in for the Play services listener type that a ListenerHolder holds.
package callbacks

interface ListenerCallback
