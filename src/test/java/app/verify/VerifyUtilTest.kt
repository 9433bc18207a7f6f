/*
 * Covers Gate's single-holder locking and TextUtil's handling of markdown links.
 */
package app.verify

import android.text.style.URLSpan
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class VerifyUtilTest {
    @Test
    fun gateLetsOneHolderInAtATime() {
        val gate = Gate()
        // A second tryLock by the same caller fails, so Gate is not reentrant.
        assertTrue(gate.tryLock())
        assertFalse(gate.tryLock())
        gate.unlock()
        assertFalse(gate.isLocked())
        val pool = Executors.newFixedThreadPool(8)
        repeat(20) {
            // The latch releases all eight tasks at once. In each of the 20 rounds exactly one
            // must win, and the lock is released before the next round.
            val start = CountDownLatch(1)
            val tries = (1..8).map { pool.submit(Callable { start.await(); gate.tryLock() }) }
            start.countDown()
            assertEquals(1, tries.count { it.get() })
            assertTrue(gate.isLocked())
            gate.unlock()
        }
        pool.shutdown()
    }

    @Test
    fun markdownLinksBecomeUrlAndCallbackSpans() {
        val clicked = mutableListOf<String>()
        // Text with no links yields null rather than a plain spannable.
        assertNull(TextUtil.markdownToSpannable("1/5", { clicked.add(it) }))
        val action = """{"type":"screen","screen":"terms"}"""
        // A JSON target becomes a callback span that passes the raw target on click, and a web
        // target becomes a URLSpan. Brackets and targets vanish from the text.
        val s = TextUtil.markdownToSpannable("Accept the [terms]($action) or [ask](https://example.com/help).", { clicked.add(it) })!!
        assertEquals("Accept the terms or ask.", s.toString())
        val url = s.getSpans(0, s.length, URLSpan::class.java).single()
        assertEquals("https://example.com/help" to "ask", url.url to s.substring(s.getSpanStart(url), s.getSpanEnd(url)))
        val link = s.getSpans(0, s.length, TextUtil.Companion.CallbackLinkSpan::class.java).single()
        assertEquals("terms", s.substring(s.getSpanStart(link), s.getSpanEnd(link)))
        link.onClick(View(RuntimeEnvironment.getApplication()))
        assertEquals(listOf(action), clicked)
    }
}
