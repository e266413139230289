package com.norrolor.patwari

import android.os.Looper
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import quizserver.QuizServer

/**
 * Each test runs the app under Robolectric against a fresh quiz server stand-in on this machine.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    private lateinit var server: QuizServer

    @Before
    fun startServer() {
        server = QuizServer()
        server.start(5000, false)
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** Runs the main looper until the condition holds, as replies from the server arrive. */
    fun waitFor(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }
}
