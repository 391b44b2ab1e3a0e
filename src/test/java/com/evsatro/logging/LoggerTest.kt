package com.evsatro.logging

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoggerTest {

    @Test
    fun writesSessionLogFileAndListsIt() {
        // Logger keeps its state in statics and takes only the first init: start this test afresh.
        for (name in listOf("initialized", "loggers", "appContext")) {
            Logger::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, if (name == "initialized") false else null)
        }
        Logger.init(RuntimeEnvironment.getApplication(), null)
        SessionLogger.addFilter("secret-token")
        val logger = Logger.getDefaultLogger()

        logger.info("LoggerTest", "hello secret-token world")
        logger.error("LoggerTest", "first\nsecond")

        val text = Logger.listSessionFiles().map { it.readText() }.single { it.contains("LoggerTest") }
        // The first entry is flushed to disk at once, filtered, with the device header first.
        assertTrue(text, text.startsWith("Version : "))
        assertTrue(text, text.contains("I: LoggerTest\t:\thello  world"))
        assertFalse(text, text.contains("secret-token"))
        // Later entries stay in memory until the next flush; the export carries them, a
        // multi-line message indented as one record.
        val export = logger.exportLog()
        assertTrue(export, export.contains("E: LoggerTest\t:\tfirst\n\tsecond"))
        val written = Logger.listSessionFiles().map { it.readText() }.single { it.contains("LoggerTest") }
        assertTrue(written, written.contains("E: LoggerTest\t:\tfirst\n\tsecond"))
        // Debug output is dropped unless the logger is verbose.
        assertEquals(0, logger.debug("LoggerTest", "quiet"))
    }
}
