/*
 * Renders hand-built trees through buildRemoteViews, inflates them with Robolectric and checks the
 * resulting Android views. The checks cover ids, gravity, text size, weight and colour,
 * backgrounds and image settings. build wraps its arguments in a WidgetTree with the same fixed
 * settings every time. sp and dpSize pack values into longs in the layout the tree's units read.
 * The remaining tests pin which inputs are rejected and how toGravity combines the two alignments.
 */
package app.glance.appwidget

import android.content.ComponentName
import android.graphics.Typeface
import android.os.Build
import android.graphics.drawable.ColorDrawable
import android.text.Spanned
import android.text.style.TextAppearanceSpan
import android.util.SizeF
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.RemoteViews
import android.widget.TextView
import daynight.DayNightColorProvider
import glance.Element
import glance.EmittableImage
import glance.ImageProvider
import glance.ModifierCompanion
import glance.SemanticsModifier
import layout.Alignment
import layout.EmittableBox
import layout.EmittableColumn
import layout.EmittableRow
import layout.WidthModifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import text.EmittableText
import text.FontWeight
import text.TextStyle
import text.TextUnit
import ui.FixedColorProvider
import ui.ResourceColorProvider
import ui.WrapDimension
import widget.EmittableSizeBox
import widget.ExactSizeMode
import widget.LayoutConfiguration
import widget.SingleSizeMode
import widget.WidgetComponents
import widget.WidgetTree

@RunWith(RobolectricTestRunner::class)
class RenderingTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun build(vararg children: Element): RemoteViews =
        GlanceWidgetUtils.buildRemoteViews(
            context, 1, WidgetTree(arrayListOf(*children)), LayoutConfiguration(), 0, 0L,
            ComponentName(context, "Receiver"), WidgetComponents(),
        )

    /**
     * The unit code sits in the high 32 bits and the float's raw bits in the low 32. Unit 1 is
     * rendered as sp, and unit 2 is rejected.
     */
    private fun sp(size: Float, unit: Long = 1L) = TextUnit((unit shl 32) or size.toRawBits().toLong())

    /**
     * The width's float bits go in the high half and the height's in the low half.
     */
    private fun dpSize(width: Float, height: Float) = (width.toRawBits().toLong() shl 32) or height.toRawBits().toLong()

    @Test
    fun rendersTreeOfContainersTextsAndImage() {
        val bold = EmittableText("Bold", TextStyle(sp(14f), FontWeight(700), FixedColorProvider(0xFFFF0000)), 2)
        val resource = EmittableText("Res", TextStyle(color = ResourceColorProvider(android.R.color.holo_blue_dark)))
        val dayNight = EmittableText("DayNight", TextStyle(color = DayNightColorProvider(0xFF000000, 0xFFFFFFFF)))
        val image = EmittableImage(ImageProvider(android.R.drawable.ic_menu_add), 1)
        image.modifier = WidthModifier(WrapDimension.instance)
        val row = EmittableRow(1, 2).apply { children += listOf(bold, resource) }
        val column = EmittableColumn(2, 1).apply { children += listOf(dayNight, image) }
        column.modifier = GlanceWidgetUtils.background(ModifierCompanion.instance, 0xFF00FF00)
        val box = EmittableBox(Alignment(1, 2)).apply { children += listOf(row, column) }

        // The inflated root carries R.id.root, and the box is its first child.
        val root = build(box).apply(context, FrameLayout(context)) as ViewGroup

        assertEquals(R.id.root, root.id)
        val boxView = root.getChildAt(0) as RelativeLayout
        // Ids are given depth first in tree order: box 0, row 1, bold 2, resource 3, column 4,
        // day-night text 5, image 6.
        assertEquals(listOf(0, 1, 4), listOf(boxView.id, boxView.getChildAt(0).id, boxView.getChildAt(1).id))
        // Android Gravity bits: Alignment(1, 2) gives CENTER_HORIZONTAL (1) or BOTTOM (80), and
        // the row's (1, 2) gives the same.
        assertEquals(1 or 80, boxView.gravity)
        val rowView = boxView.getChildAt(0) as LinearLayout
        assertEquals(LinearLayout.HORIZONTAL, rowView.orientation)
        assertEquals(1 or 80, rowView.gravity)
        val boldView = rowView.getChildAt(0) as TextView
        assertEquals(listOf("Bold", 2), listOf(boldView.text.toString(), boldView.maxLines))
        val expectedSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, context.resources.displayMetrics)
        // sp 14 is converted to pixels with the display metrics of the test device.
        assertEquals(expectedSize, boldView.textSize, 0.01f)
        val span = (boldView.text as Spanned).getSpans(0, 4, TextAppearanceSpan::class.java).single()
        // Weight 700 arrives as a bold TextAppearanceSpan over the whole text, not as a typeface
        // on the view.
        assertEquals(Typeface.BOLD, span.textStyle)
        assertEquals(0xFFFF0000.toInt(), boldView.currentTextColor)
        val resourceView = rowView.getChildAt(1) as TextView
        assertEquals(3, resourceView.id)
        assertEquals(context.getColor(android.R.color.holo_blue_dark), resourceView.currentTextColor)

        val columnView = boxView.getChildAt(1) as LinearLayout
        assertEquals(LinearLayout.VERTICAL, columnView.orientation)
        // EmittableColumn(2, 1) gives END (8388613) or CENTER_VERTICAL (16).
        assertEquals(8388613 or 16, columnView.gravity)
        assertEquals(0xFF00FF00.toInt(), (columnView.background as ColorDrawable).color)
        // The expected colour is the day colour.
        assertEquals(0xFF000000.toInt(), (columnView.getChildAt(0) as TextView).currentTextColor)
        val imageView = columnView.getChildAt(1) as ImageView
        assertEquals(6, imageView.id)
        // contentScale 1 is expected to give FIT_CENTER. Having no content description makes the
        // image unimportant for accessibility, and the wrap width turns on adjustViewBounds.
        assertEquals(ImageView.ScaleType.FIT_CENTER, imageView.scaleType)
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO, imageView.importantForAccessibility)
        assertTrue(imageView.adjustViewBounds && imageView.drawable != null)
    }

    @Test
    fun resourceTextColourBelowApi31() {
        // Forces SDK_INT to 30 so that resource colours take the path for API levels below 31; the
        // colour must still resolve to the same value.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        val text = EmittableText("Res", TextStyle(color = ResourceColorProvider(android.R.color.holo_blue_dark)))
        val view = (build(text).apply(context, FrameLayout(context)) as ViewGroup).getChildAt(0) as TextView
        assertEquals(context.getColor(android.R.color.holo_blue_dark), view.currentTextColor)
    }

    @Test
    fun exactSizeModeGivesOneLayoutPerSize() {
        fun sized(width: Float, height: Float, text: String) =
            EmittableSizeBox(dpSize(width, height), ExactSizeMode.instance).apply { children += EmittableText(text, null) }
        // Two exact-size boxes become one layout per size, and applying with a size picks among
        // them.
        val views = build(sized(100f, 50f, "small"), sized(200f, 100f, "large"))

        fun shown(width: Float, height: Float) =
            ((views.apply(context, FrameLayout(context), null, SizeF(width, height)) as ViewGroup).getChildAt(0) as TextView).text
        // Both layouts fit 250 by 120, and the larger one is expected to win; only the small one
        // fits 120 by 60.
        assertEquals("large", shown(250f, 120f))
        assertEquals("small", shown(120f, 60f))
    }

    @Test
    fun rejectsWhatCannotBeRendered() {
        val text = EmittableText("x", TextStyle(sp(14f, unit = 2L)))
        // A unit other than sp is rejected with a message that mentions Sp.
        assertTrue(assertThrows(IllegalArgumentException::class.java) { build(text) }.message!!.contains("Sp"))
        // An image without a provider is rejected.
        assertThrows(IllegalArgumentException::class.java) { build(EmittableImage(null, 0)) }
        val described = EmittableImage(ImageProvider(android.R.drawable.ic_menu_add), 0)
        described.modifier = SemanticsModifier("icon")
        assertThrows(ClassCastException::class.java) { build(described) }
        val twoChildren = EmittableSizeBox(dpSize(1f, 1f), SingleSizeMode()).apply {
            children += listOf(EmittableText("a", null), EmittableText("b", null))
        }
        // Two children in a single-size box are rejected.
        assertThrows(IllegalArgumentException::class.java) { build(twoChildren) }
        val unknown = object : Element() {}
        // An Element subclass that the renderer does not know is rejected with a message starting
        // with "Unknown".
        assertTrue(assertThrows(IllegalArgumentException::class.java) { build(unknown) }.message!!.startsWith("Unknown"))
    }

    @Test
    fun toGravityCombinesBothAlignments() {
        // Alignment(1, 1) gives CENTER_HORIZONTAL or CENTER_VERTICAL. (2, 2) gives END or BOTTOM,
        // and 8388613 or 80 is 8388693. (7, 7) gives START or TOP.
        assertEquals(1 or 16, GlanceWidgetUtils.toGravity(Alignment(1, 1)))
        assertEquals(8388693, GlanceWidgetUtils.toGravity(Alignment(2, 2)))
        assertEquals(8388611 or 48, GlanceWidgetUtils.toGravity(Alignment(7, 7)))
    }
}
