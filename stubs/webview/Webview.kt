// Stand-in for the WebView plugin's generated host API: codec, instance registry, APIs and channel handlers.
package webview

import android.net.http.SslCertificate
import android.webkit.DownloadListener
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import app.glance.appwidget.GlanceWidgetUtils
import channels.BasicMessageChannel
import channels.MessageCodec
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.cert.X509Certificate
import java.util.IdentityHashMap

class FlutterError(val code: String, override val message: String? = null, val details: Any? = null) : Throwable()

/** A type byte, then the value; lists and maps carry their size, strings and byte arrays their length. */
open class PigeonCodec : MessageCodec<Any?> {
    /**
     * The type bytes match Flutter's StandardMessageCodec only up to long, since Flutter uses 6
     * for double, 7 for string, 8 for byte arrays, 12 for lists and 13 for maps. Sizes here are
     * fixed four-byte ints, where Flutter writes a variable-length size and pads doubles to an
     * eight-byte boundary.
     */
    override fun encodeMessage(message: Any?): ByteArray =
        ByteArrayOutputStream().also { writeValue(DataOutputStream(it), message) }.toByteArray()

    override fun decodeMessage(message: ByteArray?): Any? =
        message?.let { readValue(DataInputStream(ByteArrayInputStream(it))) }

    private fun writeValue(out: DataOutputStream, value: Any?) {
        when (value) {
            null -> out.writeByte(0)
            is Boolean -> out.writeByte(if (value) 1 else 2)
            is Int -> out.apply { writeByte(3) }.writeInt(value)
            is Long -> out.apply { writeByte(4) }.writeLong(value)
            is Double -> out.apply { writeByte(5) }.writeDouble(value)
            is String -> writeBytes(out, 6, value.toByteArray())
            is ByteArray -> writeBytes(out, 7, value)
            is List<*> -> {
                out.apply { writeByte(8) }.writeInt(value.size)
                value.forEach { writeValue(out, it) }
            }
            is Map<*, *> -> {
                out.apply { writeByte(9) }.writeInt(value.size)
                value.forEach { (k, v) -> writeValue(out, k); writeValue(out, v) }
            }
            else -> writeOther(out, value)
        }
    }

    private fun writeBytes(out: DataOutputStream, type: Int, bytes: ByteArray) {
        out.apply { writeByte(type) }.writeInt(bytes.size)
        out.write(bytes)
    }

    protected open fun writeOther(out: DataOutputStream, value: Any) {
        throw IllegalArgumentException("Unsupported value: $value")
    }

    private fun readValue(input: DataInputStream): Any? = readValueOfType(input.readUnsignedByte(), input)

    protected open fun readValueOfType(type: Int, input: DataInputStream): Any? =
        when (type) {
            0 -> null
            1 -> true
            2 -> false
            3 -> input.readInt()
            4 -> input.readLong()
            5 -> input.readDouble()
            6 -> String(ByteArray(input.readInt()).also { input.readFully(it) })
            7 -> ByteArray(input.readInt()).also { input.readFully(it) }
            8 -> List(input.readInt()) { readValue(input) }
            9 -> LinkedHashMap<Any?, Any?>().apply { repeat(input.readInt()) { put(readValue(input), readValue(input)) } }
            else -> throw IllegalArgumentException("Unknown type byte: $type")
        }
}

/**
 * Every instance is held strongly and none is ever removed. Pigeon's instance manager keeps weak
 * references to host instances and tells Dart when one is collected.
 */
class InstanceManager {
    private val instances = HashMap<Long, Any>()
    private val identifiers = IdentityHashMap<Any, Long>()
    private var nextHostIdentifier = 1L shl 16

    fun addDartCreatedInstance(identifier: Long, instance: Any) {
        require(identifier !in instances) { "Identifier $identifier is taken" }
        instances[identifier] = instance
        identifiers[instance] = identifier
    }

    fun addHostCreatedInstance(instance: Any): Long {
        while (nextHostIdentifier in instances) nextHostIdentifier++
        return nextHostIdentifier.also { addDartCreatedInstance(it, instance) }
    }

    fun getIdentifier(instance: Any): Long? = identifiers[instance]

    /**
     * An unknown identifier throws here, where Pigeon's getInstance returns null.
     */
    fun getInstance(identifier: Long): Any = instances[identifier] ?: error("No instance for identifier $identifier")
}

class PigeonRegistrar(val instanceManager: InstanceManager = InstanceManager()) {
    private val codec = object : PigeonCodec() {
        override fun writeOther(out: DataOutputStream, value: Any) {
            out.writeByte(INSTANCE)
            out.writeLong(instanceManager.getIdentifier(value) ?: instanceManager.addHostCreatedInstance(value))
        }

        override fun readValueOfType(type: Int, input: DataInputStream): Any? =
            if (type == INSTANCE) instanceManager.getInstance(input.readLong()) else super.readValueOfType(type, input)
    }

    fun getCodec(): PigeonCodec = codec

    private companion object {
        const val INSTANCE = 128
    }
}

interface SslCertificateHost {
    val pigeonRegistrar: PigeonRegistrar

    fun getIssuedBy(certificate: SslCertificate): SslCertificate.DName?

    fun getIssuedTo(certificate: SslCertificate): SslCertificate.DName?

    fun getValidNotAfterMsSinceEpoch(certificate: SslCertificate): Long?

    fun getValidNotBeforeMsSinceEpoch(certificate: SslCertificate): Long?

    fun getX509Certificate(certificate: SslCertificate): X509Certificate?
}

interface WebViewHostApi {
    val pigeonRegistrar: PigeonRegistrar

    fun pigeon_defaultConstructor(): WebView

    fun setDownloadListener(webView: WebView, listener: DownloadListener?)

    fun settings(webView: WebView): WebSettings

    fun setWebChromeClient(webView: WebView, client: WebChromeClient?)

    fun setBackgroundColor(webView: WebView, color: Long)

    fun destroy(webView: WebView)

    fun loadData(webView: WebView, data: String, mimeType: String?, encoding: String?)

    fun loadDataWithBaseUrl(
        webView: WebView,
        baseUrl: String?,
        data: String,
        mimeType: String?,
        encoding: String?,
        historyUrl: String?,
    )

    fun loadUrl(webView: WebView, url: String, headers: Map<String, String>)

    fun postUrl(webView: WebView, url: String, data: ByteArray)

    fun getUrl(webView: WebView): String?

    fun goForward(webView: WebView)

    fun canGoBack(webView: WebView): Boolean

    fun canGoForward(webView: WebView): Boolean

    fun goBack(webView: WebView)

    fun reload(webView: WebView)

    fun clearCache(webView: WebView, includeDiskFiles: Boolean)

    fun evaluateJavascript(webView: WebView, javascript: String, callback: ValueCallback<String?>)

    fun getTitle(webView: WebView): String?

    fun setWebContentsDebuggingEnabled(enabled: Boolean)

    fun setWebViewClient(webView: WebView, client: WebViewClient?)

    fun addJavaScriptChannel(webView: WebView, channel: Any)

    fun removeJavaScriptChannel(webView: WebView, name: String)
}

/** Replies [result] as a one-item list (null for Unit), or wrapError's items when the call throws. */
private inline fun answer(reply: (Any?) -> Unit, call: () -> Any?) {
    val result = try {
        call().takeUnless { it == Unit }
    } catch (e: Throwable) {
        return reply(GlanceWidgetUtils.wrapError(e))
    }
    reply(listOf(result))
}

private fun Any?.toId(): Long = (this as Number).toLong()

class SslCertificateHandler(private val api: SslCertificateHost, private val call: Int) :
    BasicMessageChannel.MessageHandler<Any?> {
    override fun onMessage(message: Any?, reply: (Any?) -> Unit) = answer(reply) {
        val certificate = (message as List<*>)[0] as SslCertificate
        when (call) {
            0 -> api.getIssuedBy(certificate)
            1 -> api.getIssuedTo(certificate)
            2 -> api.getValidNotAfterMsSinceEpoch(certificate)
            3 -> api.getValidNotBeforeMsSinceEpoch(certificate)
            4 -> api.getX509Certificate(certificate)
            else -> throw IllegalArgumentException("No SslCertificate call $call")
        }
    }
}

class WebViewHandler(private val api: WebViewHostApi, private val call: Int) : BasicMessageChannel.MessageHandler<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun onMessage(message: Any?, reply: (Any?) -> Unit): Unit = answer(reply) {
        val args = message as List<Any?>
        val instances = api.pigeonRegistrar.instanceManager
        fun view() = args[0] as WebView
        when (call) {
            0 -> instances.addDartCreatedInstance(args[0].toId(), api.pigeon_defaultConstructor())
            1 -> api.setDownloadListener(view(), args[1] as DownloadListener?)
            2 -> instances.addDartCreatedInstance(args[1].toId(), api.settings(view()))
            3 -> api.setWebChromeClient(view(), args[1] as WebChromeClient?)
            4 -> api.setBackgroundColor(view(), args[1].toId())
            5 -> api.destroy(view())
            6 -> api.loadData(view(), args[1] as String, args[2] as String?, args[3] as String?)
            7 -> api.loadDataWithBaseUrl(
                view(), args[1] as String?, args[2] as String, args[3] as String?, args[4] as String?, args[5] as String?,
            )
            8 -> api.loadUrl(view(), args[1] as String, args[2] as Map<String, String>)
            9 -> api.postUrl(view(), args[1] as String, args[2] as ByteArray)
            10 -> api.getUrl(view())
            11 -> api.goForward(view())
            12 -> api.canGoBack(view())
            13 -> api.canGoForward(view())
            14 -> api.goBack(view())
            15 -> api.reload(view())
            16 -> api.clearCache(view(), args[1] as Boolean)
            17 -> return api.evaluateJavascript(view(), args[1] as String) { answer(reply) { it } }
            18 -> api.getTitle(view())
            19 -> api.setWebContentsDebuggingEnabled(args[0] as Boolean)
            20 -> api.setWebViewClient(view(), args[1] as WebViewClient?)
            21 -> api.addJavaScriptChannel(view(), args[1]!!)
            22 -> api.removeJavaScriptChannel(view(), args[1] as String)
            else -> throw IllegalArgumentException("No WebView call $call")
        }
    }
}
