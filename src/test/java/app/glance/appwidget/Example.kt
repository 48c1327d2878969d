/*
 * Renders two trees through the same buildRemoteViews call and prints the resulting view
 * hierarchies for a reader to inspect; it asserts nothing. One tree comes from provideContent
 * running inside a CompositionHost. The other is a WidgetTree wrapping a row of text and an image.
 */
package app.glance.appwidget

import android.content.ComponentName
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import composition.ComposableLambda
import glance.EmittableImage
import glance.ImageProvider
import glance.ModifierCompanion
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import layout.EmittableRow
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import text.EmittableText
import widget.CompositionHost
import widget.LayoutConfiguration
import widget.WidgetComponents
import widget.WidgetTree

/** The README's example: composes one tree, builds another by hand, renders both and prints the views. */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        val host = CompositionHost()
        val content = ComposableLambda { _, composer, _ ->
            val modifier = GlanceWidgetUtils.background(ModifierCompanion.instance, 0xFF336699)
            GlanceWidgetUtils.alignedContainer(modifier, 0, 1, ComposableLambda { _, _, _ -> null }, composer, 0, 0)
        }
        // UNDISPATCHED lets the first composition reach host.tree on this thread before cancel()
        // ends the job.
        runBlocking { launch(host, CoroutineStart.UNDISPATCHED) { GlanceWidgetUtils.provideContent(content) }.cancel() }

        val row = EmittableRow(0, 1)
        row.children += EmittableText("Hello, widget", null)
        row.children += EmittableImage(ImageProvider(android.R.drawable.star_on), 1)

        for ((name, tree) in listOf("composed" to host.tree, "by hand" to WidgetTree(arrayListOf(row)))) {
            val remoteViews =
                GlanceWidgetUtils.buildRemoteViews(
                    context, 1, tree, LayoutConfiguration(), 0, 0L, ComponentName(context, "Receiver"), WidgetComponents(),
                )
            println("$name:")
            // apply inflates the RemoteViews into real views, using a fresh FrameLayout as the
            // parent they are inflated against.
            print(remoteViews.apply(context, FrameLayout(context)), "  ")
        }
    }

    /**
     * Prints depth first, adding two spaces of indent per level and the text of each TextView.
     */
    private fun print(view: View, indent: String) {
        val text = if (view is TextView) " \"${view.text}\"" else ""
        println("$indent${view.javaClass.simpleName} id=${view.id}$text")
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) print(view.getChildAt(index), "$indent  ")
        }
    }
}
