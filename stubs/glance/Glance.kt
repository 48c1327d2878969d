// Stand-in for the widget toolkit's core: tree nodes, the modifier chain and its elements.
package glance

import layout.EmittableColumn
import layout.HorizontalAlignment
import layout.VerticalAlignment

/**
 * Offers only foldIn and then, unlike Glance's GlanceModifier, which also has foldOut, any and
 * all.
 */
interface GlanceModifier {
    fun <R> foldIn(initial: R, operation: (R, Element) -> R): R

    fun then(other: GlanceModifier): GlanceModifier =
        if (other === ModifierCompanion.instance) this else CombinedModifier(this, other)

    interface Element : GlanceModifier {
        override fun <R> foldIn(initial: R, operation: (R, Element) -> R): R = operation(initial, this)
    }
}

class ModifierCompanion private constructor() : GlanceModifier {
    override fun <R> foldIn(initial: R, operation: (R, GlanceModifier.Element) -> R): R = initial

    override fun then(other: GlanceModifier): GlanceModifier = other

    companion object {
        val instance = ModifierCompanion()
    }
}

data class CombinedModifier(val outer: GlanceModifier, val inner: GlanceModifier) : GlanceModifier {
    override fun <R> foldIn(initial: R, operation: (R, GlanceModifier.Element) -> R): R =
        inner.foldIn(outer.foldIn(initial, operation), operation)
}

data class BackgroundModifier(val colorProvider: ui.ColorProvider) : GlanceModifier.Element

/**
 * Holds a bare content-description string, unlike Glance's SemanticsModifier, which holds a
 * semantics configuration.
 */
data class SemanticsModifier(val contentDescription: String) : GlanceModifier.Element

/** The foldIn operation that finds the first content-description element. */
class ModifierKey private constructor() : (Any?, GlanceModifier.Element) -> Any? {
    override fun invoke(found: Any?, element: GlanceModifier.Element): Any? =
        found ?: (element as? SemanticsModifier)

    companion object {
        val instance = ModifierKey()
    }
}

abstract class Element {
    var modifier: GlanceModifier = ModifierCompanion.instance
}

abstract class ElementContainer(val children: ArrayList<Element> = ArrayList()) : Element()

class ImageProvider(val resId: Int)

class EmittableImage(var provider: ImageProvider?, var contentScale: Int) : Element()

/** The update block of one node property: 10 modifier, 11 vertical alignment, 12 horizontal alignment. */
class NodeUpdater(private val index: Int) : (Any?, Any?) -> Unit {
    override fun invoke(node: Any?, value: Any?) {
        when (index) {
            10 -> (node as Element).modifier = value as GlanceModifier
            11 -> (node as EmittableColumn).verticalAlignment = (value as VerticalAlignment).value
            12 -> (node as EmittableColumn).horizontalAlignment = (value as HorizontalAlignment).value
            else -> throw IllegalArgumentException("Unknown node property $index")
        }
    }
}
