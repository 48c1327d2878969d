// Stand-in for the widget toolkit's shared colour and modifier helpers.
package shared

import glance.GlanceModifier

class SelectableGroupModifier : GlanceModifier.Element

object SharedUtils {
    /**
     * The ARGB is taken from the low 32 bits, unlike a Compose Color, which keeps an sRGB colour's
     * ARGB in its high 32 bits.
     */
    fun toArgb(color: Long): Int = color.toInt()

    fun colorFromArgb(argb: Int): Long = argb.toLong() and 0xffffffffL

    fun isSelectableGroup(modifier: GlanceModifier): Boolean =
        modifier.foldIn(false) { found, element -> found || element is SelectableGroupModifier }
}
