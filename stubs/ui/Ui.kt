// Stand-in for the widget toolkit's colour providers and dimensions.
package ui

interface ColorProvider

/** A colour as a Long holding ARGB in its low 32 bits. */
data class FixedColorProvider(val color: Long) : ColorProvider

data class ResourceColorProvider(val resId: Int) : ColorProvider

/**
 * Only dp and wrap sizes exist here; Glance's Dimension also has fill, expand and resource kinds.
 */
interface Dimension

data class DpDimension(val dp: Float) : Dimension

class WrapDimension private constructor() : Dimension {
    companion object {
        val instance = WrapDimension()
    }
}
