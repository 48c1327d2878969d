/*
 * Pins the results of many small GlanceWidgetUtils helpers with worked values and edge cases, with
 * one test per group of related helpers. Most tests call the helpers directly with no setup. The
 * preferences and listener-holder tests use the Robolectric application and its main looper.
 */
package app.glance.appwidget

import android.os.Looper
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
    /**
     * With later = false, the exception is set before the async body has run, since runBlocking's
     * single thread only starts that body at the first suspension, so awaitFuture meets a future
     * that has already failed. With later = true, yield comes first, so awaitFuture is already
     * suspended when the future fails. Both cases must surface the cause itself, with its message.
     */
    private fun failsWith(future: SettableFuture<Any?>, later: Boolean) {
        val thrown = assertThrows(IllegalStateException::class.java) {
            runBlocking {
                val result = async { GlanceWidgetUtils.awaitFuture(future) }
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
        assertEquals("now", runBlocking { GlanceWidgetUtils.awaitFuture(done) })

        val later = SettableFuture.create<Any?>()
        // yield lets the async body start and suspend on the unfinished future.
        val value = runBlocking {
            val result = async { GlanceWidgetUtils.awaitFuture(later) }
            yield()
            assertFalse(result.isCompleted)
            later.set("later")
            result.await()
        }
        assertEquals("later", value)

        failsWith(SettableFuture.create(), later = false)
        failsWith(SettableFuture.create(), later = true)

        // Cancelling the awaiting coroutine is expected to cancel the future as well.
        val pending = SettableFuture.create<Any?>()
        runBlocking {
            val job = launch { GlanceWidgetUtils.awaitFuture(pending) }
            yield()
            job.cancelAndJoin()
        }
        assertTrue(pending.isCancelled)
    }

    @Test
    fun durations() {
        // The expected values are raw Duration encodings: 3 s is 3e9 ns, doubled to 6e9 with the
        // low bit clear.
        assertEquals(6_000_000_000L, GlanceWidgetUtils.intToDuration(3, DurationUnit.SECONDS))
        // 100 000 days is too many nanoseconds for that range, so it is kept as 8.64e12 ms,
        // doubled plus one. Negative values double the same way.
        assertEquals(17_280_000_000_001L, GlanceWidgetUtils.longToDuration(100_000, DurationUnit.DAYS))
        assertEquals(-6_000_000_000L, GlanceWidgetUtils.longToDuration(-3, DurationUnit.SECONDS))
    }

    @Test
    fun wrapJson() {
        // Lists, maps, null entries and primitive arrays are expected to nest into JSON. A map
        // with a non-string key and a Pair both give null, and a File becomes its path string.
        val nested = mapOf("a" to listOf(1, null, intArrayOf(2, 3)), "b" to mapOf("c" to "d"))
        assertEquals("""{"a":[1,null,[2,3]],"b":{"c":"d"}}""", GlanceWidgetUtils.wrapJson(nested).toString())
        assertSame(JSONObject.NULL, GlanceWidgetUtils.wrapJson(null))
        assertNull(GlanceWidgetUtils.wrapJson(mapOf(1 to "x")))
        assertEquals("/tmp/x", GlanceWidgetUtils.wrapJson(File("/tmp/x")))
        assertNull(GlanceWidgetUtils.wrapJson(Pair(1, 2)))
    }

    @Test
    fun jsonReaders() {
        val json = JSONObject("""{"n":7,"s":"x","bad":"abc","obj":{"Uid":"u"}}""")
        assertEquals(7, GlanceWidgetUtils.getIntOrNull(json, "n"))
        assertNull(GlanceWidgetUtils.getIntOrNull(json, "missing"))
        // A value that is not a number gives null rather than throwing.
        assertNull(GlanceWidgetUtils.getIntOrNull(json, "bad"))
        assertEquals("x", GlanceWidgetUtils.getStringOrNull(json, "s"))
        assertNull(GlanceWidgetUtils.getStringOrNull(json, "missing"))
        // These lines have no assertions; they only check that a present key, a missing key and a
        // key of the wrong type are all read without throwing.
        GlanceWidgetUtils.readNamedObject(json, "obj")
        GlanceWidgetUtils.readNamedObject(json, "missing")
        GlanceWidgetUtils.readNamedObject(json, "bad")
    }

    @Test
    fun statusForCode() {
        // 4001 is a listed code; 4011 is not, and it falls back to a message that names the code.
        val listed = GlanceWidgetUtils.statusForCode(4001)
        assertEquals(4001, listed.statusCode)
        assertEquals("DUPLICATE_LISTENER", listed.statusMessage)
        assertEquals("unknown status code: 4011", GlanceWidgetUtils.statusForCode(4011).statusMessage)
    }

    @Test
    fun getPickImagesLimit() {
        // No limit gives 100, and a limit of 500 is expected to give 100 as well.
        assertEquals(100, GlanceWidgetUtils.getPickImagesLimit(MediaSelectionOptions(null)))
        assertEquals(5, GlanceWidgetUtils.getPickImagesLimit(MediaSelectionOptions(5)))
        assertEquals(100, GlanceWidgetUtils.getPickImagesLimit(MediaSelectionOptions(500)))
    }

    @Test
    fun getMessagingPreferences() {
        val context = RuntimeEnvironment.getApplication()
        // commit() writes synchronously, so the read below sees the token in the preferences file
        // of that name.
        GlanceWidgetUtils.getMessagingPreferences(context).edit().putString("token", "t1").commit()
        assertEquals("t1", context.getSharedPreferences("com.google.firebase.messaging", 0).getString("token", null))
    }

    @Test
    fun createListenerHolder() {
        val listener = object : ListenerCallback {}
        val holder = GlanceWidgetUtils.createListenerHolder(Looper.getMainLooper(), listener, "tag")
        assertSame(listener, holder.listener)
        assertSame(Looper.getMainLooper(), holder.looper)
        assertEquals("tag", holder.tag)
    }

    @Test
    fun createProxy() {
        val handler = InvocationHandler { _, method, _ -> "called " + method.name }
        assertEquals("called call", (GlanceWidgetUtils.createProxy(Callable::class.java, handler) as Callable<*>).call())
        // A null handler gives null instead of a proxy.
        assertNull(GlanceWidgetUtils.createProxy(Callable::class.java, null))
    }

    @Test
    fun numberHelpers() {
        // The step of two keeps the range's direction.
        assertEquals(listOf(1, 3, 5), GlanceWidgetUtils.stepByTwo(1..6).toList())
        assertEquals(listOf(6, 4, 2), GlanceWidgetUtils.stepByTwo(6 downTo 1).toList())
        assertEquals(0..4, GlanceWidgetUtils.rangeUntil(0, 5))
        // An end of Int.MIN_VALUE must give an empty range rather than wrapping around to
        // Int.MAX_VALUE.
        assertTrue(GlanceWidgetUtils.rangeUntil(0, Int.MIN_VALUE).isEmpty())
        // -1 read as unsigned is 2^64 - 1.
        assertEquals(18446744073709551615.0, GlanceWidgetUtils.unsignedToDouble(-1), 0.0)
        assertEquals(1.0, GlanceWidgetUtils.coerceDouble(5.0, 0.0, 1.0), 0.0)
        assertEquals(0f, GlanceWidgetUtils.coerceFloat(-5f, 0f, 1f), 0f)
        // A minimum above the maximum throws, and NaN passes through unchanged.
        assertThrows(IllegalArgumentException::class.java) { GlanceWidgetUtils.coerceDouble(0.5, 1.0, 0.0) }
        assertThrows(IllegalArgumentException::class.java) { GlanceWidgetUtils.coerceFloat(0.5f, 1f, 0f) }
        assertTrue(GlanceWidgetUtils.coerceDouble(Double.NaN, 0.0, 1.0).isNaN())
        assertTrue(GlanceWidgetUtils.coerceFloat(Float.NaN, 0f, 1f).isNaN())
        // The values match an arithmetic shift followed by keeping the low five bits: 0x12345678
        // shr 5 ends in 19, and -1 shr 30 is still -1, whose low five bits are 31.
        assertEquals(19, GlanceWidgetUtils.indexSegment(0x12345678, 5))
        assertEquals(31, GlanceWidgetUtils.indexSegment(-1, 30))
    }

    @Test
    fun slotArrays() {
        // Inserting a key-value pair at index 2 grows the array by two slots. removeEntryAtIndex
        // at 2 drops both slots, while removeNodeAtIndex drops only one.
        val inserted = GlanceWidgetUtils.insertEntryAtIndex(arrayOf("a", "b", "c", "d"), 2, "k", "v")
        assertArrayEquals(arrayOf("a", "b", "k", "v", "c", "d"), inserted)
        assertArrayEquals(arrayOf("a", "b", "c", "d"), GlanceWidgetUtils.removeEntryAtIndex(inserted, 2))
        assertArrayEquals(arrayOf("a", "c"), GlanceWidgetUtils.removeNodeAtIndex(arrayOf("a", "b", "c"), 1))
    }

    @Test
    fun appendPlaceholders() {
        val builder = StringBuilder("IN (")
        GlanceWidgetUtils.appendPlaceholders(3, builder)
        // The three placeholders are separated by commas with no trailing comma, and a count of 0
        // appends nothing.
        assertEquals("IN (?,?,?", builder.toString())
        GlanceWidgetUtils.appendPlaceholders(0, builder)
        assertEquals("IN (?,?,?", builder.toString())
    }

    @Test
    fun sequenceAndListHelpers() {
        var started = false
        val iterator = GlanceWidgetUtils.sequenceIterator {
            started = true
            yield(1)
            yield(2)
        }
        // The block has not run yet, because the iterator stays lazy until it is first asked for
        // an element.
        assertFalse(started)
        assertEquals(listOf(1, 2), iterator.asSequence().toList())
        val list = GlanceWidgetUtils.singletonListOf("x")
        assertEquals(listOf("x"), list)
        // The list from singletonListOf must be read-only.
        assertThrows(UnsupportedOperationException::class.java) { (list as MutableList<Any?>).add("y") }
    }
}
