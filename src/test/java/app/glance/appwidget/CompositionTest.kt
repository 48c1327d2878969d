/*
 * Checks that provideContent composes a content lambda into the host's tree of column nodes, and
 * that later passes reuse those nodes. content puts an outer container, holding the current
 * modifier, around body. body increments bodyCalls and puts an inner container around the empty
 * nested lambda, so bodyCalls counts how often the inner body ran. Each test must call provide()
 * first, because column() and the recompose helpers read what that first composition left in
 * host.tree and host.composer.
 */
package app.glance.appwidget

import composition.ComposableLambda
import glance.GlanceModifier
import glance.ModifierCompanion
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import layout.EmittableColumn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import widget.CompositionHost

@RunWith(RobolectricTestRunner::class)
class CompositionTest {
    private var modifier: GlanceModifier = GlanceWidgetUtils.background(ModifierCompanion.instance, 0xFF112233)
    private var bodyCalls = 0
    private val nested = ComposableLambda { _, _, _ -> null }
    private val body = ComposableLambda { _, composer, _ ->
        bodyCalls++
        GlanceWidgetUtils.alignedContainer(ModifierCompanion.instance, 0, 1, nested, composer, 0, 0)
    }
    private val content = ComposableLambda { _, composer, _ ->
        GlanceWidgetUtils.alignedContainer(modifier, 2, 2, body, composer, 0, 0)
    }
    private val host = CompositionHost()

    /**
     * single() fails unless the tree root holds exactly one node.
     */
    private fun column() = host.tree.children.single() as EmittableColumn

    private fun recomposeAll() = host.composer.compose { composer, changed -> content.invoke(null, composer, changed) }

    /**
     * UNDISPATCHED runs provideContent on this thread until it first suspends, so the first
     * composition is already in host.tree before cancel() ends the job.
     */
    private fun provide() = runBlocking {
        launch(host, CoroutineStart.UNDISPATCHED) { GlanceWidgetUtils.provideContent(content) }.cancel()
    }

    @Test
    fun provideContentComposesColumnsIntoHostTree() {
        provide()
        val column = column()
        // The expected values: alignments (2, 2) come out as horizontal 0 and vertical 2, and the
        // inner (0, 1) comes out as horizontal 0 and vertical 1.
        assertEquals(listOf(modifier, 0, 2), listOf(column.modifier, column.horizontalAlignment, column.verticalAlignment))
        val inner = column.children.single() as EmittableColumn
        assertEquals(listOf(0, 1), listOf(inner.horizontalAlignment, inner.verticalAlignment))
    }

    @Test
    fun laterPassesSkipUnchangedAndUpdateChangedContainers() {
        provide()
        val column = column()
        recomposeAll()
        // Nothing changed since provide(), so this pass skips body and the count stays at 1.
        assertEquals(1, bodyCalls)
        modifier = ModifierCompanion.instance
        // The outer container now receives a new modifier, so body is expected to run again, and
        // the same column node takes the new modifier in place.
        recomposeAll()
        assertEquals(2, bodyCalls)
        assertSame(column, column())
        assertSame(ModifierCompanion.instance, column.modifier)
        assertEquals(1, column.children.size)
    }

    @Test
    fun recomposingScopeRerunsContainerBody() {
        provide()
        val column = column()
        // Recomposing the first recorded scope is expected to rerun body once while keeping the
        // same node.
        host.composer.recompose(host.composer.scopes.first())
        assertEquals(2, bodyCalls)
        assertSame(column, column())
    }

    @Test
    fun provideContentOutsideHostThrows() {
        assertThrows(IllegalStateException::class.java) { runBlocking { GlanceWidgetUtils.provideContent(content) } }
    }
}
