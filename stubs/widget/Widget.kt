// Stand-in for the widget toolkit's app-widget layer: size boxes, view context, the layout factory and a composition host.
// ViewFactory needs API 31's RemoteViews(package, layout, viewId) to give each inserted view its own id.
package widget

import android.content.ComponentName
import android.content.Context
import android.util.SizeF
import android.view.View
import android.widget.RemoteViews
import app.glance.appwidget.GlanceWidgetUtils
import app.glance.appwidget.R
import composition.ComposableLambda
import glance.ElementContainer
import glance.GlanceModifier
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.awaitCancellation
import layout.Alignment
import layout.HorizontalAlignment
import layout.VerticalAlignment
import runtime.ComposerImpl

data class AlignmentModifier(val alignment: Alignment) : GlanceModifier.Element

interface SizeMode

class SingleSizeMode : SizeMode

class ExactSizeMode private constructor() : SizeMode {
    companion object {
        val instance = ExactSizeMode()
    }
}

/** A box for one layout size; size is a packed dp size (see units.DpSizes). */
class EmittableSizeBox(val size: Long, val sizeMode: SizeMode) : ElementContainer()

class WidgetTree(children: ArrayList<glance.Element> = ArrayList()) : ElementContainer(children)

class LayoutConfiguration

class WidgetComponents

enum class LayoutType(val layoutId: Int) {
    Box(R.layout.box),
    Row(R.layout.row),
    Column(R.layout.column),
    RadioRow(R.layout.radio_row),
    RadioColumn(R.layout.radio_column),
    Text(R.layout.text),
    Frame(R.layout.frame),
    ImageCropDecorative(R.layout.image_crop_decorative),
    ImageFitDecorative(R.layout.image_fit_decorative),
    ImageFillBoundsDecorative(R.layout.image_fill_bounds_decorative),
    ImageFit(R.layout.image_fit),
}

object ResponsiveViews {
    fun create(views: Map<SizeF, RemoteViews>): RemoteViews = RemoteViews(views)
}

data class ViewTarget(val viewId: Int = View.NO_ID)

class RootView(val remoteViews: RemoteViews, val target: ViewTarget)

data class ViewContext(
    val context: Context,
    val appWidgetId: Int,
    val isRtl: Boolean,
    val layoutConfiguration: LayoutConfiguration,
    val position: Int,
    val isLazyCollectionDescendant: Boolean,
    val lastViewId: AtomicInteger,
    val parent: ViewTarget,
    val isBackgroundSpecified: AtomicBoolean,
    val layoutSize: Long,
    val layoutCollectionViewId: Int,
    val layoutCollectionItemId: Int,
    val canUseSelectableGroup: Boolean,
    val actionTargetId: Int?,
    val actionBroadcastReceiver: ComponentName,
    val components: WidgetComponents,
) {
    fun forChild(target: ViewTarget, index: Int): ViewContext = copy(parent = target, position = index)
}

object ViewFactory {
    /** This stand-in has a single root layout, a FrameLayout, for every modifier and root index. */
    fun createRootView(context: ViewContext, modifier: GlanceModifier, index: Int): RootView =
        RootView(RemoteViews(context.context.packageName, R.layout.root), ViewTarget(R.id.root))

    /**
     * The modifier is ignored and each type gets a single layout, where Glance picks among
     * generated layouts by the view's width and height modifiers.
     */
    fun insertView(remoteViews: RemoteViews, context: ViewContext, type: LayoutType, modifier: GlanceModifier): ViewTarget {
        val viewId = context.lastViewId.incrementAndGet()
        remoteViews.addView(context.parent.viewId, RemoteViews(context.context.packageName, type.layoutId, viewId))
        return ViewTarget(viewId)
    }

    /**
     * childCount is ignored here, where Glance uses it to choose a container layout with enough
     * child slots.
     */
    fun insertContainerView(
        remoteViews: RemoteViews,
        context: ViewContext,
        type: LayoutType,
        childCount: Int,
        modifier: GlanceModifier,
        horizontal: HorizontalAlignment?,
        vertical: VerticalAlignment?,
    ): ViewTarget {
        val target = insertView(remoteViews, context, type, modifier)
        if (horizontal != null || vertical != null) {
            val alignment = Alignment(horizontal?.value ?: 0, vertical?.value ?: 0)
            remoteViews.setInt(target.viewId, "setGravity", GlanceWidgetUtils.toGravity(alignment))
        }
        return target
    }
}

interface ContentReceiver : CoroutineContext.Element {
    suspend fun provideContent(content: ComposableLambda): Nothing
}

class ReceiverKey private constructor() : CoroutineContext.Key<ContentReceiver> {
    companion object {
        val instance = ReceiverKey()
    }
}

/** A composition host stand-in: composes the content into its tree once, then stays until cancelled. */
class CompositionHost(val tree: WidgetTree = WidgetTree()) : ContentReceiver {
    val composer = ComposerImpl(tree)

    override val key: CoroutineContext.Key<*>
        get() = ReceiverKey.instance

    /**
     * Content is composed only once, where Glance recomposes and updates the widget when state
     * read by the content changes.
     */
    override suspend fun provideContent(content: ComposableLambda): Nothing {
        composer.compose { composer, changed -> content.invoke(null, composer, changed) }
        awaitCancellation()
    }
}
