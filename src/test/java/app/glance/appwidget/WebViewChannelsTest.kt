/*
 * Drives the Pigeon message handlers for SslCertificate and WebView through an in-process
 * messenger. send encodes the arguments with the registrar's codec; the handler decodes them and
 * calls the fake host API, and the reply comes back as a list. The fake hosts record each call in
 * calls, and setting failure makes the next recorded call throw, which shows how errors are
 * encoded. A null API must unregister every channel, and a WebView created over a channel must
 * land in the registrar's instance manager under the id that was sent.
 */
package app.glance.appwidget

import android.net.http.SslCertificate
import android.webkit.DownloadListener
import android.webkit.WebView
import java.lang.reflect.Proxy
import java.util.Date
import messaging.LocalBinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import webview.FlutterError
import webview.PigeonRegistrar
import webview.SslCertificateHost
import webview.WebViewHostApi

@RunWith(RobolectricTestRunner::class)
class WebViewChannelsTest {
    private val messenger = LocalBinaryMessenger()
    private val registrar = PigeonRegistrar()
    private val codec = registrar.getCodec()
    private val calls = ArrayList<List<Any?>>()
    private var failure: Throwable? = null
    @Suppress("DEPRECATION")
    private val certificate = SslCertificate("CN=site.test", "CN=issuer.test", Date(1_000L), Date(2_000L))
    private val url = "https://site.test/"

    private fun rec(vararg call: Any?) {
        // A set failure is thrown before the call is recorded, so failing calls leave calls
        // unchanged.
        failure?.let { throw it }
        calls.add(call.toList())
    }

    private val ssl = object : SslCertificateHost {
        override val pigeonRegistrar = registrar
        override fun getIssuedBy(certificate: SslCertificate) = certificate.issuedBy.also { rec("getIssuedBy") }
        override fun getIssuedTo(certificate: SslCertificate) = certificate.issuedTo.also { rec("getIssuedTo", certificate) }
        override fun getValidNotAfterMsSinceEpoch(certificate: SslCertificate) =
            certificate.validNotAfterDate.time.also { rec("getValidNotAfter", certificate) }
        // The not-before and X509 getters record nothing, and getIssuedBy records only its name.
        override fun getValidNotBeforeMsSinceEpoch(certificate: SslCertificate) = certificate.validNotBeforeDate.time
        override fun getX509Certificate(certificate: SslCertificate) = certificate.x509Certificate
    }

    // Records every WebView call by method name; only the constructor and getUrl give values back.
    private val web = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewHostApi::class.java)) { _, method, args ->
        when (method.name) {
            "getPigeonRegistrar" -> registrar
            "pigeon_defaultConstructor" -> WebView(RuntimeEnvironment.getApplication()).also { rec(method.name, it) }
            else -> rec(method.name, *args).let { if (method.name == "getUrl") url else null }
        }
    } as WebViewHostApi

    /**
     * A channel with no handler gives a null reply, which reaches the caller as null.
     */
    private fun send(channel: String, vararg args: Any?): List<*>? {
        val reply = messenger.send("dev.flutter.pigeon.webview_flutter_android.$channel", codec.encodeMessage(args.toList()))
        return codec.decodeMessage(reply) as List<*>?
    }

    @Test
    fun sslCertificateChannelsAnswerForTheInstance() {
        GlanceWidgetUtils.setUpSslCertificateHandlers(messenger, ssl)
        // The getter's result comes back as the only element of the reply list.
        val issuedTo = send("SslCertificate.getIssuedTo", certificate)!!.single() as SslCertificate.DName
        assertEquals("site.test", issuedTo.cName)
        assertEquals(listOf(2_000L), send("SslCertificate.getValidNotAfterMsSinceEpoch", certificate))
        // Only the getters that record appear here, in the order they were called.
        assertEquals(listOf(listOf("getIssuedTo", certificate), listOf("getValidNotAfter", certificate)), calls)
    }

    @Test
    fun failuresAreAnsweredWithWrapErrorItems() {
        GlanceWidgetUtils.setUpSslCertificateHandlers(messenger, ssl)
        failure = FlutterError("denied", "No access", 42L)
        // A FlutterError is sent as its code, message and details.
        assertEquals(listOf("denied", "No access", 42L), send("SslCertificate.getIssuedBy", certificate))
        failure = IllegalStateException("broken")
        val reply = send("SslCertificate.getIssuedBy", certificate)!!
        // Any other Throwable is sent as its simple class name, its toString() and a "Cause: ...,
        // Stacktrace: ..." string.
        assertEquals(listOf("IllegalStateException", "java.lang.IllegalStateException: broken"), reply.take(2))
        assertTrue((reply[2] as String).startsWith("Cause: null, Stacktrace: java.lang.IllegalStateException: broken"))
    }

    @Test
    fun nullApiClearsEveryChannel() {
        GlanceWidgetUtils.setUpSslCertificateHandlers(messenger, ssl)
        GlanceWidgetUtils.setUpWebViewHandlers(messenger, web)
        // The APIs have one method per channel, named after it.
        val channels = listOf(SslCertificateHost::class.java to "SslCertificate.", WebViewHostApi::class.java to "WebView.")
            .flatMap { (api, prefix) -> api.methods.map { prefix + it.name }.filter { !it.endsWith("PigeonRegistrar") } }
        // getPigeonRegistrar is an accessor rather than a channel, so it is filtered out. The two
        // APIs give 28 channels, and adding or removing an API method changes this count.
        assertEquals(28, channels.size)
        // Every channel answers something while handlers are set, even when it is sent no
        // arguments.
        channels.forEach { assertNotNull(it, send(it)) }
        GlanceWidgetUtils.setUpSslCertificateHandlers(messenger, null)
        GlanceWidgetUtils.setUpWebViewHandlers(messenger, null)
        channels.forEach { assertNull(it, send(it)) }
    }

    @Test
    fun webViewChannelsReachTheirMethods() {
        GlanceWidgetUtils.setUpWebViewHandlers(messenger, web)
        // The constructor channel replies with a single null and registers the new WebView under
        // id 7.
        assertEquals(listOf(null), send("WebView.pigeon_defaultConstructor", 7))
        val view = calls.single()[1] as WebView
        assertSame(view, registrar.instanceManager.getInstance(7))
        val listener = DownloadListener { _, _, _, _, _ -> }
        // Registered under id 8, so the setDownloadListener call below can resolve to this
        // listener.
        registrar.instanceManager.addDartCreatedInstance(8, listener)
        val headers = mapOf("Accept" to "text/html")
        send("WebView.loadUrl", view, url, headers)
        assertEquals(listOf(url), send("WebView.getUrl", view))
        // A method with no result replies with a single null.
        assertEquals(listOf(null), send("WebView.goForward", view))
        send("WebView.setDownloadListener", view, listener)
        val expected = listOf(
            listOf("pigeon_defaultConstructor", view),
            listOf("loadUrl", view, url, headers),
            listOf("getUrl", view),
            listOf("goForward", view),
            listOf("setDownloadListener", view, listener),
        )
        assertEquals(expected, calls)
    }
}
