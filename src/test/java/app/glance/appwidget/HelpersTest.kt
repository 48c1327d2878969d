package app.glance.appwidget

import android.os.Looper
import app.glance.appwidget.GlanceWidgetUtils.Companion as U
import callbacks.ListenerCallback
import com.google.common.util.concurrent.SettableFuture
import java.io.File
import java.lang.reflect.InvocationHandler
import java.util.concurrent.Callable
import kotlin.time.DurationUnit
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import picker.MediaSelectionOptions

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private fun failsWith(future: SettableFuture<Any?>, later: Boolean) {
        val thrown = assertThrows(IllegalStateException::class.java) {
            runBlocking {
                val result = async { U.awaitFuture(future) }
                if (later) {
                    yield()
                }
                future.setException(IllegalStateException("boom"))
                result.await()
            }
        }
        assertEquals("boom", thrown.message)
    }

    @Test
    fun awaitFuture() {
        val done = SettableFuture.create<Any?>()
        done.set("now")
        assertEquals("now", runBlocking { U.awaitFuture(done) })

        val later = SettableFuture.create<Any?>()
        val value = runBlocking {
            val result = async { U.awaitFuture(later) }
            yield()
            assertFalse(result.isCompleted)
            later.set("later")
            result.await()
        }
        assertEquals("later", value)

        failsWith(SettableFuture.create(), later = false)
        failsWith(SettableFuture.create(), later = true)

        val pending = SettableFuture.create<Any?>()
        runBlocking {
            val job = launch { U.awaitFuture(pending) }
            yield()
            job.cancelAndJoin()
        }
        assertTrue(pending.isCancelled)
    }

    @Test
    fun durations() {
        assertEquals(6_000_000_000L, U.intToDuration(3, DurationUnit.SECONDS))
        assertEquals(17_280_000_000_001L, U.longToDuration(100_000, DurationUnit.DAYS))
        assertEquals(-6_000_000_000L, U.longToDuration(-3, DurationUnit.SECONDS))
    }

    @Test
    fun wrapJson() {
        val nested = mapOf("a" to listOf(1, null, intArrayOf(2, 3)), "b" to mapOf("c" to "d"))
        assertEquals("""{"a":[1,null,[2,3]],"b":{"c":"d"}}""", U.wrapJson(nested).toString())
        assertSame(JSONObject.NULL, U.wrapJson(null))
        assertNull(U.wrapJson(mapOf(1 to "x")))
        assertEquals("/tmp/x", U.wrapJson(File("/tmp/x")))
        assertNull(U.wrapJson(Pair(1, 2)))
    }

    @Test
    fun jsonReaders() {
        val json = JSONObject("""{"n":7,"s":"x","bad":"abc","obj":{"Uid":"u"}}""")
        assertEquals(7, U.getIntOrNull(json, "n"))
        assertNull(U.getIntOrNull(json, "missing"))
        assertNull(U.getIntOrNull(json, "bad"))
        assertEquals("x", U.getStringOrNull(json, "s"))
        assertNull(U.getStringOrNull(json, "missing"))
        U.readNamedObject(json, "obj")
        U.readNamedObject(json, "missing")
        U.readNamedObject(json, "bad")
    }

    @Test
    fun statusForCode() {
        val listed = U.statusForCode(4001)
        assertEquals(4001, listed.statusCode)
        assertEquals("DUPLICATE_LISTENER", listed.statusMessage)
        assertEquals("unknown status code: 4011", U.statusForCode(4011).statusMessage)
    }

    @Test
    fun getPickImagesLimit() {
        assertEquals(100, U.getPickImagesLimit(MediaSelectionOptions(null)))
        assertEquals(5, U.getPickImagesLimit(MediaSelectionOptions(5)))
        assertEquals(100, U.getPickImagesLimit(MediaSelectionOptions(500)))
    }

    @Test
    fun getMessagingPreferences() {
        val context = RuntimeEnvironment.getApplication()
        U.getMessagingPreferences(context).edit().putString("token", "t1").commit()
        assertEquals("t1", context.getSharedPreferences("com.google.firebase.messaging", 0).getString("token", null))
    }

    @Test
    fun createListenerHolder() {
        val listener = object : ListenerCallback {}
        val holder = U.createListenerHolder(Looper.getMainLooper(), listener, "tag")
        assertSame(listener, holder.listener)
        assertSame(Looper.getMainLooper(), holder.looper)
        assertEquals("tag", holder.tag)
    }

    @Test
    fun createProxy() {
        val handler = InvocationHandler { _, method, _ -> "called " + method.name }
        assertEquals("called call", (U.createProxy(Callable::class.java, handler) as Callable<*>).call())
        assertNull(U.createProxy(Callable::class.java, null))
    }

    @Test
    fun numberHelpers() {
        assertEquals(listOf(1, 3, 5), U.stepByTwo(1..6).toList())
        assertEquals(listOf(6, 4, 2), U.stepByTwo(6 downTo 1).toList())
        assertEquals(0..4, U.rangeUntil(0, 5))
        assertTrue(U.rangeUntil(0, Int.MIN_VALUE).isEmpty())
        assertEquals(18446744073709551615.0, U.unsignedToDouble(-1), 0.0)
        assertEquals(1.0, U.coerceDouble(5.0, 0.0, 1.0), 0.0)
        assertEquals(0f, U.coerceFloat(-5f, 0f, 1f), 0f)
        assertThrows(IllegalArgumentException::class.java) { U.coerceDouble(0.5, 1.0, 0.0) }
        assertThrows(IllegalArgumentException::class.java) { U.coerceFloat(0.5f, 1f, 0f) }
        assertTrue(U.coerceDouble(Double.NaN, 0.0, 1.0).isNaN())
        assertTrue(U.coerceFloat(Float.NaN, 0f, 1f).isNaN())
        assertEquals(19, U.indexSegment(0x12345678, 5))
        assertEquals(31, U.indexSegment(-1, 30))
    }

    @Test
    fun slotArrays() {
        val inserted = U.insertEntryAtIndex(arrayOf("a", "b", "c", "d"), 2, "k", "v")
        assertArrayEquals(arrayOf("a", "b", "k", "v", "c", "d"), inserted)
        assertArrayEquals(arrayOf("a", "b", "c", "d"), U.removeEntryAtIndex(inserted, 2))
        assertArrayEquals(arrayOf("a", "c"), U.removeNodeAtIndex(arrayOf("a", "b", "c"), 1))
    }

    @Test
    fun appendPlaceholders() {
        val builder = StringBuilder("IN (")
        U.appendPlaceholders(3, builder)
        assertEquals("IN (?,?,?", builder.toString())
        U.appendPlaceholders(0, builder)
        assertEquals("IN (?,?,?", builder.toString())
    }

    @Test
    fun sequenceAndListHelpers() {
        var started = false
        val iterator = U.sequenceIterator {
            started = true
            yield(1)
            yield(2)
        }
        assertFalse(started)
        assertEquals(listOf(1, 2), iterator.asSequence().toList())
        val list = U.singletonListOf("x")
        assertEquals(listOf("x"), list)
        assertThrows(UnsupportedOperationException::class.java) { (list as MutableList<Any?>).add("y") }
    }
}
