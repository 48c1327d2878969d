// Stand-in for the widget toolkit's text node and text style.
package text

import glance.Element
import ui.ColorProvider

/** A packed text size: the unit in bits 32 to 39 (1 is Sp) and the size's float bits below. */
class TextUnit(val packedValue: Long)

class FontWeight(val value: Int)

class TextStyle(
    val fontSize: TextUnit? = null,
    val fontWeight: FontWeight? = null,
    val color: ColorProvider? = null,
)

class EmittableText(var text: String, var style: TextStyle?, var maxLines: Int = Int.MAX_VALUE) : Element()
