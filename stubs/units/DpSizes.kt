// Stand-in for the widget toolkit's packed dp size: width's float bits in the high 32 bits, height's below.
package units

object DpSizes {
    fun width(size: Long): Float = Float.fromBits((size ushr 32).toInt())

    fun height(size: Long): Float = Float.fromBits(size.toInt())
}
