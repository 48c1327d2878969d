/*
 * Turns a tree of Glance elements into RemoteViews, registers message channels for WebView and
 * SSL-certificate host calls, and gathers small JSON, duration, array, range and future helpers.
 * buildRemoteViews builds one ViewContext and creates a root view per top-level child, giving each
 * root a fresh view-id counter and background flag. It then calls addElementToViews, which chooses
 * a layout type for each element, inserts its view, applies its modifiers and recurses through
 * addChildViews. toGravity turns alignments into gravity flags for rows and columns. Everything in
 * the companion is static; the abstract instance methods are left for subclasses to supply.
 */
package app.glance.appwidget

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.Looper
import android.provider.MediaStore
import android.text.ParcelableSpan
import android.text.SpannableString
import android.text.Spanned
import android.text.style.TextAppearanceSpan
import android.util.Log
import android.util.SizeF
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.RemoteViews
import androidx.glance.appwidget.protobuf.InvalidProtocolBufferException
import callbacks.ListenerCallback
import channels.BasicMessageChannel
import checks.Preconditions
import com.google.android.gms.common.api.Status
import com.google.common.util.concurrent.ListenableFuture
import compat.RemoteViewsCompat
import composition.ComposableLambda
import concurrent.FutureHolder
import concurrent.FutureListener
import concurrent.FutureNode
import continuations.ToContinuation
import daynight.DayNightColorProvider
import durations.DurationConversions
import futures.DirectExecutor
import futures.Futures
import glance.BackgroundModifier
import glance.Element
import glance.EmittableImage
import glance.GlanceModifier
import glance.ModifierCompanion
import glance.ModifierKey
import glance.NodeUpdater
import java.lang.reflect.Array as ReflectArray
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.util.Collections
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.DurationUnit
import kotlin.time.toTimeUnit
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.suspendCancellableCoroutine
import layout.Alignment
import layout.ContainerFactory
import layout.ContainerRestartLambda
import layout.ContainerScope
import layout.EmittableBox
import layout.EmittableColumn
import layout.EmittableFrame
import layout.EmittableRow
import layout.HeightModifier
import layout.HorizontalAlignment
import layout.VerticalAlignment
import layout.WidthModifier
import listeners.ListenerHolder
import messaging.BinaryMessenger
import modifiers.ModifierFinders
import org.json.JSONArray
import org.json.JSONObject
import picker.MediaSelectionOptions
import rendering.ModifierTranslator
import runtime.Composer
import runtime.ComposerImpl
import runtime.Slots
import runtime.Updater
import sdk.SdkExtensionsCompat
import shared.SharedUtils
import status.StatusCodes
import text.EmittableText
import ui.FixedColorProvider
import ui.ResourceColorProvider
import ui.WrapDimension
import units.DpSizes
import webview.FlutterError
import webview.PigeonCodec
import webview.SslCertificateHandler
import webview.SslCertificateHost
import webview.WebViewHandler
import webview.WebViewHostApi
import widget.AlignmentModifier
import widget.EmittableSizeBox
import widget.ExactSizeMode
import widget.LayoutConfiguration
import widget.LayoutType
import widget.ReceiverKey
import widget.ResponsiveViews
import widget.SingleSizeMode
import widget.ViewContext
import widget.ViewFactory
import widget.ViewTarget
import widget.WidgetComponents
import widget.WidgetTree

/**
 * Only the abstract methods at the end belong to instances; the companion helpers are static and
 * do not reach them, because they hold no instance.
 */
abstract class GlanceWidgetUtils {
    companion object {
        @JvmStatic
        fun RemoteViews.addChildViews(
            context: ViewContext,
            target: ViewTarget,
            children: ArrayList<Element>,
        ) {
            // Only the first ten children are rendered and the rest are dropped without a warning.
            // Each child's ViewContext comes from forChild with its position, so child 3 is built
            // against target slot 3 of the parent view.
            children.take(10).forEachIndexed { index, child ->
                addElementToViews(context.forChild(target, index), child)
            }
        }

        /**
         * Builds five channels on one messenger, one for each certificate query named in its
         * channel string. With a non-null api each channel gets an SslCertificateHandler; with a
         * null api each gets a null handler.
         */
        @JvmStatic
        fun setUpSslCertificateHandlers(binaryMessenger: BinaryMessenger, api: SslCertificateHost?) {
            // The api's registrar codec is used when one exists; otherwise a plain PigeonCodec is
            // used, so the null-api path still builds channels with a working codec.
            val codec = api?.pigeonRegistrar?.getCodec() ?: PigeonCodec()
            run {
                val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.SslCertificate.getIssuedBy", codec, null)
                // The integer passed to SslCertificateHandler is all that tells apart handlers
                // built from the same api, so each channel name must keep its own number.
                if (api != null) channel.setMessageHandler(SslCertificateHandler(api, 0)) else channel.setMessageHandler(null)
            }
            run {
                val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.SslCertificate.getIssuedTo", codec, null)
                if (api != null) channel.setMessageHandler(SslCertificateHandler(api, 1)) else channel.setMessageHandler(null)
            }
            run {
                val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.SslCertificate.getValidNotAfterMsSinceEpoch", codec, null)
                if (api != null) channel.setMessageHandler(SslCertificateHandler(api, 2)) else channel.setMessageHandler(null)
            }
            run {
                val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.SslCertificate.getValidNotBeforeMsSinceEpoch", codec, null)
                if (api != null) channel.setMessageHandler(SslCertificateHandler(api, 3)) else channel.setMessageHandler(null)
            }
            run {
                val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.SslCertificate.getX509Certificate", codec, null)
                if (api != null) channel.setMessageHandler(SslCertificateHandler(api, 4)) else channel.setMessageHandler(null)
            }
        }

        /**
         * Same pattern as the certificate setup, with twenty-one WebView channels. The handler
         * numbers are not in channel order (goForward gets 11, setDownloadListener gets 1), so the
         * pairing of name and number must be kept when blocks are moved or added.
         */
        @JvmStatic
        fun setUpWebViewHandlers(binaryMessenger: BinaryMessenger, api: WebViewHostApi?) {
            val codec = api?.pigeonRegistrar?.getCodec() ?: PigeonCodec()
            run {
                val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.pigeon_defaultConstructor", codec, null)
                if (api != null) channel.setMessageHandler(WebViewHandler(api, 0)) else channel.setMessageHandler(null)
            }
            run {
                val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.settings", codec, null)
                if (api != null) channel.setMessageHandler(WebViewHandler(api, 2)) else channel.setMessageHandler(null)
            }
            run {
                val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.loadData", codec, null)
                if (api != null) channel.setMessageHandler(WebViewHandler(api, 6)) else channel.setMessageHandler(null)
            }
            run {
                val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.loadDataWithBaseUrl", codec, null)
                if (api != null) channel.setMessageHandler(WebViewHandler(api, 7)) else channel.setMessageHandler(null)
            }
            run {
                val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.loadUrl", codec, null)
                if (api != null) channel.setMessageHandler(WebViewHandler(api, 8)) else channel.setMessageHandler(null)
            }
            run {
                val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.postUrl", codec, null)
                if (api != null) channel.setMessageHandler(WebViewHandler(api, 9)) else channel.setMessageHandler(null)
            }
            run {
                val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.getUrl", codec, null)
                if (api != null) channel.setMessageHandler(WebViewHandler(api, 10)) else channel.setMessageHandler(null)
            }
            run {
                val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.canGoBack", codec, null)
                if (api != null) channel.setMessageHandler(WebViewHandler(api, 12)) else channel.setMessageHandler(null)
            }
            run {
                val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.canGoForward", codec, null)
                if (api != null) channel.setMessageHandler(WebViewHandler(api, 13)) else channel.setMessageHandler(null)
            }
            run {
                val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.goBack", codec, null)
                if (api != null) channel.setMessageHandler(WebViewHandler(api, 14)) else channel.setMessageHandler(null)
            }
            run {
                val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.goForward", codec, null)
                if (api != null) channel.setMessageHandler(WebViewHandler(api, 11)) else channel.setMessageHandler(null)
            }
            run {
                val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.reload", codec, null)
                if (api != null) channel.setMessageHandler(WebViewHandler(api, 15)) else channel.setMessageHandler(null)
            }
            run {
                val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.clearCache", codec, null)
                if (api != null) channel.setMessageHandler(WebViewHandler(api, 16)) else channel.setMessageHandler(null)
            }
            run {
                val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.evaluateJavascript", codec, null)
                if (api != null) channel.setMessageHandler(WebViewHandler(api, 17)) else channel.setMessageHandler(null)
            }
            run {
                val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.getTitle", codec, null)
                if (api != null) channel.setMessageHandler(WebViewHandler(api, 18)) else channel.setMessageHandler(null)
            }
            run {
                val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.setWebContentsDebuggingEnabled", codec, null)
                if (api != null) channel.setMessageHandler(WebViewHandler(api, 19)) else channel.setMessageHandler(null)
            }
            run {
                val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.setWebViewClient", codec, null)
                if (api != null) channel.setMessageHandler(WebViewHandler(api, 20)) else channel.setMessageHandler(null)
            }
            run {
                val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.addJavaScriptChannel", codec, null)
                if (api != null) channel.setMessageHandler(WebViewHandler(api, 21)) else channel.setMessageHandler(null)
            }
            run {
                val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.removeJavaScriptChannel", codec, null)
                if (api != null) channel.setMessageHandler(WebViewHandler(api, 22)) else channel.setMessageHandler(null)
            }
            run {
                val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.setDownloadListener", codec, null)
                if (api != null) channel.setMessageHandler(WebViewHandler(api, 1)) else channel.setMessageHandler(null)
            }
            run {
                val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.setWebChromeClient", codec, null)
                if (api != null) channel.setMessageHandler(WebViewHandler(api, 3)) else channel.setMessageHandler(null)
            }
            run {
                val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.setBackgroundColor", codec, null)
                if (api != null) channel.setMessageHandler(WebViewHandler(api, 4)) else channel.setMessageHandler(null)
            }
            run {
                val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebView.destroy", codec, null)
                if (api != null) channel.setMessageHandler(WebViewHandler(api, 5)) else channel.setMessageHandler(null)
            }
        }

        /**
         * Keeps the start and end of the range and uses step 2, or -2 when the original step is
         * negative or zero. For example 0..9 yields 0,2,4,6,8, and 9 downTo 0 yields 9,7,5,3,1;
         * the progression recomputes its own last element.
         */
        @JvmStatic
        fun stepByTwo(range: IntProgression): IntProgression =
            IntProgression.fromClosedRange(range.first, range.last, if (range.step > 0) 2 else -2)

        /** Returns the packed duration value for [value] in [unit]. */
        @JvmStatic
        fun intToDuration(value: Int, unit: DurationUnit): Long =
            if (unit <= DurationUnit.SECONDS) {
                // Units up to seconds always fit the nanosecond encoding for an Int, so the value
                // goes straight to nanoseconds and is shifted left, leaving the low bit 0.
                // Example: 5 seconds becomes 5_000_000_000 ns, stored as 10_000_000_000. Larger
                // units go to longToDuration, which range-checks them.
                DurationConversions.convertDurationUnit(value.toLong(), unit, DurationUnit.NANOSECONDS) shl 1
            } else {
                longToDuration(value.toLong(), unit)
            }

        /**
         * Returns the packed duration value for [value] in [unit]: nanoseconds shifted left by one, or
         * milliseconds shifted left by one plus one when the nanosecond range is exceeded.
         */
        @JvmStatic
        fun longToDuration(value: Long, unit: DurationUnit): Long {
            // The bound is the largest nanosecond magnitude the encoding allows, converted into
            // the caller's unit, so the check below runs without overflowing nanoseconds.
            val maxInUnit =
                DurationConversions.convertDurationUnit(4611686018426999999L, DurationUnit.NANOSECONDS, unit)
            // Values within the bound are stored as nanoseconds with a low bit of 0; the sign is
            // kept because shl works on the two's-complement value.
            if (-maxInUnit <= value && value <= maxInUnit) {
                return DurationConversions.convertDurationUnit(value, unit, DurationUnit.NANOSECONDS) shl 1
            }
            // Larger values fall back to milliseconds through TimeUnit.convert, which saturates at
            // Long.MIN_VALUE and Long.MAX_VALUE instead of wrapping.
            var millis = DurationUnit.MILLISECONDS.toTimeUnit().convert(value, unit.toTimeUnit())
            // The millisecond count is clamped so that the shift below cannot overflow into the
            // sign bit.
            if (millis < -4611686018427387903L) {
                millis = -4611686018427387903L
            } else if (millis > 4611686018427387903L) {
                millis = 4611686018427387903L
            }
            // A low bit of 1 marks the millisecond form, which tells it apart from the nanosecond
            // form above.
            return (millis shl 1) + 1L
        }

        /**
         * Horizontal value 0 and vertical value 0 keep the START and TOP defaults without further
         * checks. Values 2 and 1 pick END/BOTTOM and the centre gravities.
         */
        @JvmStatic
        fun toGravity(alignment: Alignment): Int {
            val horizontal = alignment.horizontal
            // START and END follow layout direction. An unknown value logs a warning and keeps
            // START.
            var horizontalGravity = Gravity.START
            if (!HorizontalAlignment.valueEquals(horizontal, 0)) {
                if (HorizontalAlignment.valueEquals(horizontal, 2)) {
                    horizontalGravity = Gravity.END
                } else if (HorizontalAlignment.valueEquals(horizontal, 1)) {
                    horizontalGravity = Gravity.CENTER_HORIZONTAL
                } else {
                    Log.w(
                        "GlanceAppWidget",
                        "Unknown horizontal alignment: " + HorizontalAlignment.valueToString(horizontal),
                    )
                }
            }
            val vertical = alignment.vertical
            // An unknown value logs a warning and keeps TOP.
            var verticalGravity = Gravity.TOP
            if (!VerticalAlignment.valueEquals(vertical, 0)) {
                if (VerticalAlignment.valueEquals(vertical, 2)) {
                    verticalGravity = Gravity.BOTTOM
                } else if (VerticalAlignment.valueEquals(vertical, 1)) {
                    verticalGravity = Gravity.CENTER_VERTICAL
                } else {
                    Log.w(
                        "GlanceAppWidget",
                        "Unknown vertical alignment: " + VerticalAlignment.valueToString(vertical),
                    )
                }
            }
            // The two flags sit in separate Gravity bit groups, so or-ing them gives one combined
            // gravity. For example, horizontal 1 with vertical 2 gives CENTER_HORIZONTAL or
            // BOTTOM.
            return horizontalGravity or verticalGravity
        }

        /**
         * Recursive step of the conversion: each branch inserts one view for the element, then
         * applies modifiers to it, and container branches recurse into their children. Text, frame
         * and image elements are leaves.
         */
        @JvmStatic
        fun RemoteViews.addElementToViews(context: ViewContext, element: Element) {
            // Unknown element types throw IllegalArgumentException with the class name, so any new
            // Emittable needs its own branch here.
            when (element) {
                is EmittableBox -> {
                    val contentAlignment = element.contentAlignment
                    val view =
                        ViewFactory.insertContainerView(
                            this,
                            context,
                            LayoutType.Box,
                            element.children.size,
                            element.modifier,
                            HorizontalAlignment(contentAlignment.horizontal),
                            VerticalAlignment(contentAlignment.vertical),
                        )
                    // The box's own modifiers are applied before the children are added, and the
                    // box is never built with the selectable-group flag.
                    ModifierTranslator.applyModifiers(context, this, element.modifier, view)
                    val children = element.children
                    // This rewrites each child's modifier in place by appending an
                    // AlignmentModifier with the box's content alignment, so the change stays on
                    // the element. Converting the same tree twice appends a second
                    // AlignmentModifier.
                    for (child in children) {
                        child.modifier = child.modifier.then(AlignmentModifier(element.contentAlignment))
                    }
                    // The box's context is passed down unchanged, so forChild inside addChildViews
                    // derives every child's context from it.
                    addChildViews(context, view, children)
                }
                is EmittableRow -> {
                    // A radio container is chosen only on API 31 and later and only when the
                    // modifier marks a selectable group; otherwise a plain row is used.
                    val layoutType =
                        if (
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                                SharedUtils.isSelectableGroup(element.modifier)
                        ) {
                            LayoutType.RadioRow
                        } else {
                            LayoutType.Row
                        }

                    // Rows pass only their vertical alignment when the container is created, with
                    // null for horizontal. Horizontal placement comes from the setGravity call
                    // below.
                    val view =
                        ViewFactory.insertContainerView(
                            this,
                            context,
                            layoutType,
                            element.children.size,
                            element.modifier,
                            null,
                            VerticalAlignment(element.verticalAlignment),
                        )

                    // The gravity uses both of the row's alignments and is set through a
                    // reflective RemoteViews call on the container's view id.
                    val viewGravity =
                        toGravity(Alignment(element.horizontalAlignment, element.verticalAlignment))
                    setInt(view.viewId, "setGravity", viewGravity)

                    // The copy with canUseSelectableGroup = true is used only for the row's own
                    // modifiers; the children below get the original context.
                    ModifierTranslator.applyModifiers(
                        context.copy(canUseSelectableGroup = true),
                        this,
                        element.modifier,
                        view,
                    )

                    addChildViews(context, view, element.children)
                }
                is EmittableColumn -> {
                    // Mirrors the row branch: RadioColumn only on API 31 and later with a
                    // selectable-group modifier.
                    val layoutType =
                        if (
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                                SharedUtils.isSelectableGroup(element.modifier)
                        ) {
                            LayoutType.RadioColumn
                        } else {
                            LayoutType.Column
                        }

                    // Columns pass only horizontal alignment when the container is created, with
                    // null for vertical; setGravity then applies both.
                    val view =
                        ViewFactory.insertContainerView(
                            this,
                            context,
                            layoutType,
                            element.children.size,
                            element.modifier,
                            HorizontalAlignment(element.horizontalAlignment),
                            null,
                        )

                    val viewGravity =
                        toGravity(Alignment(element.horizontalAlignment, element.verticalAlignment))
                    setInt(view.viewId, "setGravity", viewGravity)

                    ModifierTranslator.applyModifiers(
                        context.copy(canUseSelectableGroup = true),
                        this,
                        element.modifier,
                        view,
                    )

                    addChildViews(context, view, element.children)
                }
                is EmittableText -> {
                    // Text views are leaves: the view is inserted, text and style are written, and
                    // modifiers come last.
                    val view = ViewFactory.insertView(this, context, LayoutType.Text, element.modifier)
                    val text = element.text
                    val style = element.style
                    val maxLines = element.maxLines
                    val viewId = view.viewId
                    // Int.MAX_VALUE means no limit here, so setMaxLines is skipped and the view's
                    // default stays in place.
                    if (maxLines != Int.MAX_VALUE) {
                        setInt(viewId, "setMaxLines", maxLines)
                    }
                    // Without a style the plain text is set and no size, span or colour calls are
                    // made.
                    if (style == null) {
                        setTextViewText(viewId, text)
                    } else {
                        val spannable = SpannableString(text)
                        val fontSize = style.fontSize
                        if (fontSize != null) {
                            val packedValue = fontSize.packedValue
                            // Bits 32–39 of the packed size must be exactly 1, the only unit
                            // accepted here; anything else throws. The low 32 bits are the raw
                            // float, so a packed value of 0x1_41600000 becomes 14.0 sp.
                            if ((0xff00000000L and packedValue) != 4294967296L) {
                                throw IllegalArgumentException("Only Sp is currently supported for font sizes")
                            }
                            // The size is in sp, so it follows the user's font scale.
                            setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_SP, Float.fromBits((packedValue and 0xffffffffL).toInt()))
                        }
                        val spans = ArrayList<ParcelableSpan>()
                        val androidContext = context.context
                        val fontWeight = style.fontWeight
                        if (fontWeight != null) {
                            val weight = fontWeight.value
                            // Weight 700 maps to bold, 500 to medium, and any other weight, such
                            // as 400 or 600, to the normal appearance style.
                            val appearance =
                                if (weight == 700) {
                                    R.style.TextAppearanceBold
                                } else if (weight == 500) {
                                    R.style.TextAppearanceMedium
                                } else {
                                    R.style.TextAppearanceNormal
                                }
                            spans.add(TextAppearanceSpan(androidContext, appearance))
                        }
                        // With no font weight the list stays empty, so the SpannableString is set
                        // without spans.
                        for (span in spans) {
                            // Every span covers the whole text.
                            spannable.setSpan(span, 0, spannable.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        }
                        // The spannable is set after the size call, so the explicit size above and
                        // the appearance span are both sent to the view.
                        setTextViewText(viewId, spannable)
                        val color = style.color
                        // A fixed colour is sent as ARGB directly. A resource colour on API 31 and
                        // later stays a resource reference for the view to resolve; earlier it is
                        // resolved once from this context.
                        if (color is FixedColorProvider) {
                            setTextColor(viewId, SharedUtils.toArgb(color.color))
                        } else if (color is ResourceColorProvider) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                RemoteViewsCompat.setColorResource(this, viewId, "setTextColor", color.resId)
                            } else {
                                setTextColor(
                                    viewId,
                                    SharedUtils.toArgb(SharedUtils.colorFromArgb(androidContext.getColor(color.resId))),
                                )
                            }
                        } else if (color is DayNightColorProvider) {
                            // On API 31 and later both colours are sent, and the view picks one
                            // itself.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                RemoteViewsCompat.setDayNightColor(
                                    this,
                                    viewId,
                                    "setTextColor",
                                    SharedUtils.toArgb(color.day),
                                    SharedUtils.toArgb(color.night),
                                )
                            } else {
                                // Below API 31 the colour is picked once from the current night
                                // mode; a later switch of night mode shows only once the views are
                                // built again.
                                setTextColor(
                                    viewId,
                                    SharedUtils.toArgb(
                                        if (
                                            (androidContext.resources.configuration.uiMode and
                                                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                                        ) {
                                            color.night
                                        } else {
                                            color.day
                                        }
                                    ),
                                )
                            }
                        } else {
                            // A null colour also ends here, because null matches none of the
                            // branches above, so a style without a colour logs this warning.
                            Log.w("GlanceAppWidget", "Unexpected text color: $color")
                        }
                    }
                    ModifierTranslator.applyModifiers(context, this, element.modifier, view)
                }
                is EmittableFrame -> {
                    // A frame gets only a view and its modifiers; it has no children.
                    val view = ViewFactory.insertView(this, context, LayoutType.Frame, element.modifier)
                    ModifierTranslator.applyModifiers(context, this, element.modifier, view)
                }
                is EmittableImage -> {
                    // Any modifier found by this key is rejected.
                    if (element.modifier.foldIn(null, ModifierKey.instance) != null) {
                        // The exception carries no message, so a failure here shows up only as a
                        // bare ClassCastException.
                        throw ClassCastException()
                    }
                    val contentScale = element.contentScale

                    // Content scales 0, 1 and 2 map to the three decorative layouts. Any other
                    // value logs a warning and falls back to ImageFit, which is not one of the
                    // decorative layouts.
                    val layoutType =
                        if (ModifierTranslator.contentScaleEquals(contentScale, 0)) {
                            LayoutType.ImageCropDecorative
                        } else if (ModifierTranslator.contentScaleEquals(contentScale, 1)) {
                            LayoutType.ImageFitDecorative
                        } else if (ModifierTranslator.contentScaleEquals(contentScale, 2)) {
                            LayoutType.ImageFillBoundsDecorative
                        } else {
                            Log.w(
                                "GlanceAppWidget",
                                "Unsupported ContentScale user: " +
                                    ModifierTranslator.contentScaleToString(element.contentScale),
                            )
                            LayoutType.ImageFit
                        }

                    val view = ViewFactory.insertView(this, context, layoutType, element.modifier)

                    // A null provider fails here with IllegalArgumentException after the view has
                    // already been inserted.
                    val imageProvider =
                        requireNotNull(element.provider) {
                            "An unsupported ImageProvider type was used."
                        }
                    val viewId = view.viewId
                    // The image is always set from a resource id; the provider's resId is the only
                    // source read.
                    setImageViewResource(viewId, imageProvider.resId)

                    ModifierTranslator.applyModifiers(context, this, element.modifier, view)
                    // adjustViewBounds is true only for content scale 1 when at least one
                    // dimension wraps. Example: width wraps → true. Width 100dp and height wraps →
                    // true. Width 100dp and height 50dp → false. With no width modifier, width is
                    // null and not wrap, so the height decides.
                    var adjustViewBounds = false
                    if (ModifierTranslator.contentScaleEquals(element.contentScale, 1)) {
                        val widthModifier = element.modifier.foldIn(null, ModifierFinders.width) as WidthModifier?
                        val width = widthModifier?.width
                        val wrap = WrapDimension.instance
                        if (width != wrap) {
                            val heightModifier =
                                element.modifier.foldIn(null, ModifierFinders.height) as HeightModifier?
                            if (heightModifier?.height == wrap) {
                                adjustViewBounds = true
                            }
                        } else {
                            adjustViewBounds = true
                        }
                    }
                    // The flag is always written, including false, so the call is made for every
                    // image whatever its scale.
                    setBoolean(viewId, "setAdjustViewBounds", adjustViewBounds)
                }
                is EmittableSizeBox -> {
                    val children = element.children
                    // Normalisation earlier is expected to leave zero or one child; two or more
                    // throw IllegalArgumentException.
                    require(children.size <= 1) {
                        "Size boxes can only have at most one child ${children.size}." +
                            " The normalization of the composition tree failed."
                    }
                    // A size box adds no view of its own. Its single child is rendered directly
                    // into the parent's slot with the same context, and an empty box renders
                    // nothing.
                    children.firstOrNull()?.let { addElementToViews(context, it) }
                }
                else -> throw IllegalArgumentException("Unknown element type " + element.javaClass.canonicalName)
            }
        }

        /**
         * Builds the ViewContext that every view in this render shares, then returns either a
         * single RemoteViews or a size-keyed set, depending on whether the top-level children are
         * size boxes.
         */
        @JvmStatic
        fun buildRemoteViews(
            context: Context,
            appWidgetId: Int,
            root: WidgetTree,
            layoutConfiguration: LayoutConfiguration,
            rootViewIndex: Int,
            layoutSize: Long,
            actionBroadcastReceiver: ComponentName,
            components: WidgetComponents,
        ): RemoteViews {
            // Counters start at -1 and the background flag at false.
            val viewContext =
                ViewContext(
                    context,
                    appWidgetId,
                    context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL,
                    layoutConfiguration,
                    -1,
                    false,
                    AtomicInteger(-1),
                    ViewTarget(),
                    AtomicBoolean(false),
                    layoutSize,
                    -1,
                    -1,
                    false,
                    null,
                    actionBroadcastReceiver,
                    components,
                )
            val children = root.children
            // An empty child list passes this check, since all is true on empty input, and then
            // fails at children.first() below with NoSuchElementException.
            if (!children.all { it is EmittableSizeBox }) {
                // When the children are not all size boxes there must be exactly one child; single
                // throws for zero or several.
                val child = children.single()
                val rootView = ViewFactory.createRootView(viewContext, child.modifier, rootViewIndex)
                // The copy resets lastViewId and the background flag, so each root numbers its
                // views from -1 and tracks its background separately from the shared context.
                val childContext =
                    viewContext
                        .forChild(rootView.target, 0)
                        .copy(lastViewId = AtomicInteger(-1), isBackgroundSpecified = AtomicBoolean(false))
                val remoteViews = rootView.remoteViews
                remoteViews.addElementToViews(childContext, child)
                return remoteViews
            }
            // The size mode is read only from the first child; the other boxes' modes are not
            // compared with it.
            val sizeMode = (children.first() as EmittableSizeBox).sizeMode
            val sizedViews =
                children.map { child ->
                    val sizeBox = child as EmittableSizeBox
                    // Each size box's size replaces layoutSize in its child context, so everything
                    // beneath it is laid out for that size.
                    val size = sizeBox.size
                    val rootView = ViewFactory.createRootView(viewContext, sizeBox.modifier, rootViewIndex)
                    val childContext =
                        viewContext
                            .forChild(rootView.target, 0)
                            .copy(
                                lastViewId = AtomicInteger(-1),
                                isBackgroundSpecified = AtomicBoolean(false),
                                layoutSize = size,
                            )
                    val remoteViews = rootView.remoteViews
                    remoteViews.addElementToViews(childContext, child)
                    // The key is the box's width and height in dp, as a SizeF.
                    Pair(SizeF(DpSizes.width(size), DpSizes.height(size)), remoteViews)
                }
            return when (sizeMode) {
                is SingleSizeMode -> sizedViews.single().second
                // Any size mode other than a single size or exact sizes reaches the else branch
                // and throws NoWhenBranchMatchedException.
                ExactSizeMode.instance -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // On API 31 and later all sizes are combined; toMap keeps the last views
                        // when two boxes report the same size.
                        ResponsiveViews.create(sizedViews.toMap())
                    } else {
                        // Before API 31 only one or two layouts can be sent. A third size, or an
                        // empty list, throws here.
                        if (sizedViews.size != 1 && sizedViews.size != 2) {
                            throw IllegalArgumentException("unsupported views size")
                        }
                        val views = sizedViews.map { it.second }
                        when (views.size) {
                            1 -> views[0]
                            // The two-layout RemoteViews constructor treats its arguments as
                            // landscape then portrait, so the order of the size boxes decides
                            // which is which.
                            2 -> RemoteViews(views[0], views[1])
                            else -> throw IllegalArgumentException("There must be between 1 and 2 views.")
                        }
                    }
                }
                else -> throw NoWhenBranchMatchedException()
            }
        }

        /** Converts an unsigned 64-bit value to a double. */
        @JvmStatic
        fun unsignedToDouble(value: Long): Double = (value ushr 11).toDouble() * 2048 + (value and 0x7ffL)

        /**
         * Returns start until end as a closed range. For example rangeUntil(3, 6) is 3..5.
         */
        @JvmStatic
        fun rangeUntil(start: Int, end: Int): IntRange {
            // Int.MIN_VALUE as end would make end - 1 wrap around to Int.MAX_VALUE, so it returns
            // the empty range instead.
            if (end <= Int.MIN_VALUE) {
                return IntRange.EMPTY
            }
            return IntRange(start, end - 1)
        }

        /**
         * Converts a value into something JSONObject and JSONArray accept. Null becomes
         * JSONObject.NULL, collections, arrays and maps are converted recursively, and any failure
         * or unsupported type gives null.
         */
        @JvmStatic
        fun wrapJson(value: Any?): Any? {
            if (value == null) {
                return JSONObject.NULL
            }
            // JSON containers and JSONObject.NULL are returned as they are, before the generic
            // Collection and Map checks can rebuild them.
            if (value is JSONArray || value is JSONObject) {
                return value
            }
            if (value == JSONObject.NULL) {
                return value
            }
            try {
                // Elements are wrapped one by one, so nested lists of maps become nested JSONArray
                // and JSONObject values.
                if (value is Collection<*>) {
                    val array = JSONArray()
                    for (item in value) {
                        array.put(wrapJson(item))
                    }
                    return array
                }
                // Primitive arrays such as IntArray are not Collections, so they are read through
                // reflection; for example intArrayOf(1, 2) becomes [1,2].
                if (value.javaClass.isArray) {
                    val array = JSONArray()
                    val length = ReflectArray.getLength(value)
                    for (index in 0 until length) {
                        array.put(wrapJson(ReflectArray.get(value, index)))
                    }
                    return array
                }
                if (value is Map<*, *>) {
                    val json = JSONObject()
                    for (entry in value.entries) {
                        // A key that is not a String throws ClassCastException. The catch below
                        // takes it, and the whole map gives null.
                        json.put(entry.key as String, wrapJson(entry.value))
                    }
                    return json
                }
                // Boxed primitives and strings pass through unchanged, since JSON accepts them
                // directly.
                if (
                    value is Boolean || value is Byte || value is Char || value is Double ||
                        value is Float || value is Int || value is Long || value is Short ||
                        value is String
                ) {
                    return value
                }
                // Any remaining object from a java.* package is turned into its toString text. If
                // the class has no package, the failure is caught and null is returned.
                if (value.javaClass.getPackage().name.startsWith("java.")) {
                    return value.toString()
                }
            } catch (e: Exception) {
            }
            return null
        }

        /**
         * Turns an exception into a three-element list. A FlutterError gives code, message and
         * details. Any other Throwable gives its simple class name, its toString and a text made
         * of its cause and stack trace.
         */
        @JvmStatic
        fun wrapError(exception: Throwable): List<Any?> =
            if (exception is FlutterError) {
                listOf(exception.code, exception.message, exception.details)
            } else {
                listOf(
                    exception.javaClass.simpleName,
                    exception.toString(),
                    "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception),
                )
            }

        /**
         * Codes 4000 to 4010 and 4012 to 4015 get the fixed names listed here. Any other code,
         * including 4011, gets its name from StatusCodes.
         */
        @JvmStatic
        fun statusForCode(statusCode: Int): Status {
            val message =
                when (statusCode) {
                    4000 -> "TARGET_NODE_NOT_CONNECTED"
                    4001 -> "DUPLICATE_LISTENER"
                    4002 -> "UNKNOWN_LISTENER"
                    4003 -> "DATA_ITEM_TOO_LARGE"
                    4004 -> "INVALID_TARGET_NODE"
                    4005 -> "ASSET_UNAVAILABLE"
                    4006 -> "DUPLICATE_CAPABILITY"
                    4007 -> "UNKNOWN_CAPABILITY"
                    4008 -> "WIFI_CREDENTIAL_SYNC_NO_CREDENTIAL_FETCHED"
                    4009 -> "UNSUPPORTED_BY_TARGET"
                    4010 -> "ACCOUNT_KEY_CREATION_FAILED"
                    4012 -> "MIGRATION_NOT_CANCELLABLE"
                    4013 -> "NO_MIGRATION_FOUND_TO_CANCEL"
                    4014 -> "FEATURE_DISABLED"
                    4015 -> "WIFI_CONNECTION_FAILED"
                    else -> StatusCodes.getStatusCodeString(statusCode)
                }
            // The Status holds the code and name with no resolution and no connection result, so
            // it carries no action to start.
            return Status(statusCode, message, null, null)
        }

        /**
         * Composable body for an aligned container. `changed` carries the caller's change flags
         * per parameter, and `defaults` marks which parameters were omitted. The function can skip
         * itself when nothing changed, and it records a restart lambda so recomposition can call
         * it again with the same arguments.
         */
        @JvmStatic
        fun alignedContainer(
            modifier: GlanceModifier,
            horizontalAlignment: Int,
            verticalAlignment: Int,
            content: ComposableLambda,
            composer: Composer,
            changed: Int,
            defaults: Int,
        ) {
            var currentModifier = modifier
            var currentHorizontal = horizontalAlignment
            var currentVertical = verticalAlignment
            val composerImpl = composer as ComposerImpl
            composerImpl.startRestartGroup(-1208072102)
            // Bit 0 of defaults marks an omitted modifier. That counts as settled (flags 6);
            // otherwise, when the caller gave no flags, the modifier is compared, giving 4 if
            // changed and 2 if not.
            val modifierDefaulted = defaults and 1
            val modifierFlags =
                if (modifierDefaulted != 0) {
                    changed or 6
                } else if ((changed and 6) == 0) {
                    (if (composerImpl.changed(currentModifier)) 4 else 2) or changed
                } else {
                    changed
                }
            // The horizontal slot always gets 0x30, so the horizontal argument never causes
            // recomposition here.
            var dirty = modifierFlags or 0x30
            val verticalDefaulted = defaults and 4
            // Bit 2 of defaults marks an omitted vertical alignment. Otherwise the previous value
            // in the slot table is compared and replaced, giving 256 if changed and 128 if not.
            if (verticalDefaulted != 0) {
                dirty = modifierFlags or 0x1b0
            } else if ((changed and 0x180) == 0) {
                val previous = composerImpl.nextSlot()
                val verticalChanged =
                    if (previous is Int && currentVertical == previous) {
                        false
                    } else {
                        composerImpl.updateValue(currentVertical)
                        true
                    }
                dirty = dirty or if (verticalChanged) 256 else 128
            }
            // The content lambda is compared by instance only when the caller left its flags
            // unset: 2048 if it is a different instance, 1024 if not.
            if ((changed and 0xc00) == 0) {
                dirty = dirty or if (composerImpl.changedInstance(content)) 2048 else 1024
            }
            // The mask keeps bit 0 and one flag bit per argument. 1170 is 0x492, which means bit 0
            // is clear and every argument is unchanged. Example: modifier 2, horizontal 0x10,
            // vertical 0x80, content 0x400 give exactly 0x492, so the group is skipped.
            if ((dirty and 0x493) == 1170 && composerImpl.skipping) {
                composerImpl.skipToGroupEnd()
            } else {
                // Defaults are applied only on the path that composes. An omitted modifier becomes
                // the empty modifier companion, and an omitted vertical alignment becomes 0.
                if (modifierDefaulted != 0) {
                    currentModifier = ModifierCompanion.instance
                }
                currentHorizontal = 0
                if (verticalDefaulted != 0) {
                    currentVertical = 0
                }
                // The factory is remembered once per position. On later passes the slot already
                // holds it, so the same factory object is reused.
                composerImpl.startReplaceableGroup(1849434622)
                var remembered = composerImpl.rememberedValue()
                if (remembered === Slots.empty) {
                    remembered = ContainerFactory.instance
                    composerImpl.updateRememberedValue(remembered)
                }
                composerImpl.end(false)
                @Suppress("UNCHECKED_CAST")
                val factory = remembered as () -> Any?
                composerImpl.startReplaceableGroup(-683746039)
                composerImpl.startReplaceableGroup(-548224868)
                // When inserting, a new node comes from the factory; otherwise the existing node
                // at this position is reused, and the updater calls below change only its fields.
                composerImpl.startNode()
                if (composerImpl.inserting) {
                    composerImpl.createNode(factory)
                } else {
                    composerImpl.useNode()
                }
                // Each Updater.set writes its value into the node through the NodeUpdater with
                // that number. The numbers tie each value to its field, so they must stay as they
                // are.
                Updater.set(composerImpl, currentModifier, NodeUpdater(10))
                Updater.set(composerImpl, VerticalAlignment(currentVertical), NodeUpdater(11))
                Updater.set(composerImpl, HorizontalAlignment(0), NodeUpdater(12))
                // Shifting dirty right by 6 moves the content's flag bits into the 0x70 slot, so
                // the lambda learns whether its parent treated it as changed.
                content.invoke(ContainerScope.instance, composerImpl, ((dirty shr 6) and 0x70) or 6)
                composerImpl.end(true)
                composerImpl.end(false)
                composerImpl.end(false)
            }
            // The three end calls above close the node and both replaceable groups opened inside
            // this call; the restart group opened at the start is closed here. A null scope means
            // nothing read here can trigger recomposition, so no restart lambda is stored.
            val scope = composerImpl.endRestartGroup()
            if (scope != null) {
                scope.block =
                    ContainerRestartLambda(currentModifier, currentHorizontal, currentVertical, content, changed, defaults)
            }
        }

        /**
         * Returns a new array two longer, with key and value at index and index + 1 and the old
         * tail shifted right. Example: [a,b,c,d] at index 2 becomes [a,b,k,v,c,d]. The index must
         * lie in 0..size, or copyInto throws.
         */
        @JvmStatic
        fun insertEntryAtIndex(array: Array<Any?>, index: Int, key: Any?, value: Any?): Array<Any?> {
            val result = arrayOfNulls<Any>(array.size + 2)
            array.copyInto(result, endIndex = index)
            array.copyInto(result, index + 2, index, array.size)
            result[index] = key
            result[index + 1] = value
            return result
        }

        /**
         * Returns a new array two shorter without the elements at index and index + 1. Example:
         * [a,b,k,v,c,d] at index 2 gives [a,b,c,d]. The index must leave room for both elements.
         */
        @JvmStatic
        fun removeEntryAtIndex(array: Array<Any?>, index: Int): Array<Any?> {
            val result = arrayOfNulls<Any>(array.size - 2)
            array.copyInto(result, endIndex = index)
            array.copyInto(result, index, index + 2, array.size)
            return result
        }

        /**
         * Returns a new array one shorter without the element at index; for example [a,b,c] at
         * index 1 gives [a,c]. The input array is not changed.
         */
        @JvmStatic
        fun removeNodeAtIndex(array: Array<Any?>, index: Int): Array<Any?> {
            val result = arrayOfNulls<Any>(array.size - 1)
            array.copyInto(result, endIndex = index)
            array.copyInto(result, index, index + 1, array.size)
            return result
        }

        /** Appends [count] comma-separated "?" placeholders. */
        @JvmStatic
        fun appendPlaceholders(count: Int, builder: StringBuilder) {
            // A comma follows every mark except the last, so a count of 3 appends "?,?,?". A count
            // of 0 or less appends nothing.
            for (index in 0 until count) {
                builder.append("?")
                if (index < count - 1) {
                    builder.append(",")
                }
            }
        }

        /**
         * Suspends until the future finishes and returns its value. An execution failure is
         * rethrown as its cause, and cancelling the coroutine cancels the future.
         */
        @JvmStatic
        suspend fun awaitFuture(future: ListenableFuture<*>): Any? {
            try {
                // The fast path reads a finished future at once, without registering a listener or
                // suspending.
                if (future.isDone) {
                    return Futures.getUninterruptibly(future)
                }
            } catch (e: ExecutionException) {
                // The ExecutionException wrapper is dropped, so callers catch the original
                // exception type.
                throw e.cause!!
            }
            // ToContinuation resumes the coroutine when the future completes. With the direct
            // executor it runs on whatever thread completes the future.
            return suspendCancellableCoroutine { continuation ->
                future.addListener(ToContinuation(future, continuation), DirectExecutor.INSTANCE)
                // cancel(false) asks the future to stop without interrupting a thread that is
                // already running it.
                continuation.invokeOnCancellation { future.cancel(false) }
            }
        }

        /**
         * The background is appended after the existing modifiers and wraps the colour in a
         * FixedColorProvider, so a later background in the chain is the one found last when
         * folding.
         */
        @JvmStatic
        fun background(modifier: GlanceModifier, color: Long): GlanceModifier {
            return modifier.then(BackgroundModifier(FixedColorProvider(color)))
        }

        /**
         * A null handler gives null without creating a proxy.
         */
        @JvmStatic
        fun createProxy(type: Class<*>, handler: InvocationHandler?): Any? {
            if (handler == null) {
                return null
            }
            // The proxy implements only the given type, loaded with this class's loader;
            // java.lang.reflect.Proxy requires that type to be an interface.
            return Proxy.newProxyInstance(GlanceWidgetUtils::class.java.classLoader, arrayOf(type), handler)
        }

        /**
         * Clamps value to [minimum, maximum]. Example: (5.0, 0.0, 3.0) gives 3.0, and (-1.0, 0.0,
         * 3.0) gives 0.0. A NaN value fails both comparisons and comes back as NaN.
         */
        @JvmStatic
        fun coerceDouble(value: Double, minimum: Double, maximum: Double): Double {
            if (minimum > maximum) {
                throw IllegalArgumentException(
                    "Cannot coerce value to an empty range: maximum " + maximum +
                        " is less than minimum " + minimum + "."
                )
            }
            if (value < minimum) {
                return minimum
            }
            if (value > maximum) {
                return maximum
            }
            return value
        }

        /**
         * Float version of coerceDouble, with the same exception for an inverted range and the
         * same NaN pass-through.
         */
        @JvmStatic
        fun coerceFloat(value: Float, minimum: Float, maximum: Float): Float {
            if (minimum > maximum) {
                throw IllegalArgumentException(
                    "Cannot coerce value to an empty range: maximum " + maximum +
                        " is less than minimum " + minimum + "."
                )
            }
            if (value < minimum) {
                return minimum
            }
            if (value > maximum) {
                return maximum
            }
            return value
        }

        @JvmStatic
        fun createListenerHolder(looper: Looper, listener: ListenerCallback, tag: String): ListenerHolder {
            // The looper is checked before the holder is built, so a null looper fails here with
            // the given message; the listener and tag are not checked.
            Preconditions.checkNotNull(looper, "Looper must not be null")
            return ListenerHolder(looper, listener, tag)
        }

        /**
         * Returns null when the key is missing or when getInt throws because the value cannot
         * become an int; the exception is swallowed. org.json's getInt also accepts numbers and
         * numeric strings it can coerce, such as "12".
         */
        @JvmStatic
        fun getIntOrNull(json: JSONObject, key: String): Int? {
            var value: Int? = null
            try {
                if (json.has(key)) {
                    value = json.getInt(key)
                }
            } catch (e: Exception) {
            }
            return value
        }

        @JvmStatic
        fun getPickImagesLimit(options: MediaSelectionOptions): Int {
            val limit = options.limit
            val sdkInt = Build.VERSION.SDK_INT
            // getPickImagesMaxLimit is called only on API 33 and later, or on API 30 and later
            // with SDK extension 2 or higher. Otherwise there is no platform cap, and
            // Int.MAX_VALUE stands in for it.
            val pickImagesMaxLimit =
                if (
                    sdkInt >= Build.VERSION_CODES.TIRAMISU ||
                        sdkInt >= Build.VERSION_CODES.R && SdkExtensionsCompat.getExtensionVersion() >= 2
                ) {
                    MediaStore.getPickImagesMaxLimit()
                } else {
                    Int.MAX_VALUE
                }
            // The smaller of the requested limit and the cap wins, and a null limit gives the cap.
            // Example: limit 5 with cap 100 gives 5, and limit 500 gives 100.
            return if (limit != null && limit < pickImagesMaxLimit) Math.toIntExact(limit) else pickImagesMaxLimit
        }

        /**
         * A missing key does nothing. A value that is not an object, or a missing "Uid", throws
         * inside the try and is swallowed; in that case the reads of "Nev" and "Leiras" are
         * skipped.
         */
        @JvmStatic
        fun readNamedObject(json: JSONObject, key: String) {
            try {
                if (json.has(key)) {
                    val nested = json.getJSONObject(key)
                    nested.getString("Uid")
                    getStringOrNull(nested, "Nev")
                    getStringOrNull(nested, "Leiras")
                }
            } catch (e: Exception) {
            }
        }

        /**
         * The file is opened in MODE_PRIVATE under the fixed name, so every caller reads and
         * writes the same preference set.
         */
        @JvmStatic
        fun getMessagingPreferences(context: Context): SharedPreferences {
            // applicationContext can be null, so the given context is the fallback.
            return (context.applicationContext ?: context).getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE)
        }

        /**
         * Returns null for a missing key, and also when getString throws; the exception is
         * swallowed.
         */
        @JvmStatic
        fun getStringOrNull(json: JSONObject, key: String): String? {
            var value: String? = null
            try {
                if (json.has(key)) {
                    value = json.getString(key)
                }
            } catch (e: Exception) {
            }
            return value
        }

        /** Returns the five-bit segment of [hash] starting at [shift]. */
        @JvmStatic
        fun indexSegment(hash: Int, shift: Int): Int = (hash shr shift) and 0x1f

        /**
         * The block runs lazily: each call to next resumes it up to its next yield, and it stops
         * once the block returns.
         */
        @JvmStatic
        fun sequenceIterator(block: suspend SequenceScope<Any?>.() -> Unit): Iterator<Any?> = iterator(block)

        /**
         * The list has a fixed single element; add, remove and set throw
         * UnsupportedOperationException.
         */
        @JvmStatic
        fun singletonListOf(value: Any?): List<Any?> = Collections.singletonList(value)

        /**
         * Only works inside a coroutine whose context carries the receiver element. It hands the
         * content on and never returns normally, which the Nothing return type requires.
         */
        @JvmStatic
        suspend fun provideContent(content: ComposableLambda): Nothing {
            // Without the receiver in the current coroutine context the call fails at once with
            // IllegalStateException, before the content is used.
            val receiver =
                currentCoroutineContext()[ReceiverKey.instance]
                    ?: throw IllegalStateException(
                        "provideContent requires a ContentReceiver and should only be called from GlanceAppWidget.provideGlance"
                    )
            receiver.provideContent(content)
        }
    }

    /**
     * Subclasses supply these hooks for FutureNode and FutureHolder fields; the static helpers
     * above do not call them.
     */
    abstract fun setNext(node: FutureNode?, next: FutureNode?)

    abstract fun setThread(node: FutureNode?, thread: Thread?)

    abstract fun compareAndSetListener(
        future: FutureHolder?,
        expected: FutureListener?,
        update: FutureListener?,
    ): Boolean

    abstract fun compareAndSetValue(future: FutureHolder?, expected: Any?, update: Any?): Boolean

    abstract fun compareAndSetNode(future: FutureHolder?, expected: FutureNode?, update: FutureNode?): Boolean

    @Throws(InvalidProtocolBufferException::class)
    abstract fun decodeUtf8(bytes: ByteArray, index: Int, size: Int): String

    abstract fun encodeUtf8(text: String, bytes: ByteArray, offset: Int, length: Int): Int

    abstract fun validateUtf8(bytes: ByteArray, index: Int, limit: Int): Int
}
