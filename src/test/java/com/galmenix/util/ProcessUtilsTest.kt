/*
 * Sets the process name through Robolectric's ShadowApplication and checks isPrimaryProcess: true
 * for the bare package name, false once a suffix follows it.
 */
package com.galmenix.util

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowApplication

@RunWith(RobolectricTestRunner::class)
class ProcessUtilsTest {

    @Test
    fun onlyTheProcessNamedAfterThePackageIsPrimary() {
        val app = RuntimeEnvironment.getApplication()
        ShadowApplication.setProcessName(app.packageName)
        assertTrue(app.isPrimaryProcess())
        // Android names an app's extra processes package:suffix, so this name starts with the
        // package name yet must not count.
        ShadowApplication.setProcessName(app.packageName + ":push")
        assertFalse(app.isPrimaryProcess())
    }
}
