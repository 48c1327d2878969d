// Stand-in for the widget toolkit's modifier finders: foldIn operations keeping the last matching element.
package modifiers

import glance.GlanceModifier
import layout.HeightModifier
import layout.WidthModifier

object ModifierFinders {
    val width: (Any?, GlanceModifier.Element) -> Any? = { found, element -> element as? WidthModifier ?: found }

    val height: (Any?, GlanceModifier.Element) -> Any? = { found, element -> element as? HeightModifier ?: found }
}
