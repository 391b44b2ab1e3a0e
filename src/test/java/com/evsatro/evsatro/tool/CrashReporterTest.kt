/*
 * Checks that CrashReporter catches an uncaught exception: it writes a trace file with the
 * exception's text, then hands the exception to the default handler that was in place before it. A
 * recording handler is installed first, so the test sees that hand-off and can confirm that
 * handler is put back. The finally block clears the default handler so it does not leak into other
 * tests.
 */
package com.evsatro.evsatro.tool

import com.evsatro.logging.Logger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CrashReporterTest {

    @Test
    fun anUncaughtExceptionIsWrittenToATraceFileThenPassedOn() {
        val app = RuntimeEnvironment.getApplication()
        // The logger is set up before the reporter is created.
        Logger.init(app, LogUtils.getLogHandler())
        val passedOn = mutableListOf<Throwable>()
        // Records the exceptions it receives, so the hand-off can be compared by identity.
        val previous = Thread.UncaughtExceptionHandler { _, e -> passedOn += e }
        Thread.setDefaultUncaughtExceptionHandler(previous)
        try {
            val reporter = CrashReporter.getInstance(app, null)
            val crash = IllegalStateException("boom")

            // By now the default handler is the reporter's, so this call goes through it and not
            // straight to the recorder.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)

            val traces = reporter.listStackTraces()
            assertEquals(1, traces.size)
            assertTrue(traces[0].readText().contains("IllegalStateException: boom"))
            assertEquals(listOf<Throwable>(crash), passedOn)
            // The handler it replaced is put back.
            assertEquals(previous, Thread.getDefaultUncaughtExceptionHandler())
        } finally {
            // Runs even when an assertion fails, so later tests in the JVM never inherit this
            // test's handler.
            Thread.setDefaultUncaughtExceptionHandler(null)
        }
    }
}
