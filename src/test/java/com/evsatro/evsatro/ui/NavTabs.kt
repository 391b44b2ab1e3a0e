package com.evsatro.evsatro.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentFactory
import com.evsatro.evsatro.work.PreferencesStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Opens NavActivity on a tab (numbered as NavActivity.tabToDestination reads them). A tab root not
 * in the build yet, such as Photos (the graph's start), opens as an empty screen.
 */
fun openTab(tab: Int, intent: Intent? = null): NavActivity {
    PreferencesStore.setLastOpenedFragment(tab)
    val app = RuntimeEnvironment.getApplication()
    val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityPreCreated(a: Activity, b: Bundle?) {
            (a as FragmentActivity).supportFragmentManager.fragmentFactory = object : FragmentFactory() {
                override fun instantiate(cl: ClassLoader, name: String) = runCatching { super.instantiate(cl, name) }.getOrElse { Fragment() }
            }
        }
        override fun onActivityCreated(a: Activity, b: Bundle?) {}
        override fun onActivityStarted(a: Activity) {}
        override fun onActivityResumed(a: Activity) {}
        override fun onActivityPaused(a: Activity) {}
        override fun onActivityStopped(a: Activity) {}
        override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
        override fun onActivityDestroyed(a: Activity) {}
    }
    app.registerActivityLifecycleCallbacks(callbacks)
    try {
        return Robolectric.buildActivity(NavActivity::class.java, intent).also { openScreens += it }.setup().get()
    } finally {
        app.unregisterActivityLifecycleCallbacks(callbacks)
    }
}

/**
 * The screens openTab opened, closed at each test's end (StartTestApp.onTerminate): one left resumed
 * would go on observing the app's shared state (such as the files operations) in the next test of
 * its sandbox, and take its one-shot events.
 */
private val openScreens = mutableListOf<ActivityController<NavActivity>>()

fun closeScreens() {
    openScreens.forEach { runCatching { it.pause().stop().destroy() } }
    openScreens.clear()
}

/** Waits for work handed to background threads to come back to the main thread. */
fun settle(until: () -> Boolean) {
    // a loaded machine can pause the run for seconds (many sandboxes, garbage collection)
    val end = System.currentTimeMillis() + 30_000
    while (!until() && System.currentTimeMillis() < end) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
