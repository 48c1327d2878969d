// Stand-in for the widget toolkit's layout types: alignments, containers, size modifiers and the column's composition parts.
package layout

import app.glance.appwidget.GlanceWidgetUtils
import composition.ComposableLambda
import glance.ElementContainer
import glance.GlanceModifier
import runtime.Composer
import ui.Dimension

data class Alignment(val horizontal: Int, val vertical: Int)

data class HorizontalAlignment(val value: Int) {
    companion object {
        fun valueEquals(value: Int, other: Int): Boolean = value == other

        fun valueToString(value: Int): String =
            when (value) {
                0 -> "Start"
                1 -> "CenterHorizontally"
                2 -> "End"
                else -> "HorizontalAlignment($value)"
            }
    }
}

data class VerticalAlignment(val value: Int) {
    companion object {
        fun valueEquals(value: Int, other: Int): Boolean = value == other

        fun valueToString(value: Int): String =
            when (value) {
                0 -> "Top"
                1 -> "CenterVertically"
                2 -> "Bottom"
                else -> "VerticalAlignment($value)"
            }
    }
}

class EmittableBox(var contentAlignment: Alignment = Alignment(0, 0)) : ElementContainer()

class EmittableRow(var horizontalAlignment: Int = 0, var verticalAlignment: Int = 0) : ElementContainer()

class EmittableColumn(var horizontalAlignment: Int = 0, var verticalAlignment: Int = 0) : ElementContainer()

class EmittableFrame : glance.Element()

data class WidthModifier(val width: Dimension) : GlanceModifier.Element

data class HeightModifier(val height: Dimension) : GlanceModifier.Element

class ContainerFactory private constructor() : () -> Any? {
    override fun invoke(): Any? = EmittableColumn()

    companion object {
        val instance = ContainerFactory()
    }
}

class ContainerScope private constructor() {
    companion object {
        val instance = ContainerScope()
    }
}

/** Reruns alignedContainer with its last arguments and the force bit set. */
class ContainerRestartLambda(
    private val modifier: GlanceModifier,
    private val horizontalAlignment: Int,
    private val verticalAlignment: Int,
    private val content: ComposableLambda,
    private val changed: Int,
    private val defaults: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, force: Int) {
        GlanceWidgetUtils.alignedContainer(
            modifier, horizontalAlignment, verticalAlignment, content, composer, changed or 1, defaults,
        )
    }
}
