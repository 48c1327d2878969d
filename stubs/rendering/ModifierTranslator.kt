// Stand-in for the widget toolkit's modifier translation into RemoteViews calls.
package rendering

import android.os.Build
import android.util.Log
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.RemoteViews
import compat.RemoteViewsCompat
import daynight.DayNightColorProvider
import glance.BackgroundModifier
import glance.GlanceModifier
import layout.HeightModifier
import layout.WidthModifier
import shared.SelectableGroupModifier
import shared.SharedUtils
import ui.Dimension
import ui.DpDimension
import ui.FixedColorProvider
import ui.ResourceColorProvider
import ui.WrapDimension
import widget.ViewContext
import widget.ViewTarget

object ModifierTranslator {
    /** Applies size, background and selectable-group modifiers; alignments are left to the container's gravity. */
    fun applyModifiers(context: ViewContext, remoteViews: RemoteViews, modifier: GlanceModifier, target: ViewTarget) {
        val viewId = target.viewId
        modifier.foldIn(Unit) { _, element ->
            when (element) {
                is WidthModifier -> setSize(remoteViews, viewId, element.width, true)
                is HeightModifier -> setSize(remoteViews, viewId, element.height, false)
                is BackgroundModifier -> setBackground(context, remoteViews, viewId, element.colorProvider)
                is SelectableGroupModifier ->
                    check(context.canUseSelectableGroup) { "selectableGroup() can only be used on Row or Column" }
            }
        }
    }

    /**
     * Only dp and wrap sizes are handled and anything else throws, where Glance also sizes fill,
     * expand and resource dimensions.
     */
    private fun setSize(remoteViews: RemoteViews, viewId: Int, dimension: Dimension, isWidth: Boolean) {
        val (value, unit) =
            when (dimension) {
                is DpDimension -> Pair(dimension.dp, TypedValue.COMPLEX_UNIT_DIP)
                WrapDimension.instance -> Pair(ViewGroup.LayoutParams.WRAP_CONTENT.toFloat(), TypedValue.COMPLEX_UNIT_PX)
                else -> throw IllegalArgumentException("Unsupported dimension $dimension")
            }
        if (isWidth) {
            remoteViews.setViewLayoutWidth(viewId, value, unit)
        } else {
            remoteViews.setViewLayoutHeight(viewId, value, unit)
        }
    }

    private fun setBackground(context: ViewContext, remoteViews: RemoteViews, viewId: Int, color: ui.ColorProvider) {
        val method = "setBackgroundColor"
        when (color) {
            is FixedColorProvider -> remoteViews.setInt(viewId, method, SharedUtils.toArgb(color.color))
            is ResourceColorProvider ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    remoteViews.setColor(viewId, method, color.resId)
                } else {
                    remoteViews.setInt(viewId, method, context.context.getColor(color.resId))
                }
            is DayNightColorProvider ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    RemoteViewsCompat.setDayNightColor(
                        remoteViews, viewId, method, SharedUtils.toArgb(color.day), SharedUtils.toArgb(color.night),
                    )
                } else {
                    val night = (context.context.resources.configuration.uiMode and 0x30) == 32
                    remoteViews.setInt(viewId, method, SharedUtils.toArgb(if (night) color.night else color.day))
                }
            else -> Log.w("GlanceAppWidget", "Unexpected background color: $color")
        }
    }

    fun contentScaleEquals(value: Int, other: Int): Boolean = value == other

    fun contentScaleToString(value: Int): String =
        when (value) {
            0 -> "Crop"
            1 -> "Fit"
            2 -> "FillBounds"
            else -> "ContentScale($value)"
        }
}
